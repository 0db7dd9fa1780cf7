package net.dorrilin.common;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

import net.dorrilin.common.model.Data;
import net.dorrilin.common.services.FirebaseMessageServiceBase;
import net.dorrilin.common.util.PermissionUtil;
import net.dorrilin.common.util.ToastUtil;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.util.location.ILocationUtilFailureCallback;
import net.dorrilin.common.util.location.ILocationUtilSuccessCallback;
import net.dorrilin.common.util.location.LocationUtil;
import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Contains logic for gathering the correct virtual host
 *
 */
public abstract class ChooseDistrictBase extends PLRecyclerViewActivity implements TextWatcher, OnRecyclerViewItemSelectedListener {

    // views
    protected EditText searchField;


    // a list of all the things related to list adapters
    protected ResultsAdapter districtAdapter;
    protected ResultsAdapter currentAdapter;

    // schedulers for loading and stopping the location listener
    protected ScheduledExecutorService loader = Executors.newScheduledThreadPool(1);
    protected ScheduledFuture stopLocationListener;

    // broadcast receiver that gets fired on success
    protected LoginSuccessfulReceiver loginReceiver = new LoginSuccessfulReceiver();

    // tasks for finding schools and getting and organization's location
    protected Timer fastTypingTimer;
    protected FindSchools schoolSearchTask;
    protected LocationBasedSearch locationSearchTask;

    // menu items
    private MenuItem loadingMenuItem;
    private MenuItem locationMenuItem;

    // receiver related sections
    private boolean mAccessLocation = false;
    private BroadcastReceiver mLocationReceiver = null;

    /**
     * Generates an adapter of all the schools that were passed in. If there was a previous
     * adapter (meaning the user selected a school district that has child districts), it adds
     * an extra row to proceed to the next page with the selected parent district
     *
     * @param schools An array of all the schools that match the search query
     * @return The adapter that can be used with the list view
     */
    protected ResultsAdapter createAdapter(JSONArray schools) {
        List<Map<String, String>> data = new ArrayList<Map<String, String>>();

        // convert the list to a map
        if (schools != null) {
            for (int i = 0; i < schools.length(); i += 1) {
                JSONObject row = schools.optJSONObject(i);
                Map<String, String> datum = new HashMap<String, String>();
                // Rows flagged "moreRow" keep only a name and the flag. onItemSelected ignores
                // them, so no city, host or children are stored.
                if (row.has("moreRow")) {
                    datum.put("name", getString(R.string.more_matches));
                    datum.put("moreRow", "true");
                } else {
                    datum.put("name", row.optString("name"));
                    String cityState = "";
                    String city = row.optString("city");
                    String state = row.optString("state");
                    // This builds "City, State", "City", "State" or "" depending on which parts
                    // are non-empty. For example, city "Austin" and state "TX" give "Austin, TX".
                    if (city == null || city.length() == 0) {

                    } else {
                        cityState += city;
                        if (state == null || state.length() == 0) {

                        } else {
                            cityState += ", ";
                        }
                    }

                    if (state == null || state.length() == 0) {

                    } else {
                        cityState += state;
                    }

                    datum.put("citystate", cityState);
                    datum.put("virtualHost", row.optString("virtualHost"));

                    // check if it has any children and if so add a special tag to it to pass down to the next adapter
                    if (row.has("children")) {
                        // The children are stored as a JSON string because rows are string maps.
                        // onItemSelected parses them back into an array.
                        datum.put("children", row.optJSONArray("children").toString());
                    }
                }
                data.add(datum);
            }

            // districtAdapter is non-null only while drilling into a parent's children, so
            // top-level search results never get the extra row.
            ResultsAdapter adapter;
            // if we are receiving children districts, then the parent entry must be included, so add it
            // onto the end of the list
            if (districtAdapter != null) {
                // The trailing row stands for the parent district: onItemSelected gives it the
                // parent's "virtualHost", so selecting it chooses the district.
                Map<String, String> row = new HashMap<String, String>();
                row.put("name", getString(R.string.all_other_schools_in_district));
                data.add(row);

                // this is a list that only has one line of text instead of 2
                adapter = new ResultsAdapter(data, true);
            } else {
                adapter = new ResultsAdapter(data, false);
            }

            return adapter;
        } else {
            // A null input gives a null adapter. Callers treat that as an error or as no result.
            return null;
        }
    }

    public ResultsAdapter getListAdapter() {
        return (ResultsAdapter) getAdapter();
    }

