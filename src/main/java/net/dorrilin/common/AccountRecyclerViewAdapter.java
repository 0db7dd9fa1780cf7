/*
 * Lists accounts in a RecyclerView as organisation header rows, each followed by account rows
 * whose data is a ContentValues map. Binding shows the name, an optional title/organisation line
 * and a thumbnail loaded through the shared image loader. Tapping an account row opens AccountInfo
 * for its ID. After useServerFiltering, the filter becomes ServerAccountFilter, which sends the
 * search text to the accounts search API for this adapter's category and rebuilds the rows from
 * the response, grouped by organisation.
 */
package net.dorrilin.common;

import android.content.ContentValues;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.RecyclerViewRow;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener;
import net.dorrilin.common.widget.PLHeaderItemRecyclerViewHolder;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountRecyclerViewAdapter extends FilterableRecyclerViewAdapter<AccountRecyclerViewAdapter.Row, AccountRecyclerViewAdapter.ViewHolder> implements OnRecyclerViewItemSelectedListener {

    /**
     * When true, the organisation name goes on the second line; subclasses can switch it off.
     */
    public boolean showOrg = true;
    /**
     * Sent with every server search to limit the results.
     */
    public final String category;

    public AccountRecyclerViewAdapter(String category) {
        this.category = category;
    }

    public AccountRecyclerViewAdapter(List<Row> rows, String category) {
        super(rows);
        this.category = category;
    }

    @Override
    public long getItemId(final int position) {
        Row row = getRow(position);
        if (row.type == RowType.HEADER) {
            // Every header reports -1; account rows use their "id" value.
            return -1;
        } else {
            return ((ContentValues) row.data).getAsInteger("id");
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final Row row = getRow(position);
        if (row.type == RowType.HEADER) {
            holder.text1.setText((String) row.data);
        } else {
            final ContentValues values = (ContentValues) row.data;
            holder.text1.setText(values.getAsString("name"));
            String titleText;
            // With title "Manager" and org "Sales" the line reads "Manager (Sales)". Without a
            // title it is just the org, or empty when showOrg is false, and an empty line is
            // hidden.
            if (PLUtil.validateString(values.getAsString("title"))) {
                titleText = values.getAsString("title") + (showOrg ? " (" + values.getAsString("orgName") + ")" : "");
            } else {
                titleText = (showOrg ? values.getAsString("orgName") : "");
            }
            if (titleText.length() > 0) {
                holder.text2.setText(titleText);
                holder.text2.setVisibility(View.VISIBLE);
            } else {
                holder.text2.setVisibility(View.GONE);
            }

            final String imageUrl = values.getAsString("thumbnail");
            if (PLUtil.validateString(imageUrl)) {
                holder.imageView.setImageUrl(imageUrl, NetworkUtil.getSharedImageLoader());
            } else {
                // Holders are recycled, so the URL is cleared to keep a reused row from showing
                // the previous account's picture.
                holder.imageView.setImageUrl(null, null);
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // The view type is read back as a RowType ordinal.
        RowType rowType = PLUtil.enumFromOrdinal(viewType, RowType.class);
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (rowType) {
            case HEADER:
                return new ViewHolder(inflater.inflate(R.layout.new_list_header, parent, false), rowType);
            case ACCOUNT:
                return new ViewHolder(inflater.inflate(R.layout.new_list_row_twoline_leftimage_nopad, parent, false), rowType);
        }
        // Only reached for a type outside the switch.
        return null;
    }

    @Override
    public void onItemSelected(final RecyclerView recyclerView, final RecyclerView.ViewHolder holder, final int index, final long id) {
        Row row = getRow(index);
        // Taps on headers are ignored.
        if (row.type == RowType.ACCOUNT) {
            Intent accountIntent = new Intent(recyclerView.getContext(), AccountInfo.class);
            accountIntent.putExtra("accountID", ((ContentValues) row.data).getAsInteger("id"));
            recyclerView.getContext().startActivity(accountIntent);
        }
    }

    public void useServerFiltering() {
        // setFilter runs on the main thread whichever thread calls this.
        PLUtil.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                setFilter(new ServerAccountFilter());
            }
        });
    }

    public enum RowType {
        HEADER, ACCOUNT
    }

    /**
     * Header rows carry their text and account rows carry a ContentValues map; the casts in
     * binding, getItemId and onItemSelected depend on this pairing.
     */
    public static class Row extends RecyclerViewRow<RowType> {

        protected Row(final RowType type, final Object data) {
            super(type, data);
        }

        public static Row accountRow(ContentValues values) {
            return new Row(RowType.ACCOUNT, values);
        }

        public static Row headerRow(CharSequence text) {
            return new Row(RowType.HEADER, text);
        }
    }

    public class ViewHolder extends PLHeaderItemRecyclerViewHolder<Row> {

        TextView text1;
        TextView text2;
        NetworkImageView imageView;

        final RowType rowType;

        /**
         * Each holder looks up its views once, according to the row type it was created for; a
         * header's whole item view is its TextView.
         */
        public ViewHolder(View itemView, RowType rowType) {
            super(itemView);
            this.rowType = rowType;
            switch (rowType) {
                case HEADER:
                    this.text1 = (TextView) itemView;
                    break;
                case ACCOUNT:
                    this.text1 = (TextView) itemView.findViewById(android.R.id.text1);
                    this.text2 = (TextView) itemView.findViewById(android.R.id.text2);
                    this.imageView = (NetworkImageView) itemView.findViewById(R.id.image);
                    // The placeholder also shows while loading, on failure and when the URL is
                    // cleared.
                    this.imageView.setDefaultImageResId(R.drawable.account_default);
                    this.imageView.setErrorImageResId(R.drawable.account_default);
                    break;
            }
        }

        @Override
        protected PLRecyclerViewAdapter<Row, ?> getAdapter() {
            return AccountRecyclerViewAdapter.this;
        }

        @Override
        protected boolean rowIsHeader(final Row row) {
            // Tells the base holder which rows are headers.
            return row.type == RowType.HEADER;
        }
    }

    public class ServerAccountFilter extends DefaultFilter {

        @Override
        protected Filter.FilterResults performFiltering(final CharSequence constraint) {
            // The constraint is kept in filterString for the base filter.
            filterString = constraint;

            final String strSearch = filterString.toString().trim().toLowerCase();
            final List<Row> rows = new ArrayList<Row>();

            // Searches only for two or more characters after trimming; shorter text, like a failed
            // request, yields an empty list.
            if (strSearch.length() > 1) {
                JSONObject result = Api.AccountsSearch(strSearch, category, new VolleyFuture<JSONObject>()).getOrNull();
                if (result != null) {
                    // The response lists names in "organizationNames", and each name is also a key
                    // holding that organisation's accounts.
                    // {"organizationNames":["Sales"],"Sales":[{...}]} gives one header and one
                    // row. Organisations without accounts get no header.
                    JSONArray orgArray = result.optJSONArray("organizationNames");
                    final int numOrgs = orgArray != null ? orgArray.length() : 0;
                    for (int i = 0; i < numOrgs; i++) {
                        String orgName = orgArray.optString(i);
                        JSONArray accountArray = result.optJSONArray(orgName);
                        if (accountArray != null && accountArray.length() > 0) {
                            rows.add(Row.headerRow(orgName));
                            final int numAccounts = accountArray.length();

                            for (int j = 0; j < numAccounts; j++) {
                                JSONObject account = accountArray.optJSONObject(j);
                                ContentValues row = new ContentValues();
                                // Stored as "id", the key that getItemId and onItemSelected read.
                                row.put("id", account.optInt("accountID"));
                                row.put("name", account.optString("name"));
                                row.put("orgName", account.optString("orgName"));
                                if (account.has("externalID")) {
                                    // The external ID fills the title slot on the second line.
                                    row.put("title", account.optString("externalID"));
                                }
                                row.put("thumbnail", account.optString("thumbnail"));
                                rows.add(Row.accountRow(row));
                            }
                        }
                    }
                }
            }

            return PLFilter.listResults(rows);
        }
    }
}
