/*
 * Shows the accounts of one organization's directory, either for a single role group when a
 * roleGroupIndex extra is given or for every role group with a header row per group. onCreate
 * reads the intent extras and asks for the directory, and directoryLoaded then starts one
 * LoadRoleGroup task per group it needs. Each task uses the accounts cached in its role group
 * unless they are stale, otherwise it calls the AccountsSearch API and saves the result into the
 * directory and the database. The tasks share the activity's counters, and the last to finish
 * builds the rows and the adapter. The search menu filters that adapter by account name, and
 * collapsing the search resets it.
 */
package net.dorrilin.common;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.model.Directory;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.RecyclerViewRow;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Displays a list of all the accounts in a given role group or across all role groups
 */
public class OrganizationAccountList extends PLRecyclerViewActivity implements SearchView.OnQueryTextListener,
        MenuItem.OnActionExpandListener {

    /**
     * Wraps an account JSON object so that it can be filtered by name
     */
    private class RoleGroupAccount implements PLFilter.PLFilterable {
        /**
         * The wrapped account object, read by the adapter when binding and by onItemSelected to
         * get the accountID.
         */
        public JSONObject account;

        public RoleGroupAccount(JSONObject account) {
            this.account = account;
        }

        @Override
        public String getFilterString() {
            // Filtering matches the "name" field, while the row displays "sortName", so a query is
            // tested against a different string than the one shown.
            return account.optString("name");
        }
    }

    /**
     * Internal enum used for specifying the type of row in the RecyclerView
     */
    private static enum AccountListRowType {
        /**
         * onCreateViewHolder maps a view type number back through values()[viewType], so the
         * declaration order decides which number means which row kind.
         */
        HEADER,
        ACCOUNT
    }

    /**
     * Asynchronous task for loading role groups and displaying the accounts that those groups contain
     */
    private class LoadRoleGroup extends AsyncTask<Void, Void, JSONArray> {
        /**
         * Position of this group in the directory's role group list, passed to
         * directory.setAccounts when fresh data is saved.
         */
        private int index;
        private JSONObject roleGroup;

        /**
         * Constructs and returns a new LoadRoleGroup task
         * @param index the index of the role group to load, used if multiple role groups need to be loaded
         * @param roleGroup the role group JSONObject
         */
        public LoadRoleGroup(int index, JSONObject roleGroup) {
            this.index = index;
            this.roleGroup = roleGroup;
        }

        @Override
        protected JSONArray doInBackground(Void... arg0) {
            JSONArray accounts = new JSONArray();
            String roleIDs = roleGroup.optString("roleIDs");

            if (roleIDs != null) {
                // if the stored data is not stale, load it from the role group
                if (!PLUtil.isResourceStale(PLUtil.Resource.ACCOUNTS_SEARCH, orgID, roleIDs)) {
                    try {
                        // The cached accounts are keyed by the organization id as a string; a
                        // JSONException here leaves the empty array in place, which sends the task
                        // on to the API call below.
                        accounts = roleGroup.getJSONObject("accountDict").getJSONArray(String.valueOf(orgID));
                    } catch (JSONException e) { PLLog.printStackTrace(e); }
                }

                // if we couldn't find stored data, or the stored data is stale, call the AccountsSearch API to retrieve data
                if (accounts == null || accounts.length() == 0) {
                    try {
                        // get() blocks this background thread until the request finishes; an
                        // interruption or failure returns null, which onPostExecute counts as a
                        // failed group.
                        accounts = Api.AccountsSearch(orgID, roleIDs, new VolleyFuture()).get().optJSONArray("accounts");
                        if (accounts != null) {
                            // The update time is set only when the database save succeeds, so a
                            // failed save leaves the data stale and it is fetched again on the
                            // next load.
                            directory.setAccounts(index, orgID, accounts);
                            if (DatabaseUtil.createOrUpdate(directory)) {
                                PLUtil.setUpdatedTime(PLUtil.Resource.ACCOUNTS_SEARCH, orgID, roleIDs);
                            }
                        }
                    } catch (InterruptedException | ExecutionException e) { return null; }
                }
            }

            // Null when the response has no "accounts" array as well as on failure; an empty array
            // counts as a successful load with no rows.
            return accounts;
        }

        @Override
        protected void onPostExecute(JSONArray accounts) {
            // Every task calls this, but only the last one to finish builds the list, so the row
            // count is built once. The error shows only when every group failed; in the all-groups
            // case the groups that loaded are listed from the directory whichever task ends last.
            numGroupsLoaded++;
            if (accounts == null) {
                numGroupsFailed++;
            }
            if (numGroupsLoaded < numGroupsToLoad) {
                return;
            }

            if (numGroupsFailed == numGroupsToLoad) {
                showError(getString(R.string.unable_to_retrieve, "directory"));

            } else {
                List<RecyclerViewRow<AccountListRowType>> adapterRows = new ArrayList<>();
                // In single-group mode numGroupsToLoad is 1, so this task is the only one and its
                // own result is the full list.
                if (roleGroupIndex != -1) {
                    for (int i = 0; i < accounts.length(); i++) {
                        JSONObject account = accounts.optJSONObject(i);
                        if (account != null) {
                            adapterRows.add(RecyclerViewRow.wrap(AccountListRowType.ACCOUNT, new RoleGroupAccount(account)));
                        }
                    }
                } else {
                    // Rows are built from the directory's role groups, not from the task results,
                    // each group listed under a header with its name.
                    directoryRoleGroups = directory.getRoleGroups(orgID);
                    for (int i = 0; i < directoryRoleGroups.size(); i++) {
                        JSONObject roleGroup = directoryRoleGroups.get(i);
                        JSONObject accountDict = roleGroup.optJSONObject("accountDict");
                        // A group with no account data for this organization is skipped entirely,
                        // header included.
                        if (accountDict == null) {
                            continue;
                        }

                        accounts = accountDict.optJSONArray(String.valueOf(orgID));
                        if (accounts == null) {
                            continue;
                        }

                        adapterRows.add(RecyclerViewRow.wrap(AccountListRowType.HEADER, roleGroup.optString("name")));
                        for (int j = 0; j < accounts.length(); j++) {
                            JSONObject account = accounts.optJSONObject(j);
                            if (account != null) {
                                adapterRows.add(RecyclerViewRow.wrap(AccountListRowType.ACCOUNT, new RoleGroupAccount(account)));
                            }
                        }
                    }
                }

                // Until this point the adapter field is null, so search queries and item selection
                // have nothing to act on.
                adapter = new AccountListAdapter(adapterRows);
                setAdapter(adapter);
                showLoading(false);
            }
        }
    }

    private class AccountListAdapter extends FilterableRecyclerViewAdapter<RecyclerViewRow<AccountListRowType>, AccountListAdapter.ViewHolder> {

        /**
         * Constructs and returns a new AccountListAdapter with the specified list of rows
         * @param accountRows the list of adapter rows
         */
        public AccountListAdapter(List<RecyclerViewRow<AccountListRowType>> accountRows) {
            super(accountRows);
        }

        @Override
        public boolean isHeaderRow(RecyclerViewRow<AccountListRowType> row) {
            return (row.type == AccountListRowType.HEADER);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            RecyclerViewRow<AccountListRowType> rowObject = getRow(position);
            AccountListRowType rowType = rowObject.type;

            switch (rowType) {

                case HEADER :
                    // For header rows the data is the role group name placed there by
                    // onPostExecute.
                    holder.title.setText((String) rowObject.data);
                    break;

                case ACCOUNT :
                    JSONObject account = ((RoleGroupAccount) rowObject.data).account;

                    holder.title.setText(account.optString("sortName"));

                    // Visibility is set on both branches because holders are recycled, and a
                    // holder last used for an account with a title would otherwise keep showing
                    // it.
                    if (PLUtil.validateString(account.optString("title"))) {
                        holder.subtext.setText(account.optString("title"));
                        holder.subtext.setVisibility(View.VISIBLE);
                    } else {
                        holder.subtext.setVisibility(View.GONE);
                    }

                    String thumbnail = account.optString("thumbnail");
                    if (PLUtil.validateString(thumbnail)) {
                        holder.image.setImageUrl(thumbnail, NetworkUtil.getSharedImageLoader());
                    } else {
                        // Clearing the URL keeps a recycled view from showing the previous
                        // account's picture.
                        holder.image.setImageUrl(null, null);
                    }
                    break;

                default : break;
            }
        }

        /**
         * For a header the whole item view is the TextView, so subtext and image stay null and
         * only title may be used.
         */
        class ViewHolder extends PLRecyclerViewHolder {
            final AccountListRowType rowType;
            TextView title;
            TextView subtext;
            NetworkImageView image;

            public ViewHolder(View itemView, AccountListRowType rowType) {
                super(itemView);
                this.rowType = rowType;

                switch(rowType) {

                    case HEADER :
                        this.title = (TextView) itemView;
                        break;

                    case ACCOUNT :
                        this.title = (TextView) itemView.findViewById(android.R.id.text1);
                        this.subtext = (TextView) itemView.findViewById(android.R.id.text2);
                        this.image = (NetworkImageView) itemView.findViewById(R.id.image);
                        // The same placeholder shows while loading and when the download fails.
                        this.image.setDefaultImageResId(R.drawable.account_default);
                        this.image.setErrorImageResId(R.drawable.account_default);
                        break;
                }
            }

            @Override
            public boolean shouldDecorate() {
                // Only account rows get decoration; headers do not.
                return rowType != AccountListRowType.HEADER;
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

            // The view type is an enum ordinal, converted back here to choose the layout.
            AccountListRowType type = AccountListRowType.values()[viewType];
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            View view;

            switch (type) {

                case HEADER :
                    view = inflater.inflate(R.layout.new_list_header, viewGroup, false);
                    return new ViewHolder(view, type);

                case ACCOUNT :
                    view = inflater.inflate(R.layout.new_list_row_twoline_leftimage_nopad, viewGroup, false);
                    return new ViewHolder(view, type);

                default :
                    return null;
            }
        }

        @Override
        protected void onFilterUpdated() {
            // The loading indicator stays on while a filter pass is running and goes off when it
            // finishes.
            showLoading(isCurrentlyFiltering());
        }
    }

    /**
     * Set in directoryLoaded and read by every LoadRoleGroup task, both to save fetched accounts
     * and to rebuild the all-groups list.
     */
    private Directory directory;
    private AccountListAdapter adapter;
    private List<JSONObject> directoryRoleGroups = new ArrayList<>();
    /**
     * -1 means all role groups are listed; any other value is an index into directoryRoleGroups.
     */
    private int roleGroupIndex;
    /**
     * numGroupsToLoad is fixed when tasks start; onPostExecute compares the other two counters
     * against it.
     */
    private int numGroupsToLoad;
    private int numGroupsLoaded;
    private int numGroupsFailed;
    private int orgID;
    private String orgName;
    private int directoryID;
    private Organization org;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setEmptyText(R.string.No_accounts_found);
        showLoading(true);

        // Without an orgID extra, or when no stored Organization has that id, the method returns
        // before loadDirectory, so directoryLoaded never runs.
        orgID = getIntent().getIntExtra("orgID", -1);
        directoryID = getIntent().getIntExtra("directoryID", -1);
        if (orgID != -1) {
            org = DatabaseUtil.queryForId(Organization.class, orgID);
            if (org != null) {
                orgName = org.getName();
            } else {
                return;
            }
            // The index must be valid for the directory's role group list, because directoryLoaded
            // passes it straight to get().
            roleGroupIndex = getIntent().getIntExtra("roleGroupIndex", -1);
            loadDirectory(directoryID);
        }
    }

    @Override
    protected void directoryLoaded(Directory d) {
        directory = d;
        // The counters are reset before tasks start so a repeat directory load counts its own
        // completions from zero.
        numGroupsLoaded = 0;
        numGroupsFailed = 0;
        directoryRoleGroups = directory.getRoleGroups(orgID);
        if (roleGroupIndex != -1) {
            numGroupsToLoad = 1;
            // The task is registered with addTask so it is tracked with the activity's other
            // tasks.
            addTask(PLUtil.executePooledAsyncTask(new LoadRoleGroup(roleGroupIndex, directoryRoleGroups.get(roleGroupIndex)), new Void[0]));
        } else {
            // If there are no role groups, no task runs, so the empty text is shown at once.
            numGroupsToLoad = directoryRoleGroups.size();
            if (numGroupsToLoad == 0) {
                showLoading(false);
            }
            for (int i = 0; i < directoryRoleGroups.size(); i++) {
                // Each task gets its own index so a fetched result is written back to the right
                // group.
                addTask(PLUtil.executePooledAsyncTask(new LoadRoleGroup(i, directoryRoleGroups.get(i)), new Void[0]));
            }
        }
    }

    @Override
    public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder view, int position, long id) {

        // Header rows are ignored here; only account rows open the account screen.
        RecyclerViewRow<AccountListRowType> row = adapter.getRow(position);
        if (row.type == AccountListRowType.ACCOUNT) {
            JSONObject account = ((RoleGroupAccount) row.data).account;

            Intent i = new Intent(this, AccountInfo.class);
            // optInt gives 0 when the account has no accountID, and that 0 is passed on and added
            // to the recent list.
            i.putExtra("accountID", account.optInt("accountID"));
            i.putExtra("inDirectory", true);
            startActivity(i);

            // Add to recent list
            SettingsManager.addRecentInteger(Setting.DirectoryRecentStaff, account.optInt("accountID"));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);

        // The listeners below are attached only when the inflated menu has a search item with a
        // SearchView action view.
        getMenuInflater().inflate(R.menu.searchview, menu);

        MenuItem menuItem = menu.findItem(R.id.menu_search);
        if (menuItem != null) {
            menuItem.setOnActionExpandListener(this);

            SearchView searchView = (SearchView) menuItem.getActionView();
            if (searchView != null) {
                searchView.setOnQueryTextListener(this);
            }
        }

        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        if (adapter != null) {
            // Collapsing the search restores the full list of rows.
            adapter.resetFilter();
        }

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden with the search view's window token, since that view held the
        // focus while typing.
        imm.hideSoftInputFromWindow(item.getActionView().getWindowToken(), 0);
        return true;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        // Do nothing
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting runs the same filter as typing, so pressing search does not change the
        // result.
        return this.onQueryTextChange(query);
    }

    @Override
    public boolean onQueryTextChange(String newQuery) {
        if (adapter != null) {
            // Queries typed before the adapter exists are ignored, because there are no rows to
            // filter yet.
            adapter.filter(newQuery);
        }
        return true;
    }

    @Override
    protected String getAnalyticsViewTitle() {
        // Screen name reported to the analytics layer for this activity.
        return "Directory - Account List";
    }
}