    public void setListAdapter(ResultsAdapter adapter) {
        this.currentAdapter = adapter;
        setAdapter(adapter);
    }

    /**
     * Hides the keyboard, stores the selected organization and redirects the user to the login or
     * home screen. This is used when a user selects one of the schools and it has a virtual host.
     * @param orgId the virtual host of the organization
     * @param schoolName the name of the school, used if the organization has no name set
     */
    protected void goToNextActivity(final String orgId, String schoolName) {
        clearLocationReceiver();

        // close the keyboard
        ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchField.getApplicationWindowToken(), 0);

        // save off the organization id
        PLUtil.setVirtualHost(orgId);

        // set up push notifications
        FirebaseMessageServiceBase.setupPushNotifications(this);

        // check for latest organization settings
        VolleyFuture<JSONObject> orgAnonRequest = new VolleyFuture<>();
        // This blocks on a network request, so goToNextActivity must run off the main thread; both
        // callers hand it to PLUtil.execute. getOrNull yields null on failure, which is why
        // orgAnonInfo is null-checked below.
        JSONObject orgAnonInfo = Api.OrganizationAnonymousInfoGet(orgAnonRequest).getOrNull();
        Data.processOrgAnonInfo(orgAnonInfo);

        // use the org name if it's set. If not, use the name. One all-caps name is
        // replaced with its properly cased form
        String orgName = "";
        if (orgAnonInfo != null) {
            orgName = orgAnonInfo.optString("orgName");
        }

        if (orgName.length() == 0) {
            orgName = schoolName;
        }

        // Only this exact all-caps organization name is replaced. Any other name, including other
        // casings of it, passes through unchanged.
        final String displayName = "NORTHWIND VALLEY ACADEMY".equals(orgName)? "Northwind Valley Academy" : orgName;
        PLUtil.setOrgName(displayName);

        // check whether the organization requires a login
        final Boolean loginRequired = organizationRequiresLogin();

