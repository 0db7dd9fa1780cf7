/*
 * Loads, caches and stores the calendar list, and keeps each calendar row's display color.
 * Calendars arrive as JSON from the server and become Cal rows through fromJSON, updateFromJSON
 * and insertOrUpdate. insert and update both go through ensureColor, so stored rows get a color
 * from a palette that rotates via a saved index. Callers ask for the list with
 * loadCalendarsWithCompletion. That call stores their callback in a static map and starts at most
 * one LoadCalendarsTask. The task reads a short-lived cache, then the database, then the server,
 * and on completion hands the list to each callback still registered.
 */
package net.dorrilin.common.model;

import android.os.AsyncTask;
import android.text.format.DateUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.dorrilin.common.Api;
import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.R;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.util.TempCache;
import net.dorrilin.common.util.VolleyFuture;

import org.json.JSONArray;
import org.json.JSONObject;

@DatabaseTable(tableName = "Calendar")
public class Cal implements BasicInfo, Serializable {
    /**
     * Palette of six color resources. getNextColor indexes it modulo its length, so adding or
     * removing entries changes the cycle with no other edits.
     */
    private static final int COLORS[] = new int[]{
            R.color.calendar_red,
            R.color.calendar_orange,
            R.color.calendar_green,
            R.color.calendar_blue,
            R.color.calendar_purple,
            R.color.calendar_brown
    };

    /**
     * Holds the last loaded list under the key "cals", shared by all tasks. doInBackground checks
     * it first, so a load started while the entry is live skips the database and the network.
     */
    private static TempCache<String, List<Cal>> cache = new TempCache<>();

    /**
     * Callbacks keyed by a caller-chosen string. Registering again under a used key replaces the
     * earlier callback, so each key is notified at most once per completed load.
     */
    private static Map<String, CalendarsLoadedCallback> callbacks = new HashMap<>();
    /**
     * The load in progress, or null. Only loadCalendarsWithCompletion sets it, and only when it is
     * null. onPostExecute and stopCalendarLoading reset it.
     */
    private static LoadCalendarsTask loadCalendarsTask = null;

    @DatabaseField(columnName = "_id", id = true)
    private int id;
    @DatabaseField
    private String name;
    @DatabaseField(columnName = "organizationID", foreign = true, foreignAutoRefresh = true)
    Organization organization;
    @DatabaseField
    private String type;
    /**
     * Zero means no color has been assigned yet; ensureColor reads it as the signal to draw the
     * next palette color.
     */
    @DatabaseField(columnName = "color_2")
    private int color;
    @DatabaseField
    private String url;
    @DatabaseField
    private String surveyName;
    @DatabaseField
    private String surveyUrl;
    @DatabaseField(defaultValue = "DEFAULT")
    private String category;
    @DatabaseField
    private boolean showDocuments;

    /**
     * A nonzero color is kept, so the saved palette index only advances when a colorless calendar
     * is written.
     */
    private void ensureColor() {
        if (color == 0) {
            color = getNextColor();
        }
    }

    public String getCategory() { return category; }

    public void setCategory(String category) { this.category = category; }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public int getId() { return id; }

    public void setId(int id) { this.id = id; }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public Organization getOrganization() { return organization; }

    public void setOrganization(Organization organization) {
        this.organization = organization;
    }

    /**
     * Only "DEFAULT" gives an empty suffix; any other category, including null, gives
     * "_CAFETERIA".
     */
    public String getSettingSuffix() {
        return "DEFAULT".equals(this.category) ? "" : "_CAFETERIA";
    }

    public boolean getShowDocuments() {
        return showDocuments;
    }

    public void setShowDocuments(boolean showDocuments) {
        this.showDocuments = showDocuments;
    }

    public String getSurveyUrl() { return surveyUrl; }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * organization must be non-null here, because the NATIVE check reads its id. A newly created
     * NATIVE calendar is also selected when PLUtil reports that new feeds should be selected for
     * that organization.
     */
    public void insert(Dao<Cal, Integer> calendars) throws SQLException {
        ensureColor();
        calendars.create(this);

        if ("NATIVE".equals(type) && PLUtil.newFeedShouldBeSelected(organization.getId())) {
            PLUtil.selectCalendar(this);
        }
    }

