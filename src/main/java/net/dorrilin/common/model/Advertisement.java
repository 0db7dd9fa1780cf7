/*
 * Keeps the server's list of sponsored ads in memory (allAds) and in an ORM table, and gives
 * callers the ads allowed at a display location. loadAdvertisementsFromServer takes one of three
 * paths: it queues the callback on the running LoadAdvertisementsTask, starts a new task when
 * allAds is absent or stale, or filters allAds and answers at once. The task downloads and parses
 * the ads in the background and makes the table match the fetched set in one transaction. Back on
 * the main thread it clears the static task reference, caches the list, and drains every queued
 * callback with its location's ads or the error.
 */
package net.dorrilin.common.model;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Pair;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.AdvertisementDetail;
import net.dorrilin.common.Api;
import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.PLUtil.Callback;
import net.dorrilin.common.R;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.util.VolleyFuture;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One ad row keyed by the server's id; the news, topStories and stream flags decide where it may
 * be shown.
 */
@DatabaseTable(tableName = "Advertisement")
public class Advertisement {

    /**
     * ALL matches every ad in showInLocation, but getFrequency gives it 0.
     */
    public enum Location { NEWS, TOP_STORIES, STREAM, ALL }
    public enum Event { IMPRESSION, TAP, CONVERSION }

    /**
     * id = true makes the server's id the primary key rather than a generated one, so
     * createOrUpdate in the fetch matches existing rows by it.
     */
    @DatabaseField(id = true, columnName = "_id")
    private int id;

    @DatabaseField
    private String content;

    @DatabaseField
    private String imageUrl;

    @DatabaseField
    private String thumbnailImageUrl;

    @DatabaseField
    private String title;

    @DatabaseField
    private String link;

    @DatabaseField
    private String sponsorName;

    @DatabaseField
    private String sponsorImageUrl;

    @DatabaseField
    private String sponsorThumbnailImageUrl;

    @DatabaseField
    private boolean news;

    @DatabaseField
    private boolean topStories;

    @DatabaseField
    private boolean stream;

    @Override
    public String toString() {
        return String.format("<Advertisement:%s>", id);
    }

    public String getContent() {
        return content;
    }

    public int getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLink() {
        return link;
    }

    public String getSponsorImageUrl() {
        return sponsorImageUrl;
    }

    public String getSponsorName() {
        return sponsorName;
    }

    public String getSponsorThumbnailImageUrl() {
        return sponsorThumbnailImageUrl;
    }

