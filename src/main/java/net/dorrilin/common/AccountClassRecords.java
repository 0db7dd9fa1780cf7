package net.dorrilin.common;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.widget.ListRecyclerView;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists records of one class of the account ("classID" and "termID" extras), one row each with
 * two lines and a detail. The stored records are shown while they are fetched again.
 */
public abstract class AccountClassRecords extends PLAccountActivity {

    protected int classID;
    protected int termID;
    protected RecordsAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.recycler_list);

        // Missing extras become 0.
        classID = getIntent().getIntExtra("classID", 0);
        termID = getIntent().getIntExtra("termID", 0);

        ListRecyclerView listView = (ListRecyclerView) findViewById(android.R.id.list);
        listView.setAddDividers(true);
        listView.setAdapter(mAdapter = new RecordsAdapter());

        // Stored in the inherited field, which onPostExecute uses to show the empty child.
        viewFlipper = (ViewFlipper) findViewById(R.id.flipper);
        listView.setEmptyViewFlipper(viewFlipper);
    }

    /** The records stored with the account, or null. */
    protected abstract JSONObject getStored();

    /** Asks the server for the records, blocking; null on error. */
    protected abstract JSONObject fetch();

    protected abstract void store(JSONObject records);

    /** The key of the records array in the response, also the word shown when none can be had. */
    protected abstract String recordsKey();

    protected abstract void bind(RecordViewHolder holder, JSONObject record);

    @Override
    protected void accountLoaded() {
        // Stored records show at once. The fetch below runs either way and replaces them.
        JSONObject stored = getStored();
        if (stored != null) {
            mAdapter.setRows(getRecords(stored));
        } else {
            showLoadingChild();
        }

        addTask(PLUtil.executePooledAsyncTask(new LoadRecordsTask()));
    }

    private List<JSONObject> getRecords(JSONObject response) {
        List<JSONObject> list = new ArrayList<>();
        // A missing array gives no rows. Entries that are not objects are skipped.
        JSONArray array = response.optJSONArray(recordsKey());
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.optJSONObject(i);
                if (obj != null)
                    list.add(obj);
            }
        }
        return list;
    }

    /**
     * A server date as a medium date in the login organization's timezone.
     */
    static String formatDate(String rawDate) {
        // A server date shown in the login organization's timezone rather than the device's.
        return DateUtil.formatDateTime(DateUtil.parseDateTime(rawDate),
                DateTimeFormat.mediumDate().withZone(PLUtil.getLoginOrgTimezone()));
    }

    private class LoadRecordsTask extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject result = fetch();

            // A cancelled task stores nothing, but still returns the result.
            if (result != null && !isCancelled()) {
                store(result);
                DatabaseUtil.update(account);
            }
            return result;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // A finishing activity gets no view changes.
            if (isFinishing())
                return;

            // Fetched rows replace the stored ones. A failed fetch leaves stored rows on screen.
            if (result != null) {
                mAdapter.setRows(getRecords(result));
            } else if (mAdapter.isEmpty()) {
                // Nothing stored and nothing fetched: the empty view tells why.
                setEmptyText(getString(R.string.unable_to_retrieve, recordsKey()));
                viewFlipper.setDisplayedChild(2);
            }
        }
    }

    protected class RecordsAdapter extends PLRecyclerViewAdapter<JSONObject, RecordViewHolder> {

        @Override
        public RecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecordViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.new_list_row_twoline_rightdetail, parent, false));
        }

        @Override
        public void onBindViewHolder(RecordViewHolder holder, int position) {
            bind(holder, getRow(position));
        }
    }

    protected static class RecordViewHolder extends PLRecyclerViewHolder {
        final TextView text1;
        final TextView text2;
        final TextView detailText;

        RecordViewHolder(View itemView) {
            super(itemView);
            text1 = (TextView) itemView.findViewById(android.R.id.text1);
            text2 = (TextView) itemView.findViewById(android.R.id.text2);
            detailText = (TextView) itemView.findViewById(R.id.detailText);
        }
    }

    /** Sets a line's text, hiding the line when there is none. */
    static void setLine(TextView line, String text) {
        line.setText(text);
        line.setVisibility(PLUtil.validateString(text) ? View.VISIBLE : View.GONE);
    }
}