    public void insertOrUpdate() {
        DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<Object>() {
            @Override
            public Object databaseTransaction(Data db) throws SQLException {
                insertOrUpdate(db.getCalendars());
                return null;
            }
        });
    }

    /**
     * Copies the stored row's color before updating, so a refresh from a fresh object (whose color
     * is 0) keeps the existing color. A calendar not yet stored is inserted and gets the next
     * palette color.
     */
    public void insertOrUpdate(Dao<Cal, Integer> calendars) throws SQLException {
        Cal existingCal = calendars.queryForId(this.getId());
        if (existingCal != null) {
            this.color = existingCal.color;
            this.update(calendars);
        } else {
            this.insert(calendars);
        }
    }

    public boolean isCafeteria() {
        return "CAFETERIA".equals(category);
    }

    @Override
    public String toString() {
        return String.format("<Cal:%s>", this.id);
    }

    public void update(Dao<Cal, Integer> calendars) throws SQLException {
        ensureColor();
        calendars.update(this);
    }

    public static Cal fromJSON(JSONObject json) {
        return fromJSON(json, null);
    }

    /**
     * Returns null when no organization is passed and none is found in the database for
     * "organizationID", so callers must check the result before inserting it.
     */
    public static Cal fromJSON(JSONObject json, Organization organization) {
        Cal cal = new Cal();
        cal.updateFromJSON(json, organization);

        if (cal.organization == null) {
            return null;
        }

        return cal;
    }

    /**
     * Example: a stored index of 7 gives 7 % 6 = 1, so the orange resource is returned and 2 is
     * saved. The default of 0 applies on first use, and the modulo on read keeps an out-of-range
     * stored value in bounds.
     */
    public static int getNextColor() {
        int colorIndex = SettingsManager.getInteger(Setting.CalendarColorIndex, 0) % COLORS.length;
        int color = PLApplication.getContext().getResources().getColor(COLORS[colorIndex]);

        SettingsManager.setInteger(Setting.CalendarColorIndex, (colorIndex + 1) % COLORS.length);
        return color;
    }

    /**
     * An existing row is refreshed from the JSON in place, so its color survives. If its
     * organization no longer resolves, the row is deleted and null is returned. A new calendar
     * goes through fromJSON, which drops it when it has no organization.
     */
    public static Cal insertOrUpdate(JSONObject calJSON, Dao<Cal, Integer> calDao) throws SQLException {
        Cal cal = null;

        if ((cal = calDao.queryForId(calJSON.optInt("calendarID"))) != null) {
            cal.updateFromJSON(calJSON);
            if (cal.organization == null) {
                calDao.delete(cal);
                cal = null;
            } else {
                cal.update(calDao);
            }
        } else {
            cal = fromJSON(calJSON);
            if (cal != null) {
                cal.insert(calDao);
            }
        }

        return cal;
    }

    /**
     * The callback is registered before the task check, so a caller who joins a load already
     * running is notified by that load's onPostExecute.
     */
    public static void loadCalendarsWithCompletion(String key, CalendarsLoadedCallback callback) {
        addCalendarsLoadedCallback(key, callback);

        if (loadCalendarsTask == null) {
            loadCalendarsTask = new LoadCalendarsTask();
            PLUtil.executeSerialAsyncTask(loadCalendarsTask);
        }
    }

    /**
     * AsyncTask does not call onPostExecute for a cancelled task, so registered callbacks stay in
     * the map until some later load completes. Clearing the field lets the next request start a
     * fresh task.
     */
    public static void stopCalendarLoading() {
        if (loadCalendarsTask != null) {
            loadCalendarsTask.cancel(true);
            loadCalendarsTask = null;
        }
    }

    public void updateFromJSON(JSONObject json) {
        updateFromJSON(json, null);
    }

    /**
     * For a missing key, optInt gives 0 and optString gives an empty string, except that category
     * falls back to "DEFAULT"; showDocuments falls back to true. An organization passed in takes
     * priority over looking up "organizationID".
     */
    public void updateFromJSON(JSONObject json, Organization organization) {
        this.id = json.optInt("calendarID");
        this.name = json.optString("name");
        this.type = json.optString("calendarType");
        this.url = json.optString("url");
        this.category = json.optString("category", "DEFAULT");
        this.surveyName = json.optString("surveyName");
        this.showDocuments = json.optBoolean("showDocuments", true);
        this.surveyUrl = json.optString("surveyUrl");

        if (organization != null) {
            this.organization = organization;
        } else {
            int orgId = json.optInt("organizationID");
            this.organization = DatabaseUtil.queryForId(Organization.class, orgId);
        }
    }

    private static void addCalendarsLoadedCallback(String key, CalendarsLoadedCallback callback) {
        callbacks.put(key, callback);
    }

    /**
     * Removing the key makes the next onPostExecute skip this caller.
     */
    public static void cancelCalendarsLoadedCallback(String key) {
        removeCalendarsLoadedCallback(key);
    }

    private static void removeCalendarsLoadedCallback(String key) {
        callbacks.remove(key);
    }

    public interface CalendarsLoadedCallback {
        void calendarsLoaded(final List<Cal> calendars);
    }

    public static class LoadCalendarsTask extends AsyncTask<Void, Void, List<Cal>> {
        boolean updated = false;

        public LoadCalendarsTask() {
            PLLog.debug("Initializing new LoadCalendarsTask");
        }

        @Override
        protected void onPreExecute() {
            PLUtil.loadingStarted(PLUtil.Resource.CALENDARS);
        }

        /**
         * Steps run in order: cache, then local rows. The server is asked only when the resource
         * is stale or the local collection fails PLUtil.validateCollection.
         */
        @Override
        protected List<Cal> doInBackground(final Void... args) {
            List<Cal> calendars = cache.get("cals");
            if (calendars != null) {
                return calendars;
            }

            calendars = DatabaseUtil.queryForAll(Cal.class);
            // A server failure returns the local rows, possibly none, and the result is not
            // cached.
            if (PLUtil.isResourceStale(PLUtil.Resource.CALENDARS) || !PLUtil.validateCollection(calendars)) {
                final VolleyFuture<JSONArray> future = new VolleyFuture<>();
                final JSONArray ret = Api.CalendarsGetAllNative(future).getOrNull();

                if (ret != null) {
                    // Upserts each server object in one transaction. Null entries, and calendars
                    // whose organization cannot be found, are left out of both the result and the
                    // kept ids.
                    calendars = DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<List<Cal>>() {
                        @Override
                        public List<Cal> databaseTransaction(Data db) throws SQLException {
                            List<Cal> returnCalendars = new ArrayList<>();
                            Dao<Cal, Integer> calendarDao = db.getCalendars();
                            Set<Integer> calendarIdsToKeep = new HashSet<>();
                            for (int i = 0; i < ret.length(); ++i) {
                                final JSONObject json = ret.optJSONObject(i);
                                if (json != null) {
                                    Cal cal = Cal.insertOrUpdate(json, calendarDao);
                                    if (cal != null) {
                                        returnCalendars.add(cal);
                                        calendarIdsToKeep.add(cal.getId());
                                    }
                                }
                            }

                            // Removes NATIVE rows the server no longer lists. Rows of other types
                            // are left alone even when absent from the response.
                            DeleteBuilder<Cal, Integer> deleteBuilder = calendarDao.deleteBuilder();
                            deleteBuilder.where()
                                    .eq("type", "NATIVE")
                                    .and()
                                    .notIn("_id", calendarIdsToKeep);
                            int numDeleted = deleteBuilder.delete();
                            PLLog.debug(String.format(Locale.US, "Deleted %d native calendars not returned by server.", numDeleted));

                            // The update time is recorded inside the transaction, after the writes
                            // and the deletion.
                            PLUtil.setUpdatedTime(PLUtil.Resource.CALENDARS);
                            updated = true;

                            return returnCalendars;
                        }
                    });
                } else {
                    PLLog.error("Error loading calendars");
                    return calendars;
                }
            }

            // The cache entry is given a lifetime of 1000 ms. A null list becomes an empty one, so
            // callbacks always receive a list.
            if (calendars != null) {
                // Put calendars in cache.
                cache.put("cals", calendars, 1 * DateUtils.SECOND_IN_MILLIS);
            } else {
                calendars = new ArrayList<>();
                PLLog.error("Error loading calendars");
            }

            return calendars;
        }

        @Override
        protected void onPostExecute(List<Cal> calendars) {
            // Cleared before the callbacks run, so a callback that calls
            // loadCalendarsWithCompletion starts a new task instead of joining this finished one.
            loadCalendarsTask = null;

            PLUtil.loadingStopped(PLUtil.Resource.CALENDARS);

            // The loop walks a copy, and each callback leaves the map before it is called, so a
            // callback may register (for the next load) or cancel others; a cancelled or replaced
            // one is skipped.
            Iterator<Map.Entry<String, CalendarsLoadedCallback>> iterator = new HashMap<>(callbacks).entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<String, CalendarsLoadedCallback> entry = iterator.next();
                // Compares by identity. A key that was cancelled, or re-registered with a
                // different callback, since the copy was taken is not called with this result.
                if (callbacks.get(entry.getKey()) != entry.getValue()) {
                    continue;
                }
                callbacks.remove(entry.getKey());

                PLLog.debug(String.format(Locale.US, "Executing LoadCalendarsTask callback with key %s", entry.getKey()));
                entry.getValue().calendarsLoaded(calendars);
            }
        }
    }
}