        // The organization lookups above ran on a background thread, so dialogs, navigation and
        // menu changes are posted back to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // show an error if the organization settings could not be retrieved
                if (loginRequired == null) {
                    PLUtil.getAlertDialogBuilder(ChooseDistrictBase.this)
                            .setTitle(R.string.error)
                            .setMessage(getString(R.string.unable_to_retrieve, "organization settings"))
                            .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // allow the error message to be cleared
                                    finish();
                                }
                            })
                            .show();
                }
                else {
                    // Unboxing is only reached after the null check above, so a failed settings
                    // lookup cannot throw here.
                    if (loginRequired) {
                        goToLogin();

                        // set up to close if the login was successful
                        PLUtil.registerReceiver(loginReceiver, "BROADCAST_LOG_IN");
                    } else {
                        goToHomescreen();
                        ChooseDistrictBase.this.finish();
                    }
                }

                // Remove loading bar
                if (loadingMenuItem != null){
                    loadingMenuItem.setVisible(false);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back first returns from a child-district list to the saved parent list. Only at the top
        // level does it leave the activity.
        if (districtAdapter != null && !districtAdapter.equals(getListAdapter())) {
            setListAdapter(districtAdapter);
            showResults();
            // Clearing the saved parent marks the list as top level again, so later child lists
            // get no extra "all other schools" row.
            districtAdapter = null;
            searchField.setVisibility(View.VISIBLE);
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.choose_district_v2);

        // set up the action bar
        ActionBar actionBar = getActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setHomeButtonEnabled(false);

            actionBar.setLogo(R.drawable.powered_by_blackboard);
            actionBar.setDisplayUseLogoEnabled(true);
        }

        // connect to the search field
        searchField = findViewById(R.id.search_field);

        // show the loading bar
        findViewById(R.id.loading_overlay).setVisibility(View.VISIBLE);

        // If the network is not available, warn the user.
        if (!PLUtil.isNetworkOn()) {
            PLUtil.getAlertDialogBuilder(this)
                .setMessage(getString(R.string.network_required))
                .setNegativeButton(android.R.string.ok, null)
                .create()
                .show();
        }

        // listen for search input
        searchField.addTextChangedListener(this);
        showStartingImage();
    }

    /**
     * Adds the loading indicator and the location based search item when the device
     * supports location.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // kept for LocationBasedSearch, which resets the location item after a failed search
        action_menu = menu;

        // Both the loading item and the location item are added only on devices with location.
        // Code that touches loadingMenuItem must therefore allow for null.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION)) {
            loadingMenuItem = menu.add(0, R.id.menu_refresh, 0, R.string.loading)
                    .setIcon(R.drawable.ic_menu_refresh)
                    .setVisible(false)
                    .setActionView(R.layout.abs_refresh)
            ;

            loadingMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            locationMenuItem = menu.add(Menu.NONE, R.id.menu_local, 0, "")
                    .setIcon(R.drawable.ic_menu_local_turn_on)
                    .setCheckable(true)
                    .setChecked(false)
            ;

            locationMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loginReceiver);
        clearLocationReceiver();

        super.onDestroy();
    }

    @Override
    public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder holder, int position, long id) {
        ResultsAdapter adapter = (ResultsAdapter) parent.getAdapter();
        final Map<String, String> organization = adapter.rows.get(position);

        // go down a district if there are children
        if (organization.containsKey("moreRow")) {

        }
        else if (organization.containsKey("children")) {
            JSONArray children = PLUtil.parseJsonArray(organization.get("children"));
            // The current list is saved so that back can restore it. It must be saved before
            // createAdapter, which checks districtAdapter to add the parent row.
            districtAdapter = getListAdapter();
            ResultsAdapter childAdapter = createAdapter(children);
            childAdapter.rows.get(childAdapter.rows.size() - 1).put("virtualHost", organization.get("virtualHost"));
            setListAdapter(childAdapter);
            showResults();

            // there's no point in allowing the district search anymore, so get rid of it
            searchField.setVisibility(View.GONE);
        }
        else if (PLUtil.validateString((organization.get("virtualHost")))) {
            if (loadingMenuItem != null){
                loadingMenuItem.setVisible(true);
            }

            PLUtil.execute(new Runnable() {
                @Override
                public void run() {
                    goToNextActivity(organization.get("virtualHost"), organization.get("name"));
                }
            });
        } else {
            // whether a school inside a district was selected
            boolean district = districtAdapter != null;

            // tell the user the organization is not subscribed
            PLUtil.getAlertDialogBuilder(ChooseDistrictBase.this)
                    .setMessage(district? R.string.not_subscribed_error_school : R.string.not_subscribed_error_district)
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
                    .show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.menu_local) {
            handleLocationButtonClicked();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionUtil.getInstance().processPermissionsResult(permissions, grantResults);
    }

    /**
     * Changes the icon and activates/disables the location calculation
     */
    private void handleLocationButtonClicked() {
        // track the location button in analytics
        PLUtil.analyticsTrackEvent(this, "Current location");
        if (mLocationReceiver == null) {
            // Re-setup location services.
            final Activity activity = this;
            mLocationReceiver = LocationUtil.createBroadcastReceiver(new ILocationUtilSuccessCallback() {
                @Override
                public void run(Location loc) {
                    // stop the search before firing off the next one
                    if (locationSearchTask != null) {
                        locationSearchTask.cancel(true);
                        locationSearchTask = null;
                    }

                    locationSearchTask = new LocationBasedSearch();
                    locationSearchTask.execute(loc);

                    // make sure to stop location searching service once we have a location
                    clearLocationReceiver();
                }
            }, new ILocationUtilFailureCallback() {
                @Override
                public void run() {
                    // Fall back to the last known location if there is one.
                    if (LocationUtil.hasLastKnownLocation()) {
                        // stop the search before firing off the next one
                        if (locationSearchTask != null) {
                            locationSearchTask.cancel(true);
                            locationSearchTask = null;
                        }

                        locationSearchTask = new LocationBasedSearch();
                        locationSearchTask.execute(LocationUtil.getLastKnownLocation());
                    } else {
                        ToastUtil.showToastOnCenter(activity, R.string.location_error);
                    }

                    // Hide the loading bar.
                    setLoadingItemVisible(false);

                    clearLocationReceiver();
                }
            });
        }

        // Unregistering first keeps repeated taps from registering the same receiver twice.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocationReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocationReceiver, new IntentFilter("LocationUtilBroadcastUpdate"));

        // Request the location permission before looking up the current location.
        final Activity activity = this;
        PermissionUtil.requestLocationPermission(this,
            // Permission granted.
            new Runnable() {
                @Override
                public void run() {
                    locationMenuItem.setChecked(true);

                    // Request the location permission again.
                    PermissionUtil.requestLocationPermission(activity,
                        // Start to update the current location.
                        new Runnable() {
                            @Override
                            public void run() {
                                // Show toast in the center.
                                ToastUtil.showToastOnCenter(ChooseDistrictBase.this, R.string.Getting_User_Location);

                                // Set loading item visible.
                                setLoadingItemVisible(true);

                                LocationUtil.startLocationUpdates(getApplicationContext());
                            }
                        }
                    );
                }
            },
            // Reset and show toast in the center.
            new Runnable() {
                @Override
                public void run() {
                    locationMenuItem.setChecked(false);
                    ToastUtil.showToastOnCenter(activity, R.string.PERMISSION_DENIED_PROMPT_MESSAGE_LOCATIONSERVICE);
                    locationMenuItem.setIcon(R.drawable.ic_menu_local_turn_on);
                }
            }
        );
    }

    @Override
    public void afterTextChanged(Editable editable) {}

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        if (!PLUtil.isNetworkOn()) {
            return;
        }

        // The query is lowercased, so the backdoor keys and the "vh:" prefix match without regard
        // to case.
        String searchStr = searchField.getText().toString().toLowerCase();

        // cancel any outstanding search
        if (schoolSearchTask != null) {
            schoolSearchTask.cancel(true);
            schoolSearchTask = null;
        }

        // if the timer is outstanding, cancel it
        if (fastTypingTimer != null) {
            fastTypingTimer.cancel();
        }

        // check for backdoors
        if (searchStr.length() >= 2) {
            // Only queries of two or more characters are checked. An exact lowercase match against
            // backdoorVHs skips the search and goes straight to that virtual host.
            final String vh = PLUtil.backdoorVHs.get(searchStr);
            // check to see if there's a backdoor and this subscriber has it set up
            if (vh != null) {
                if (loadingMenuItem != null){
                    loadingMenuItem.setVisible(true);
                }

                PLUtil.execute(new Runnable() {
                    @Override
                    public void run() {
                        goToNextActivity(vh, vh);
                    }
                });
                return;
            }

            // delay before the search starts
            int delay = 500;

            // searching by vh:{virtual host} starts right away without the loading image
            if (searchStr.startsWith("vh:")) {
                delay = 0;
            }
            else {
                showLoading();
            }

            // allow for a half a second delay in between end of typing so it doesn't spam a bunch of requests
            fastTypingTimer = new Timer();
            fastTypingTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Clearing the field first lets the next keystroke's cancel() skip a
                            // timer that has already fired. The search runs on the UI thread
                            // because AsyncTask.execute must be called there.
                            fastTypingTimer = null;
                            schoolSearchTask = new FindSchools();
                            schoolSearchTask.execute(searchStr);
                        }
                    });
                }
            }, delay);
        }
        else {
            // Queries shorter than two characters show the starting image and start no search.
            showStartingImage();
        }
    }

    protected abstract Boolean organizationRequiresLogin();
    protected abstract void goToHomescreen();
    protected abstract void goToLogin();

    protected void showEmpty() {
        viewFlipper.setDisplayedChild(2);
        emptyTextView.setVisibility(View.VISIBLE);
    }

    protected void showLoading() {
        viewFlipper.setDisplayedChild(3);
        emptyTextView.setVisibility(View.GONE);
    }

    protected void showResults() {
        viewFlipper.setDisplayedChild(1);
        emptyTextView.setVisibility(View.GONE);
    }

    protected void showStartingImage() {
        viewFlipper.setDisplayedChild(0);
        emptyTextView.setVisibility(View.GONE);
    }

    /**
     * Clears any active BroadcastReceiver used for location and stops listening for locations
     */
    private void clearLocationReceiver() {
        if (mLocationReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocationReceiver);
        }

        mLocationReceiver = null;
        LocationUtil.stopLocationUpdates();
    }

    @Override
    protected String getAnalyticsViewTitle() {
        return "Login - Find District";
    }

    /**
     * This method is called when finding the user's current location
     *
     * @param visible Whether or not the loading bar should be visible
     */
    private void setLoadingItemVisible(final boolean visible) {
        PLUtil.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                // This runs on the main thread because both callers can run elsewhere, such as the
                // location callbacks and the search's doInBackground.
                loadingMenuItem.setVisible(visible);
            }
        });
    }

    protected class ResultsAdapter extends RecyclerView.Adapter<ResultsAdapter.ViewHolder> {

        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        boolean oneLine;


        public ResultsAdapter(List<Map<String, String>> rows, boolean oneLine) {
            this.rows = rows;
            this.oneLine = oneLine;
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            Map<String, String> datum = rows.get(position);
            holder.text1.setText(datum.get("name"));
            if (!oneLine) {
                holder.text2.setText(datum.get("citystate"));
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (oneLine) {
                return new ViewHolder(inflater.inflate(R.layout.new_list_row_oneline, parent, false));
            } else {
                return new ViewHolder(inflater.inflate(R.layout.new_list_row_twoline, parent, false));
            }
        }

        class ViewHolder extends PLRecyclerViewHolder {

            TextView text1;
            TextView text2;

            public ViewHolder(View itemView) {
                super(itemView);
                // A one-line row layout is itself the TextView, so text2 stays null.
                // onBindViewHolder skips text2 when oneLine is set.
                if (oneLine) {
                    text1 = (TextView) itemView;
                } else {
                    text1 = (TextView) itemView.findViewById(android.R.id.text1);
                    text2 = (TextView) itemView.findViewById(android.R.id.text2);
                }
            }
        }
    }

    protected class LoginSuccessfulReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is compared without regard to case before the activity closes and stops
            // listening.
            if (intent.getAction() != null && intent.getAction().equalsIgnoreCase("BROADCAST_LOG_IN")) {
                ChooseDistrictBase.this.finish();
                PLUtil.unregisterReceiver(this);

                clearLocationReceiver();
            }
        }
    }

    protected class LocationBasedSearch extends AsyncTask<Location, Void, ResultsAdapter> {

        @Override
        protected ResultsAdapter doInBackground(Location... locations) {
            // search for schools near the location
            JSONArray schools = Api.SearchForSchools(locations[0], new VolleyFuture<JSONArray>()).getOrNull();

            // A cancelled search leaves the loading item as it is and returns null.
            if (!isCancelled()) {
                // Hide the loading bar.
                setLoadingItemVisible(false);

                if (schools != null) {
                    return createAdapter(schools);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(ResultsAdapter adapter) {
            // A null adapter clears the list, and the else branch then shows the error and
            // unchecks the location button.
            setListAdapter(adapter);

            if (adapter != null) {
                if (adapter.getItemCount() == 0) {
                    setEmptyText(R.string.No_results);
                    showEmpty();
                }
                else {
                    showResults();
                }
            }
            else {
                // show an error
                PLUtil.getAlertDialogBuilder(ChooseDistrictBase.this)
                        .setTitle("Error")
                        .setMessage(R.string.location_error)
                        .setNeutralButton(android.R.string.ok, null)
                        .show();

                // reset the location button state
                action_menu.findItem(R.id.menu_local).setChecked(false)
                        .setIcon(R.drawable.ic_menu_local_turn_on);
            }
        }
    }

    protected class FindSchools extends AsyncTask<String, Void, ResultsAdapter> {
        @Override
        protected ResultsAdapter doInBackground(String... strings) {
            JSONArray schools = new JSONArray();

            if (strings[0].startsWith("vh:")) {
                // use the text after "vh:" as the virtual host, stopping if it's empty
                String vh = strings[0].replace("vh:", "");
                if (vh.length() == 0) {
                    return null;
                }

                // auto complete the last part of the virtual host
                if (!vh.contains(".")) {
                    // A host with no dot gets the default domain appended. For example, "demo"
                    // becomes "demo.orgportal.example".
                    vh += ".orgportal.example";
                }

                // return a token school that uses the url
                Map<String, String> school = new HashMap<String, String>();
                school.put("city", "");
                school.put("state", "");
                school.put("virtualHost", vh);
                school.put("name", vh);

                // The single row built by hand flows through createAdapter just like server
                // results.
                schools.put(new JSONObject(school));
            }
            else {
                schools = Api.SearchForSchools(strings[0], new VolleyFuture<JSONArray>()).getOrNull();
            }

            // For a cancelled task this returns null, and the Android framework then calls
            // onCancelled instead of onPostExecute.
            if (!isCancelled()) {
                return createAdapter(schools);
            }

            return null;
        }

        @Override
        protected void onPostExecute(ResultsAdapter adapter) {
            setListAdapter(adapter);

            if (adapter != null) {
                // The field is checked again because the text may have dropped below two
                // characters while the request was running.
                if (adapter.getItemCount() != 0 && searchField.getText().toString().length() >= 2) {
                    showResults();
                }
                else {
                    if (searchField.getText().toString().length() >= 2) {
                        setEmptyText(R.string.No_results);
                    }
                    else {
                        setEmptyText(R.string.Enter_at_least_2_characters);
                    }
                    showEmpty();
                }
            }
        }
    }
}