    public String getThumbnailImageUrl() {
        return thumbnailImageUrl;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Maps each location to its flag; ALL ignores the flags. For example, an ad with news true and
     * stream false shows for NEWS and ALL but not for STREAM.
     */
    public boolean showInLocation(Location location) {
        switch(location) {
            case NEWS:
                return showInNews();
            case STREAM:
                return showInStream();
            case TOP_STORIES:
                return showInTopStories();
            case ALL:
                return true;
        }

        return false;
    }

    public boolean showInNews() {
        return news;
    }

    public boolean showInStream() {
        return stream;
    }

    public boolean showInTopStories() {
        return topStories;
    }

    ///
    // LoadAdvertisementsTask
    //

    private static LoadAdvertisementsTask loadAdvertisementsTask;

    /**
     * One network fetch serves every callback queued before it finishes, each filtered for its own
     * location.
     */
    public static class LoadAdvertisementsTask extends AsyncTask<Void, Void, List<Advertisement>> {
        /**
         * One queue per requested location, so onPostExecute filters the ads once per location
         * rather than once per callback.
         */
        private Map<Location, Queue<Callback<List<Advertisement>>>> callbackQueueMap = new ConcurrentHashMap<>();
        /**
         * Lets callers cancel by a string key instead of holding the callback. A later add with
         * the same key overwrites the pair, so only the latest callback under a key can be
         * cancelled by that key.
         */
        private Map<String, Pair<Location, Callback<List<Advertisement>>>> keyedCallbackMap = new ConcurrentHashMap<>();
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
         * write visible there.
         */
        private Exception error;

        /**
         * The first callback is registered at construction, so a new task never runs with no
         * callbacks queued.
         */
        public LoadAdvertisementsTask(Callback<List<Advertisement>> callback, Location filterLocation, String callbackKey) {
            addCallback(callback, filterLocation, callbackKey);
        }

        public void addCallback(Callback<List<Advertisement>> callback, Location filterLocation, String callbackKey) {

            // The queue for a location is created on its first use.
            if (!callbackQueueMap.containsKey(filterLocation)) {
                Queue<Callback<List<Advertisement>>> callbackQueue = new ConcurrentLinkedQueue<>();
                callbackQueueMap.put(filterLocation, callbackQueue);
            }

            if (callbackKey != null) {
                Pair<Location, Callback<List<Advertisement>>> locationCallbackPair
                        = new Pair<>(filterLocation, callback);
                keyedCallbackMap.put(callbackKey, locationCallbackPair);
            }

            // Offering the same callback twice queues it twice, so it is called twice.
            callbackQueueMap.get(filterLocation).offer(callback);
        }

        /**
         * An unknown key does nothing. The pair stays in keyedCallbackMap after the callback is
         * removed.
         */
        public void cancelCallback(String callbackKey) {
            Pair<Location, Callback<List<Advertisement>>> locationCallbackPair
                    = keyedCallbackMap.get(callbackKey);

            if (locationCallbackPair != null) {
                cancelCallback(locationCallbackPair.first, locationCallbackPair.second);
            }
        }

        /**
         * Queue.remove drops one matching entry, so a callback queued twice is still called once.
         */
        public void cancelCallback(Location filterLocation, Callback<List<Advertisement>> callback) {
            Queue<Callback<List<Advertisement>>> callbackQueue = callbackQueueMap.get(filterLocation);

            if (callbackQueue != null) {
                callbackQueue.remove(callback);
            }
        }

        @Override
        protected List<Advertisement> doInBackground(Void... params) {
            final List<Advertisement> ads = new ArrayList<>();

            try {
                // Blocks the background thread until the request completes; a failed request
                // surfaces here as ExecutionException, before any ads are parsed.
                JSONObject response = Api.AdvertisementsGet(new VolleyFuture<JSONObject>()).get();
                // A response with no "ads" array leaves the list empty, and array entries that are
                // not objects are skipped.
                JSONArray adsJsonArray = response.optJSONArray("ads");

                if (adsJsonArray != null) {
                    for (int a = 0; a < adsJsonArray.length(); a++) {
                        JSONObject adJson = adsJsonArray.optJSONObject(a);
                        if (adJson != null) ads.add(fromJson(adJson));
                    }
                }

                // Insert/update fetched records in db and delete old records

                DatabaseUtil.executeTransactionBlock(new DatabaseUtil.DatabaseBlock<Object>() {
                    @Override
                    public Object databaseTransaction(Data db) throws SQLException {
                        // Upserts every fetched ad and then deletes rows whose ids were not
                        // fetched, so the table holds exactly the latest fetch.
                        Dao<Advertisement, Integer> dao = db.getAdvertisements();
                        List<Integer> allAdIds = new ArrayList<>();

                        // Insert or update all fetched ads
                        for (Advertisement ad : ads) {
                            dao.createOrUpdate(ad);
                            allAdIds.add(ad.getId());
                        }

                        // Delete ads that were not fetched

                        DeleteBuilder<Advertisement, Integer> deleteBuilder = dao.deleteBuilder();
                        // "_id" is the column name of the id field.
                        deleteBuilder.where().notIn("_id", allAdIds);
                        deleteBuilder.delete();

                        return null;
                    }
                });

            } catch (InterruptedException | ExecutionException e) {
                error = e;
            }

            // If the request failed, this returns the ads parsed so far, possibly an empty list,
            // and error is set, so callbacks receive the error.
            return ads;
        }

        /**
         * Runs on the main thread. Clearing the task reference and setting allAds before any
         * callback runs means a callback that loads again is answered from the new cache instead
         * of being queued on a task that is finishing.
         */
        @Override
        protected void onPostExecute(List<Advertisement> advertisements) {
            // Clean up

            loadAdvertisementsTask = null;
            // A failed fetch is neither cached nor marked fresh, so the next load asks again.
            if (error == null) {
                allAds = advertisements;
                PLUtil.setUpdatedTime(PLUtil.Resource.ADVERTISEMENTS);
            }

            // Notify all callbacks!

            for(Map.Entry<Location, Queue<Callback<List<Advertisement>>>> pair
                    : callbackQueueMap.entrySet()) {

                Location location = pair.getKey();
                Queue<Callback<List<Advertisement>>> callbackQueue = pair.getValue();
                // Each location's list is built once and the same list object goes to every
                // callback in that queue.
                List<Advertisement> adsForLocation = new ArrayList<>();

                if(advertisements != null) {
                    for(Advertisement ad : advertisements) {
                        if(ad.showInLocation(location)) {
                            adsForLocation.add(ad);
                        }
                    }
                }

                // Polling drains the queue, so each queued entry is called once.
                while(!callbackQueue.isEmpty()) {
                    Callback<List<Advertisement>> callback = callbackQueue.poll();

                    if(callback == null) {
                        continue;
                    } else if(error != null) {
                        callback.onError(error);
                    } else {
                        callback.onSuccess(adsForLocation);
                    }
                }
            }
        }
    }

    ///
    // Static methods
    //

    public static void cancelLoadAdvertisementsCallback(String callbackKey) {
        // No-op when no fetch is running; on the cached path callbacks have already run before
        // loadAdvertisementsFromServer returned.
        if (loadAdvertisementsTask == null) return;

        loadAdvertisementsTask.cancelCallback(callbackKey);
    }

    public static void cancelLoadAdvertisementsCallback(Location location, Callback<List<Advertisement>> callback) {

        if (loadAdvertisementsTask == null) return;

        loadAdvertisementsTask.cancelCallback(location, callback);
    }

    public static Advertisement fromJson(JSONObject json) {
        Advertisement ad = new Advertisement();
        updateFromJson(ad, json);
        return ad;
    }

    /**
     * Reads an integer per location from the AdvertisementFrequencies setting; a missing setting,
     * a missing key, or ALL gives 0. For example, {"news":5} gives 5 for NEWS and 0 for STREAM.
     */
    public static int getFrequency(Location location) {
        JSONObject frequencies = SettingsManager.getJsonObject(Setting.AdvertisementFrequencies);

        if (frequencies != null) {
            switch (location) {
                case NEWS:
                    return frequencies.optInt("news");
                case STREAM:
                    return frequencies.optInt("stream");
                case TOP_STORIES:
                    return frequencies.optInt("top_stories");
                default:
                    return 0;
            }
        }

        return 0;
    }

    // Only one LoadAdvertisementsTask runs at a time; requests made while it is running
    // join its callback queue instead of starting another network request.

    private static List<Advertisement> allAds;

    /**
     * filterLocation picks the ads the callback receives; a non-null callbackKey lets
     * cancelLoadAdvertisementsCallback(String) drop the callback while a fetch is running. On the
     * cached path the key is unused.
     */
    public static void loadAdvertisementsFromServer(
        final Callback<List<Advertisement>> callback, final Location filterLocation, String callbackKey) {

        if (loadAdvertisementsTask != null) {
            // LoadAdvertisementsTask exists; add this callback to its queue

            loadAdvertisementsTask.addCallback(callback, filterLocation, callbackKey);

        } else if (allAds == null || PLUtil.isResourceStale(PLUtil.Resource.ADVERTISEMENTS)) {
            // No LoadAdvertisementsTask exists, and there are no locally cached ones, or
            // the local cache is stale; create a LoadAdvertisementsTask.

            loadAdvertisementsTask = new LoadAdvertisementsTask(callback, filterLocation, callbackKey);
            PLUtil.executeSerialAsyncTask(loadAdvertisementsTask);

        } else {
            // No LoadAdvertisementsTask exists, and there are locally cached advertisements.

            List<Advertisement> adsForLocation = new ArrayList<>();

            for(Advertisement ad : allAds) {
                if(ad.showInLocation(filterLocation)) {
                    adsForLocation.add(ad);
                }
            }

            // On this path the callback runs before this method returns, unlike the fetch path,
            // where it runs later from onPostExecute.
            callback.onSuccess(adsForLocation);
        }
    }

    /**
     * Requests every ad, with no cancel key.
     */
    public static void loadAdvertisementsFromServer(final Callback<List<Advertisement>> callback) {
        loadAdvertisementsFromServer(callback, Location.ALL, null);
    }

    /**
     * Copies the ad's fields into intent extras under the names below, plus a "title" extra
     * holding the localized Sponsor string; the location flags are not copied.
     */
    public static Intent viewDetailIntent(Context context, Advertisement ad) {
        Intent intent = new Intent(context, AdvertisementDetail.class);
        intent.putExtra("adID", ad.getId());
        intent.putExtra("adContent", ad.getContent());
        intent.putExtra("adTitle", ad.getTitle());
        intent.putExtra("adImageUrl", ad.getImageUrl());
        intent.putExtra("adThumbnailImageUrl", ad.getThumbnailImageUrl());
        intent.putExtra("adSponsorName", ad.getSponsorName());
        intent.putExtra("adSponsorImageUrl", ad.getSponsorImageUrl());
        intent.putExtra("adSponsorThumbnailImageUrl", ad.getSponsorThumbnailImageUrl());
        intent.putExtra("adLink", ad.getLink());
        intent.putExtra("title", context.getString(R.string.Sponsor));
        return intent;
    }

    /**
     * With allAds null the next load takes the fetch path. The table rows are left in place.
     */
    public static void removeCachedAds() {
        allAds = null;
    }

    /**
     * Missing keys fall back to the org.json opt defaults: 0 for id, "" for strings and false for
     * flags. The JSON uses "top_stories" where the field is topStories. For example,
     * {"id":7,"news":true} yields ad 7, shown only for NEWS and ALL.
     */
    public static void updateFromJson(Advertisement ad, JSONObject json) {
        ad.id = json.optInt("id");
        ad.content = json.optString("content");
        ad.imageUrl = json.optString("imageUrl");
        ad.thumbnailImageUrl = json.optString("thumbnailImageUrl");
        ad.sponsorName = json.optString("sponsorName");
        ad.sponsorImageUrl = json.optString("sponsorImageUrl");
        ad.sponsorThumbnailImageUrl = json.optString("sponsorThumbnailImageUrl");
        ad.title = json.optString("title");
        ad.link = json.optString("link");
        ad.news = json.optBoolean("news");
        ad.topStories = json.optBoolean("top_stories");
        ad.stream = json.optBoolean("stream");
    }
}
