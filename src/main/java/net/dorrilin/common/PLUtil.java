package net.dorrilin.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import net.dorrilin.common.model.Advertisement;
import net.dorrilin.common.model.Cal;
import net.dorrilin.common.util.Files;
import net.dorrilin.common.util.Function;
import net.dorrilin.common.util.Joiner;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.Predicate;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers shared by the whole module: the API resource table, sign-in state, settings
 * shortcuts, collections, JSON, views and intents.
 */
public class PLUtil {

  /** API resources; the table below gives each one's HTTP method and URL template under /api/v1. */
  public enum Resource {
    /**
     * Templates with %d take integer ids in order, e.g. ACCOUNT_CLASS formatted with 12 and 7
     * gives "/accounts/12/classes/7". Constant names are part of the stored freshness keys (see
     * updatedTimeKey), so renaming one leaves its old updated times unread.
     */
    ACCOUNT(HttpMethod.GET, "/accounts/%d"),
    ACCOUNTS(HttpMethod.GET, "/accounts"),
    ACCOUNTS_SEARCH(HttpMethod.GET, "/accounts/search"),
    ACCOUNT_ASSIGNMENTS(HttpMethod.GET, "/accounts/%d/assignments"),
    ACCOUNT_ATTENDANCE(HttpMethod.GET, "/accounts/%d/attendance"),
    ACCOUNT_CLASS(HttpMethod.GET, "/accounts/%d/classes/%d"),
    ACCOUNT_CLASSES(HttpMethod.GET, "/accounts/%d/classes"),
    ACCOUNT_DELIVERY_ADDRESS_CREATE(HttpMethod.POST, "/accounts/%d/addresses"),
    ACCOUNT_DELIVERY_ADDRESS_DELETE(HttpMethod.DELETE, "/accounts/%d/addresses/%d"),
    ACCOUNT_DELIVERY_ADDRESS_UPDATE(HttpMethod.PUT, "/accounts/%d/addresses/%d"),
    ACCOUNT_LIBRARY(HttpMethod.GET, "/accounts/%d/library"),
    ACCOUNT_PROFILE_PICTURE_DELETE(HttpMethod.DELETE, "/accounts/%d/picture"),
    ACCOUNT_PROFILE_PICTURE_UPDATE(HttpMethod.POST, "/accounts/%d/picture"),
    ACCOUNT_UPDATE(HttpMethod.PUT, "/accounts/%d"),
    ADVERTISEMENTS(HttpMethod.GET, "/advertisements"),
    ADVERTISEMENT_UPDATE(HttpMethod.PUT, "/advertisements/%d"),
    ALERT_TRIGGERS(HttpMethod.GET, "/alerttriggers"),
    ALERT_TRIGGERS_PUT(HttpMethod.PUT, "/alerttriggers"),
    BUSINESS(HttpMethod.GET, "/businesses/%d"),
    CALENDARS(HttpMethod.GET, "/calendars"),
    DEPRECATED(HttpMethod.GET, "/deprecated"),
    DEVICE_TOKEN_DELETE(HttpMethod.DELETE, "/devicetokens"),
    DIRECTORY(HttpMethod.GET, "/directories/%d"),
    HOME_SCREEN(HttpMethod.GET, "/homescreen"),
    LOGIN(HttpMethod.GET, "/login"),
    LOGIN_FACEBOOK(HttpMethod.POST, "/login/facebook"),
    ORG_MAP_SEARCH(HttpMethod.GET, "/schools/map"),
    PASSCODE_LOGIN(HttpMethod.POST, "/passcode"),
    SCHOOLS(HttpMethod.GET, "/schools"),
    SCHOOLWIRES_ALERT_DOMAINS(HttpMethod.GET, "/schoolwires/alertdomains"),
    SCHOOLWIRES_APP_INSTANCES(HttpMethod.GET, "/schoolwires/appinstances"),
    SCHOOLWIRES_EDITABLE_DOMAINS(HttpMethod.GET, "/schoolwires/editabledomains"),
    SCHOOL_INFO(HttpMethod.GET, "/schoolinfo"),
    SOCIABILITY_ACCOUNTS(HttpMethod.GET, "/sociability/accounts"),
    STANDARDS_GRADES_RATINGS(HttpMethod.GET, "/standardsgrades/ratings"),
    USER_DELIVERY_PREFS(HttpMethod.GET, "/deliveryprefs"),
    USER_DELIVERY_PREFS_UPDATE(HttpMethod.PUT, "/deliveryprefs"),
    VERIFY_OTP(HttpMethod.POST, "/passcode/verify");

    /**
     * Filled only by the constructor, always with both settings, so getResourceInfo never returns
     * null for them.
     */
    private final Map<ResourceSetting, Object> info = new EnumMap<>(ResourceSetting.class);

    Resource(HttpMethod method, String url) {
      info.put(ResourceSetting.HTTP_METHOD, method);
      info.put(ResourceSetting.RESOURCE_URL, url);
    }
  }

  public enum ResourceSetting { HTTP_METHOD, RESOURCE_URL }

  public enum HttpMethod {
    /**
     * Each constant carries Volley's matching Request.Method value.
     */
    GET(Request.Method.GET), POST(Request.Method.POST), PUT(Request.Method.PUT),
    DELETE(Request.Method.DELETE), HEAD(Request.Method.HEAD);

    private final int volleyMethod;

    HttpMethod(int volleyMethod) {
      this.volleyMethod = volleyMethod;
    }

    public int volleyMethod() {
      return volleyMethod;
    }
  }

  /**
   * An HttpMethod for HTTP_METHOD, a String template for RESOURCE_URL; callers cast the result.
   */
  public static Object getResourceInfo(Resource resource, ResourceSetting setting) {
    return resource.info.get(setting);
  }

  // ================================================================================
  // Nested types
  // ================================================================================

  /** Field that identifies the user on the sign-in screen (see getLoginField). */
  public enum LoginFields { USER_NAME, PHONE, EMAIL }

  /** How much of a map typeSafeCast checks: FIRST checks the first entry only. */
  public enum TypeCheck { FIRST }

  public interface BitmapLoadedCallback {
    /** Called on the main thread; bitmap is null when the image could not be loaded. */
    void bitmapLoaded(String url, Bitmap bitmap);
  }

  /**
   * Result callback with default bodies, so users override only what they need: onSuccess does
   * nothing and onError logs the error.
   */
  public static class Callback<T> {
    public void onSuccess(T result) {
    }

    public void onError(Exception e) {
      PLLog.error("Callback error", e);
    }
  }

  /**
   * Loads one image for every PLBitmapLoader waiting on the same cache key (see loadBitmapTasks):
   * the cached file of the URL when there is one, otherwise a download, decoded at the requested
   * size (0 = full size). Each callback then gets the bitmap (null on failure) on the main thread,
   * and the activity, if any, is told the cache key was loaded.
   */
  public static class LoadBitmapTask extends AsyncTask<Void, Void, Bitmap> {
    private final String imageUrl;
    private final String cacheKey;
    private final int width;
    private final int height;
    private final PLActivity activity;
    /**
     * Copy-on-write, so a callback added while onPostExecute loops causes no concurrent
     * modification; one added after the loop began is not called by it.
     */
    private final List<BitmapLoadedCallback> callbacks = new CopyOnWriteArrayList<>();

    public LoadBitmapTask(String imageUrl, String cacheKey, int width, int height,
                          BitmapLoadedCallback callback, PLActivity activity) {
      this.imageUrl = imageUrl;
      this.cacheKey = cacheKey;
      this.width = width;
      this.height = height;
      this.activity = activity;
      // A null callback is ignored, so a task can be started for the activity alone.
      addCallback(callback);
    }

    public void addCallback(BitmapLoadedCallback callback) {
      if (callback != null) {
        callbacks.add(callback);
      }
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
      // The file may already be there from an earlier download or from getFileFromAddImageIntent.
      File file = getCachedFile(imageUrl);
      // A zero-length file counts as missing and is downloaded again.
      if (!file.exists() || file.length() == 0) {
        // Blocks this pool thread until the download is written to the URL's cached file
        file = NetworkUtil.download(imageUrl);
      }
      // A cancelled task skips decoding; AsyncTask then calls onCancelled instead of
      // onPostExecute.
      if (file == null || isCancelled()) {
        return null;
      }
      try {
        return decodeFile(file, width, height);
      } catch (OutOfMemoryError e) {
        PLLog.error("Out of memory decoding " + imageUrl);
        return null;
      }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
      // The key leaves the map before the callbacks run, so while they run no entry points at this
      // finished task.
      forget();
      if (bitmap == null) {
        PLLog.error("Image load failed for url: " + imageUrl);
      }
      for (BitmapLoadedCallback callback : callbacks) {
        callback.bitmapLoaded(imageUrl, bitmap);
      }
      // The activity is told after every callback has run.
      if (activity != null) {
        activity.bitmapLoaded(cacheKey);
      }
    }

    @Override
    protected void onCancelled() {
      // Cancelled tasks leave the map too, but their callbacks are never called.
      forget();
    }

    /** Drops this task from loadBitmapTasks unless a newer task took its key (main thread only). */
    private void forget() {
      // Compared by identity: a newer task stored under the same key is left in place.
      if (loadBitmapTasks.get(cacheKey) == this) {
        loadBitmapTasks.remove(cacheKey);
      }
    }
  }

  // ================================================================================
  // Static fields
  // ================================================================================

  /**
   * Search shortcuts on the district screen: an exact (lower-case) search text maps to the
   * virtual host to open. Empty unless an app adds its own.
   */
  public static final Map<String, String> backdoorVHs = new HashMap<>();

  /** Image loads in progress, by cache key; a task removes itself when it finishes. */
  public static final Map<String, LoadBitmapTask> loadBitmapTasks = new ConcurrentHashMap<>();

  /** A loaded resource counts as stale this long after its updated time. */
  private static final long RESOURCE_STALE_MILLIS = 15 * 60 * 1000L;

  /**
   * Held while reading and writing UpdatedTimeKeys, so two threads cannot lose each other's keys.
   */
  private static final Object updatedTimesLock = new Object();
  /**
   * A set, not a count: when two loads of one resource overlap, the first loadingStopped removes
   * it.
   */
  private static final Set<Resource> loadingResources = Collections.synchronizedSet(EnumSet.noneOf(Resource.class));
  /**
   * Keyed by the caller's name; starting the same key twice keeps only the later start.
   */
  private static final Map<String, Long> timings = new ConcurrentHashMap<>();
  /**
   * Shared by generateAdvertisementIndex, which locks on it.
   */
  private static final Random random = new Random();

  /**
   * Volatile, so a write on one thread is seen by reads on others.
   */
  private static volatile boolean otpRequest;
  private static volatile boolean resendOTP;
  private static volatile String analyticsVirtualHost;
  /**
   * Created lazily; two threads racing may each create one, and both post to the main looper.
   */
  private static volatile Handler mainHandler;

  /**
   * Adds a thread for each job that finds no idle one and reuses idle ones; daemon threads do not
   * keep the JVM alive on their own. Threads are named "PLUtil-background-1", "-2" and so on.
   */
  private static final ExecutorService backgroundExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
    private final AtomicInteger count = new AtomicInteger();

    @Override
    public Thread newThread(Runnable runnable) {
      Thread thread = new Thread(runnable, "PLUtil-background-" + count.incrementAndGet());
      thread.setDaemon(true);
      return thread;
    }
  });

  // ================================================================================
  // Sign-in and district state
  // ================================================================================

  public static String getVirtualHost() {
    // null when no host is stored.
    return SettingsManager.getString(Setting.VirtualHost, null);
  }

  /** A new district's cached data is stale: the updated times are cleared when the host changes. */
  public static void setVirtualHost(String virtualHost) {
    // String.valueOf turns a null host into "null", so storing null clears the updated times even
    // when no host was stored.
    if (!String.valueOf(virtualHost).equals(getVirtualHost())) {
      // Cleared before the new host is stored.
      clearUpdatedTimes();
    }
    SettingsManager.setString(Setting.VirtualHost, virtualHost);
  }

  /** The token sent as AUTH_TOKEN; "" when signed out (so the header is never null). */
  public static String getAuthToken() {
    return SettingsManager.getString(Setting.AuthToken, "");
  }

  /** null signs out. */
  public static void setAuthToken(String token) {
    SettingsManager.setString(Setting.AuthToken, token);
  }

  public static boolean isLoggedIn() {
    // A blank token counts as signed out.
    return validateString(getAuthToken());
  }

  /** 0 when nobody is signed in. */
  public static int getMyAccountID() {
    return SettingsManager.getInteger(Setting.MyAccountID, 0);
  }

  public static void setMyAccountID(int accountID) {
    SettingsManager.setInteger(Setting.MyAccountID, accountID);
  }

  public static void setLoginID(String loginID) {
    SettingsManager.setString(Setting.LoginID, loginID);
  }

  public static String getOrgName() {
    return SettingsManager.getString(Setting.OrgName, null);
  }

  public static void setOrgName(String orgName) {
    SettingsManager.setString(Setting.OrgName, orgName);
  }

  /** Base URL of the messaging domain (ends in "/"), from the sign-in response's reachUrl. */
  public static String getReachDomainUrl() {
    return SettingsManager.getString(Setting.ReachDomainUrl, null);
  }

  public static void setReachDomainUrl(String url) {
    SettingsManager.setString(Setting.ReachDomainUrl, url);
  }

  /** Token of a passcode sign-in, sent as Authorization while isOTPRequest(); "" when none. */
  public static String getPasscodeAuthToken() {
    return SettingsManager.getString(Setting.PasscodeAuthToken, "");
  }

  public static void setPasscodeAuthToken(String token) {
    SettingsManager.setString(Setting.PasscodeAuthToken, token);
  }

  /** Person id of a passcode sign-in, sent as personId when verifying the code; "" when none. */
  public static String getPersonID() {
    return SettingsManager.getString(Setting.PersonID, "");
  }

  public static void setPersonID(String personID) {
    SettingsManager.setString(Setting.PersonID, personID);
  }

  /** True while a passcode request or check is under way (its requests carry the passcode token). */
  public static boolean isOTPRequest() {
    return otpRequest;
  }

  public static void setOTPRequest(boolean request) {
    otpRequest = request;
  }

  /** True when the next passcode request asks the server to send the code again. */
  public static boolean isResendOTP() {
    return resendOTP;
  }

  public static void setResendOTP(boolean resend) {
    resendOTP = resend;
  }

  /** Name of a LoginFields constant; USER_NAME unless the app set another. */
  public static String getLoginField() {
    String field = SettingsManager.getString(Setting.LoginField, null);
    // A blank stored value falls back to USER_NAME; any other value is returned as stored,
    // unchecked against LoginFields.
    return validateString(field) ? field : LoginFields.USER_NAME.name();
  }

  public static void setLoginField(String loginField) {
    SettingsManager.setString(Setting.LoginField, loginField);
  }

  /** Id of the organization signed in to; 0 when unknown. */
  public static int getLoginOrgID() {
    return SettingsManager.getInteger(Setting.LoginOrgID, 0);
  }

  public static void setLoginOrgID(int orgID) {
    SettingsManager.setInteger(Setting.LoginOrgID, orgID);
  }

  /** Time zone of the organization signed in to (Setting.Timezone), else the device's. */
  public static DateTimeZone getLoginOrgTimezone() {
    return DateUtil.getLoginOrgTimezone();
  }

  /** Market of the district (K12, GOVERNMENT, ASSOCIATION or PARLANT); K12 when not known. */
  public static String getMarket() {
    String market = SettingsManager.getString(Setting.Market, null);
    return validateString(market) ? market : "K12";
  }

  /** Singular or plural name for organizations, as the district calls them. */
  public static String getOrgLabel(boolean plural) {
    String label = SettingsManager.getString(plural ? Setting.OrgLabelPlural : Setting.OrgLabel, null);
    if (validateString(label)) {
      return label;
    }
    return PLApplication.getContext().getString(plural ? R.string.Organizations : R.string.Organization);
  }

  /** Language code sent to the server: the chosen language, else the device's. */
  public static String getLanguageID() {
    String language = SettingsManager.getString(Setting.Locale, null);
    if (validateString(language)) {
      return language;
    }
    Locale current = Languages.getCurrent();
    // Languages.getCurrent may give null; then the device locale's language code, such as "en", is
    // used.
    return (current != null ? current : Locale.getDefault()).getLanguage();
  }

  /**
   * Stores the permissions a sign-in response grants, replacing those of an earlier sign-in.
   * "permissions" may be an object of name → boolean ({"editMyPassword": true}) or an array of
   * granted names (["editMyPassword"]).
   */
  public static void addPermissionsFromJson(JSONObject userData) {
    // A new set every call, so a null response, or one without "permissions", clears every stored
    // permission.
    Set<String> permissions = new HashSet<>();
    if (userData != null) {
      JSONObject permissionObject = userData.optJSONObject("permissions");
      JSONArray permissionArray = userData.optJSONArray("permissions");
      // When "permissions" is an object the array form is never read; the object grants only names
      // whose value is true.
      if (permissionObject != null) {
        Iterator<String> keys = permissionObject.keys();
        while (keys.hasNext()) {
          String key = keys.next();
          // optBoolean also takes the strings "true" and "false"; missing, false and other values
          // leave the name out.
          if (permissionObject.optBoolean(key)) {
            permissions.add(key);
          }
        }
      } else if (permissionArray != null) {
        for (String name : stringListFromJSONArray(permissionArray)) {
          // Null and blank names in the array are skipped.
          if (validateString(name)) {
            permissions.add(name);
          }
        }
      }
    }
    SettingsManager.setStringSet(Setting.Permissions, permissions);
  }

  public static boolean checkPermission(String permission) {
    // Names are matched exactly, case included.
    return SettingsManager.getStringSet(Setting.Permissions).contains(permission);
  }

  // App flavour: this module is the community app with no branding.

  public static boolean isAdminApp() {
    return false;
  }

  public static boolean isParentApp() {
    return false;
  }

  public static boolean isBranded() {
    return false;
  }

  /** True when the device's developer options are on. */
  public static boolean isDeveloperMode() {
    // 0 when the setting is absent.
    return android.provider.Settings.Global.getInt(PLApplication.getContext().getContentResolver(),
      android.provider.Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1;
  }

  /** True only for the badge-count requests, which also send the token as a cookie. */
  public static boolean isBadgeCountUpdate() {
    return false;
  }

  // ================================================================================
  // Resource freshness
  // ================================================================================

  /** Suffix of Setting.UpdatedTime for a resource, e.g. "ACCOUNT:12" or "ACCOUNTS_SEARCH:3:[4,5]". */
  private static String updatedTimeKey(Resource resource, Integer id, String variant) {
    // An id of 0 is kept in the key ("ACCOUNT:0"), which differs from no id ("ACCOUNT").
    StringBuilder key = new StringBuilder(resource.name());
    if (id != null) {
      key.append(':').append(id);
    }
    if (variant != null) {
      key.append(':').append(variant);
    }
    return key.toString();
  }

  private static void storeUpdatedTime(String key) {
    synchronized (updatedTimesLock) {
      // The time and its key are written under one lock, so a clear on another thread sees both or
      // neither.
      SettingsManager.setDateTimeV(Setting.UpdatedTime, key, DateTime.now());
      // Every stored key is listed here so clearUpdatedTime and clearUpdatedTimes can find it.
      Set<String> keys = SettingsManager.getStringSet(Setting.UpdatedTimeKeys);
      // The set is written back only when the key is new.
      if (keys.add(key)) {
        SettingsManager.setStringSet(Setting.UpdatedTimeKeys, keys);
      }
    }
  }

  private static boolean isKeyStale(String key) {
    return isStale(SettingsManager.getDateTimeV(Setting.UpdatedTime, key, null));
  }

  private static boolean isStale(DateTime lastUpdated) {
    // Stale once 15 minutes have passed: loaded 14 minutes ago is fresh, 16 minutes ago is stale;
    // never loaded is always stale.
    return lastUpdated == null || lastUpdated.plus(RESOURCE_STALE_MILLIS).isBeforeNow();
  }

  public static void setUpdatedTime(Resource resource) {
    storeUpdatedTime(updatedTimeKey(resource, null, null));
  }

  public static void setUpdatedTime(Resource resource, int id) {
    storeUpdatedTime(updatedTimeKey(resource, id, null));
  }

  public static void setUpdatedTime(Resource resource, int id, String variant) {
    storeUpdatedTime(updatedTimeKey(resource, id, variant));
  }

  /** True when the resource was never loaded or was loaded more than 15 minutes ago. */
  public static boolean isResourceStale(Resource resource) {
    return isKeyStale(updatedTimeKey(resource, null, null));
  }

  public static boolean isResourceStale(Resource resource, int id) {
    return isKeyStale(updatedTimeKey(resource, id, null));
  }

  public static boolean isResourceStale(Resource resource, int id, String variant) {
    return isKeyStale(updatedTimeKey(resource, id, variant));
  }

  /** Staleness of data loaded at lastUpdated (null = never). */
  public static boolean isResourceStale(Resource resource, DateTime lastUpdated) {
    // resource is not used; every resource has the same 15-minute window.
    return isStale(lastUpdated);
  }

  /** Makes the resource stale, for every id and variant. */
  public static void clearUpdatedTime(Resource resource) {
    String plainKey = updatedTimeKey(resource, null, null);
    synchronized (updatedTimesLock) {
      Set<String> keys = SettingsManager.getStringSet(Setting.UpdatedTimeKeys);
      Iterator<String> iterator = keys.iterator();
      while (iterator.hasNext()) {
        String key = iterator.next();
        // Matching the plain key or the key plus ":" keeps neighbours apart: clearing ACCOUNT
        // removes "ACCOUNT" and "ACCOUNT:12" but not "ACCOUNTS" or "ACCOUNT_CLASS:3".
        if (key.equals(plainKey) || key.startsWith(plainKey + ":")) {
          SettingsManager.deleteV(Setting.UpdatedTime, key);
          iterator.remove();
        }
      }
      // The plain key is deleted even when it was not listed.
      SettingsManager.deleteV(Setting.UpdatedTime, plainKey);
      SettingsManager.setStringSet(Setting.UpdatedTimeKeys, keys);
    }
  }

  /** Makes every resource stale. */
  public static void clearUpdatedTimes() {
    synchronized (updatedTimesLock) {
      for (String key : SettingsManager.getStringSet(Setting.UpdatedTimeKeys)) {
        SettingsManager.deleteV(Setting.UpdatedTime, key);
      }
      // The key list goes last, after every listed time was deleted.
      SettingsManager.delete(Setting.UpdatedTimeKeys);
    }
  }

  public static void loadingStarted(Resource resource) {
    loadingResources.add(resource);
    PLLog.debug("Loading", "started " + resource);
  }

  public static void loadingStopped(Resource resource) {
    loadingResources.remove(resource);
    PLLog.debug("Loading", "stopped " + resource);
  }

  // ================================================================================
  // Network
  // ================================================================================

  public static boolean isNetworkOn() {
    ConnectivityManager manager = (ConnectivityManager) PLApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    // No connectivity service counts as offline.
    if (manager == null) {
      return false;
    }
    NetworkInfo info = manager.getActiveNetworkInfo();
    return info != null && info.isConnected();
  }

  /** A host can be tried when it is named and the network is on; requests report their own errors. */
  public static boolean isHostReachable(String host) {
    // Nothing is sent to the host; this only checks for a name and a connection.
    return validateString(host) && isNetworkOn();
  }

  public static void setNetworkImageViewUrl(NetworkImageView view, String url) {
    view.setImageUrl(url, NetworkUtil.getSharedImageLoader());
  }

  // ================================================================================
  // Strings, collections and JSON
  // ================================================================================

  /** Non-null and not blank. */
  public static boolean validateString(String value) {
    // "  " is not valid; " a " is.
    return value != null && value.trim().length() > 0;
  }

  /** Non-null and not empty. */
  public static boolean validateCollection(Collection<?> collection) {
    return collection != null && !collection.isEmpty();
  }

  /** Non-null and not empty. */
  public static boolean validateJsonArray(JSONArray array) {
    return array != null && array.length() > 0;
  }

  public static JSONObject parseJsonObject(String json) {
    return parseJsonObject(json, true);
  }

  /** null for null, blank or malformed text; logErrors logs malformed text. */
  public static JSONObject parseJsonObject(String json, boolean logErrors) {
    if (!validateString(json)) {
      return null;
    }
    try {
      return new JSONObject(json);
    } catch (JSONException e) {
      if (logErrors) {
        PLLog.error("Error parsing JSON object: " + json, e);
      }
      return null;
    }
  }

  public static JSONArray parseJsonArray(String json) {
    return parseJsonArray(json, true);
  }

  /** null for null, blank or malformed text; logErrors logs malformed text. */
  public static JSONArray parseJsonArray(String json, boolean logErrors) {
    if (!validateString(json)) {
      return null;
    }
    try {
      return new JSONArray(json);
    } catch (JSONException e) {
      if (logErrors) {
        PLLog.error("Error parsing JSON array: " + json, e);
      }
      return null;
    }
  }

  @SafeVarargs
  public static <E> ArrayList<E> newArrayList(E... items) {
    ArrayList<E> list = new ArrayList<>();
    // An explicit null array gives an empty list rather than failing.
    if (items != null) {
      Collections.addAll(list, items);
    }
    return list;
  }

  /** A new list with the items; null gives an empty list. */
  public static <E> ArrayList<E> newArrayList(Collection<? extends E> items) {
    return items == null ? new ArrayList<E>() : new ArrayList<E>(items);
  }

  @SafeVarargs
  public static <E> HashSet<E> newHashSet(E... items) {
    HashSet<E> set = new HashSet<>();
    if (items != null) {
      Collections.addAll(set, items);
    }
    return set;
  }

  /** A new set with the items; null gives an empty set. */
  public static <E> HashSet<E> newHashSet(Collection<? extends E> items) {
    return items == null ? new HashSet<E>() : new HashSet<E>(items);
  }

  /** A new list with the items; null gives an empty list. */
  public static <E> LinkedList<E> newLinkedList(Collection<? extends E> items) {
    return items == null ? new LinkedList<E>() : new LinkedList<E>(items);
  }

  /** The function applied to each item, in order. */
  public static <F, T> ArrayList<T> map(List<F> items, Function<? super F, ? extends T> function) {
    // items must not be null; the result has the same size and order.
    ArrayList<T> result = new ArrayList<>(items.size());
    for (F item : items) {
      result.add(function.apply(item));
    }
    return result;
  }

  /** The function applied to each item, in the set's iteration order. */
  public static <F, T> Set<T> map(Set<F> items, Function<? super F, ? extends T> function) {
    // Equal results merge, so the set can be smaller than items.
    Set<T> result = new LinkedHashSet<>();
    for (F item : items) {
      result.add(function.apply(item));
    }
    return result;
  }

  /** The items the predicate accepts, in order. */
  public static <T> List<T> filter(Collection<T> items, Predicate<? super T> predicate) {
    List<T> result = new ArrayList<>();
    for (T item : items) {
      if (predicate.apply(item)) {
        result.add(item);
      }
    }
    return result;
  }

  /** Comma-separated text, e.g. [1, 2, 3] gives "1,2,3". */
  public static String join(Iterable<?> items) {
    return Joiner.on(",").join(items);
  }

  /** The comma-separated parts, trimmed, without empty ones: " a, b,," gives [a, b]; "" gives []. */
  public static List<String> split(String value) {
    List<String> result = new ArrayList<>();
    if (value == null) {
      return result;
    }
    // split drops trailing empty parts and the loop drops the rest, so ",,a" gives [a].
    for (String part : value.split(",")) {
      String trimmed = part.trim();
      if (trimmed.length() > 0) {
        result.add(trimmed);
      }
    }
    return result;
  }

  /** The constant with this ordinal, or null when there is none. */
  public static <E extends Enum<E>> E enumFromOrdinal(int ordinal, Class<E> cls) {
    E[] values = cls.getEnumConstants();
    // Negative or too large ordinals give null, not an exception.
    return (ordinal >= 0 && ordinal < values.length) ? values[ordinal] : null;
  }

  /** The constant whose ordinal the attribute holds (an XML enum value), else defaultValue. */
  public static <E extends Enum<E>> E enumFromTypedArray(Class<E> cls, TypedArray array, int index, E defaultValue) {
    // A missing attribute reads as -1, which gives defaultValue.
    E value = enumFromOrdinal(array.getInt(index, -1), cls);
    return value != null ? value : defaultValue;
  }

  public static <E extends Enum<E>> List<String> enumNames(Collection<E> values) {
    List<String> names = new ArrayList<>();
    for (E value : values) {
      names.add(value.name());
    }
    return names;
  }

  /** The array's numbers; null gives an empty list. */
  public static List<Integer> integerListFromJSONArray(JSONArray array) {
    List<Integer> result = new ArrayList<>();
    if (array != null) {
      for (int i = 0; i < array.length(); i++) {
        // optInt turns non-numbers into 0, converts numeric strings ("5" gives 5) and truncates
        // decimals (2.7 gives 2).
        result.add(array.optInt(i));
      }
    }
    return result;
  }

  /** The array's values as text (JSON null stays null); null gives an empty list. */
  public static List<String> stringListFromJSONArray(JSONArray array) {
    List<String> result = new ArrayList<>();
    if (array != null) {
      for (int i = 0; i < array.length(); i++) {
        // Non-string values become their JSON text, e.g. 5 gives "5" and true gives "true".
        result.add(array.isNull(i) ? null : array.optString(i));
      }
    }
    return result;
  }

  /** One map per object in the array (values as text, JSON null stays null); other elements are skipped. */
  public static List<Map<String, String>> stringMapFromJSONArray(JSONArray array) {
    List<Map<String, String>> result = new ArrayList<>();
    if (array == null) {
      return result;
    }
    for (int i = 0; i < array.length(); i++) {
      JSONObject object = array.optJSONObject(i);
      if (object == null) {
        continue;
      }
      Map<String, String> map = new HashMap<>();
      Iterator<String> keys = object.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        map.put(key, object.isNull(key) ? null : object.optString(key));
      }
      result.add(map);
    }
    return result;
  }

  /**
   * Returns the map typed as Map&lt;K,V&gt; after checking entries as check says (FIRST: the first
   * entry's key and value); a mismatch throws ClassCastException. null gives null.
   */
  @SuppressWarnings("unchecked")
  public static <K, V> Map<K, V> typeSafeCast(Map<?, ?> map, Class<K> keyClass, Class<V> valueClass, TypeCheck check) {
    if (map == null) {
      return null;
    }
    // Only the first entry is checked; a wrong later entry fails only where it is read as K or V.
    // An empty map passes.
    if (check == TypeCheck.FIRST && !map.isEmpty()) {
      Map.Entry<?, ?> first = map.entrySet().iterator().next();
      checkType(first.getKey(), keyClass);
      checkType(first.getValue(), valueClass);
    }
    return (Map<K, V>) map;
  }

  private static void checkType(Object value, Class<?> expected) {
    // null keys and values pass any check.
    if (value != null && !expected.isInstance(value)) {
      throw new ClassCastException(value.getClass().getName() + " is not a " + expected.getName());
    }
  }

  /** Lower-case hex MD5 of the UTF-8 text (null counts as ""). */
  public static String md5(String input) {
    try {
      MessageDigest digest = MessageDigest.getInstance("MD5");
      byte[] hash = digest.digest((input == null ? "" : input).getBytes(StandardCharsets.UTF_8));
      StringBuilder hex = new StringBuilder(hash.length * 2);
      for (byte b : hash) {
        // & 0xff turns each byte into 0 to 255, so it prints as exactly two digits, e.g. -1 gives
        // "ff".
        hex.append(String.format(Locale.US, "%02x", b & 0xff));
      }
      return hex.toString();
    } catch (NoSuchAlgorithmException e) {
      // Every Java platform must provide MD5, so this is not expected to be reached.
      throw new IllegalStateException(e);
    }
  }

  // ================================================================================
  // Threads and tasks
  // ================================================================================

  /** Runs the runnable on a background thread. */
  public static void execute(Runnable runnable) {
    // The pool is unbounded: each runnable that finds no idle thread gets a new one.
    backgroundExecutor.execute(runnable);
  }

  public static boolean onMainThread() {
    // Off a looper thread myLooper is null, which also gives false.
    return Looper.myLooper() == Looper.getMainLooper();
  }

  /** Runs the runnable now when called on the main thread, otherwise posts it there. */
  public static void executeOnMainThread(Runnable runnable) {
    if (onMainThread()) {
      // On the main thread the runnable finishes before this method returns; elsewhere it runs
      // later.
      runnable.run();
    } else {
      getMainHandler().post(runnable);
    }
  }

  private static Handler getMainHandler() {
    if (mainHandler == null) {
      mainHandler = new Handler(Looper.getMainLooper());
    }
    return mainHandler;
  }

  /** Runs the task on the shared thread pool, beside other pooled tasks; returns the task. */
  @SafeVarargs
  public static <P, G, R> AsyncTask<P, G, R> executePooledAsyncTask(AsyncTask<P, G, R> task, P... params) {
    // Pooled tasks run in parallel, whereas execute() queues behind other tasks; like execute(),
    // this must be called on the main thread and only once per task.
    return task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
  }

  /** Runs the task on the serial executor, after the serial tasks queued before it; returns the task. */
  @SafeVarargs
  public static <P, G, R> AsyncTask<P, G, R> executeSerialAsyncTask(AsyncTask<P, G, R> task, P... params) {
    return task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, params);
  }

  /** True for a task that is pending or running and not cancelled; false for null. */
  public static boolean asyncTaskIsRunning(AsyncTask<?, ?, ?> task) {
    // A cancelled task that is still running counts as not running.
    return task != null && task.getStatus() != AsyncTask.Status.FINISHED && !task.isCancelled();
  }

  public static void startTiming(String key) {
    // elapsedRealtime is not changed by wall-clock adjustments, so the logged times stay right.
    timings.put(key, SystemClock.elapsedRealtime());
  }

  /** Logs the time since startTiming(key). */
  public static void stopTiming(String key) {
    // Removed so each start is logged once; a second stop only warns.
    Long started = timings.remove(key);
    if (started == null) {
      PLLog.warn("Timing", "stopTiming without startTiming: " + key);
    } else {
      PLLog.debug("Timing", String.format(Locale.US, "%s: %d ms", key, SystemClock.elapsedRealtime() - started));
    }
  }

  // ================================================================================
  // Broadcasts (in-app, through LocalBroadcastManager)
  // ================================================================================

  public static void registerReceiver(BroadcastReceiver receiver, String action) {
    // Delivered only inside this app; sendBroadcast queues the intent and receivers get it later
    // on the main thread.
    LocalBroadcastManager.getInstance(PLApplication.getContext()).registerReceiver(receiver, new IntentFilter(action));
  }

  public static void unregisterReceiver(BroadcastReceiver receiver) {
    if (receiver != null) {
      // null is ignored, so a receiver that was never created can be passed.
      LocalBroadcastManager.getInstance(PLApplication.getContext()).unregisterReceiver(receiver);
    }
  }

  public static void sendBroadcast(Intent intent) {
    LocalBroadcastManager.getInstance(PLApplication.getContext()).sendBroadcast(intent);
  }

  public static void sendBroadcast(String action) {
    sendBroadcast(new Intent(action));
  }

  // ================================================================================
  // Analytics (through PLApplication's tracker; GA hit parameters)
  // ================================================================================

  private static void analyticsSend(Map<String, String> hit) {
    // Analytics must never break the app, so any failure is only logged
    try {
      Tracker tracker = PLApplication.getTracker();
      if (tracker != null) {
        // hit is changed in place; each caller builds a new map per hit.
        if (validateString(analyticsVirtualHost)) {
          hit.put("&cd1", analyticsVirtualHost);
        }
        tracker.send(hit);
      }
    } catch (RuntimeException e) {
      Log.w("Analytics", "Could not send hit", e);
    }
  }

  /** Category for an activity's events: its analytics view title, else its class name. */
  private static String analyticsCategory(Context context) {
    if (context instanceof PLActivity) {
      String title = ((PLActivity) context).getAnalyticsViewTitle();
      if (validateString(title)) {
        return title;
      }
    }
    // A null context gives the category "App".
    return context != null ? context.getClass().getSimpleName() : "App";
  }

  public static void analyticsSendView(String screen) {
    try {
      Tracker tracker = PLApplication.getTracker();
      if (tracker != null) {
        // The tracker keeps the screen name for the hits sent after this one too.
        tracker.setScreenName(screen);
      }
    } catch (RuntimeException e) {
      Log.w("Analytics", "Could not set screen", e);
    }
    Map<String, String> hit = new HashMap<>();
    hit.put("&t", "screenview");
    hit.put("&cd", screen);
    analyticsSend(hit);
  }

  /** Sends later hits with the district's virtual host as custom dimension 1. */
  public static void analyticsSetVirtualHost() {
    // Read once here; a later setVirtualHost is not sent until this is called again.
    analyticsVirtualHost = getVirtualHost();
  }

  public static void analyticsTrackEvent(String category, String action) {
    Map<String, String> hit = new HashMap<>();
    hit.put("&t", "event");
    hit.put("&ec", category);
    hit.put("&ea", action);
    analyticsSend(hit);
  }

  public static void analyticsTrackEvent(Context context, String action) {
    analyticsTrackEvent(analyticsCategory(context), action);
  }

  public static void analyticsTrackEvent(Context context, String action, String label) {
    Map<String, String> hit = new HashMap<>();
    hit.put("&t", "event");
    hit.put("&ec", analyticsCategory(context));
    hit.put("&ea", action);
    if (label != null) {
      hit.put("&el", label);
    }
    analyticsSend(hit);
  }

  public static void analyticsSendTiming(String category, long millis, String name, String label) {
    Map<String, String> hit = new HashMap<>();
    hit.put("&t", "timing");
    hit.put("&utc", category);
    // Milliseconds go as text, since the hit map holds only strings.
    hit.put("&utt", Long.toString(millis));
    hit.put("&utv", name);
    if (label != null) {
      hit.put("&utl", label);
    }
    analyticsSend(hit);
  }

  // ================================================================================
  // App version
  // ================================================================================

  private static PackageInfo getPackageInfo() {
    Context context = PLApplication.getContext();
    try {
      return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException e) {
      // null when the package cannot be found; the getters below then give 0 and "".
      return null;
    }
  }

  /** The app's versionCode (0 when unknown). */
  @SuppressWarnings("deprecation")
  public static int getBuildNumber() {
    PackageInfo info = getPackageInfo();
    return info != null ? info.versionCode : 0;
  }

  /** The app's versionName ("" when unknown). */
  public static String getVersionName() {
    PackageInfo info = getPackageInfo();
    return (info != null && info.versionName != null) ? info.versionName : "";
  }

  /** e.g. "Version 2.4.1 (2041)". */
  public static String getFormattedVersionString() {
    return String.format(Locale.US, "Version %s (%d)", getVersionName(), getBuildNumber());
  }

  // ================================================================================
  // Files and images
  // ================================================================================

  /** The app's cache directory (created when missing). */
  public static File getCache() {
    File dir = Files.getCacheDirectory();
    if (!dir.exists()) {
      dir.mkdirs();
    }
    return dir;
  }

  /**
   * Where the file downloaded from url is kept: the cache directory, named by the MD5 of url plus
   * the extension of url's last path segment, e.g. ".../a/b.pdf?x=1" gives "&lt;md5&gt;.pdf". The
   * file may not exist yet.
   */
  public static File getCachedFile(String url) {
    String key = url == null ? "" : url;
    // Same url, same file: a later download overwrites the earlier one.
    return new File(getCache(), md5(key) + extensionOf(key));
  }

  /** ".ext" of the last path segment (query and fragment ignored), or "" when it has none. */
  private static String extensionOf(String url) {
    String path = url;
    // The query is cut before the fragment, e.g. "a/b.json?x=1#y" leaves "a/b.json".
    int cut = path.indexOf('?');
    if (cut >= 0) {
      path = path.substring(0, cut);
    }
    cut = path.indexOf('#');
    if (cut >= 0) {
      path = path.substring(0, cut);
    }
    String name = path.substring(path.lastIndexOf('/') + 1);
    int dot = name.lastIndexOf('.');
    if (dot < 0) {
      return "";
    }
    String extension = name.substring(dot + 1);
    // Only 1 to 5 letters or digits: "b.pdf" gives ".pdf", while "b.backup" and "b.tar-gz" give
    // "".
    if (extension.length() == 0 || extension.length() > 5 || !extension.matches("[A-Za-z0-9]+")) {
      return "";
    }
    return "." + extension;
  }

  /** Copies the bytes of src to dst; false when that fails. */
  public static boolean copyFile(File src, File dst) {
    InputStream in = null;
    try {
      in = new FileInputStream(src);
      // An existing dst is overwritten.
      writeStream(in, dst);
      return true;
    } catch (IOException e) {
      PLLog.error("Error copying " + src + " to " + dst, e);
      return false;
    } finally {
      closeQuietly(in);
    }
  }

  private static void writeStream(InputStream in, File dst) throws IOException {
    // FileOutputStream truncates an existing file before writing.
    OutputStream out = new FileOutputStream(dst);
    try {
      byte[] buffer = new byte[8192];
      int read;
      while ((read = in.read(buffer)) != -1) {
        out.write(buffer, 0, read);
      }
    } finally {
      // A failure to close is reported as the copy's IOException.
      out.close();
    }
  }

  private static void closeQuietly(InputStream in) {
    if (in != null) {
      try {
        in.close();
      } catch (IOException ignored) {
        // nothing left to do
      }
    }
  }

  /**
   * Copies a picked or captured image (file or content Uri) to getCachedFile(fileName), where the
   * image loaders look for it; null when it cannot be read.
   */
  public static File getFileFromAddImageIntent(Activity activity, Uri uri, String fileName) {
    if (activity == null || uri == null) {
      return null;
    }
    InputStream in = null;
    try {
      // file Uris are opened directly; other schemes go through the content resolver, which may
      // throw FileNotFoundException (an IOException) or SecurityException.
      if ("file".equals(uri.getScheme())) {
        in = new FileInputStream(uri.getPath());
      } else {
        in = activity.getContentResolver().openInputStream(uri);
      }
      // openInputStream can return null, e.g. when the provider has crashed.
      if (in == null) {
        return null;
      }
      // fileName is named like a URL, so the same fileName reuses and overwrites one file.
      File file = getCachedFile(fileName);
      writeStream(in, file);
      return file;
    } catch (IOException | SecurityException e) {
      PLLog.error("Error reading image " + uri, e);
      return null;
    } finally {
      closeQuietly(in);
    }
  }

  public static Bitmap decodeFile(File file, int reqSize) {
    return decodeFile(file, reqSize, reqSize);
  }

  /**
   * Decodes the image, shrunk by a power of two while it stays at least reqWidth x reqHeight (a
   * size of 0 or less does not limit); null when the file is missing or not an image.
   */
  public static Bitmap decodeFile(File file, int reqWidth, int reqHeight) {
    if (file == null || !file.exists()) {
      return null;
    }
    String path = file.getAbsolutePath();
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    // Reads only the size; for a non-image outWidth stays at or below 0, so no shrinking is tried
    // and the final decode returns null.
    BitmapFactory.decodeFile(path, bounds);

    int sampleSize = 1;
    // e.g. 4000x3000 asked at 1000x1000: halving gives 2000x1500 (fits), quartering gives 1000x750
    // (height too small), so sampleSize is 2 and 2000x1500 is decoded.
    if ((reqWidth > 0 || reqHeight > 0) && bounds.outWidth > 0 && bounds.outHeight > 0) {
      while (true) {
        int next = sampleSize * 2;
        boolean widthFits = reqWidth <= 0 || bounds.outWidth / next >= reqWidth;
        boolean heightFits = reqHeight <= 0 || bounds.outHeight / next >= reqHeight;
        if (!widthFits || !heightFits) {
          break;
        }
        sampleSize = next;
      }
    }

    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inSampleSize = sampleSize;
    return BitmapFactory.decodeFile(path, options);
  }

  // ================================================================================
  // Views and dialogs
  // ================================================================================

  public static AlertDialog.Builder getAlertDialogBuilder(Context context) {
    return new AlertDialog.Builder(context);
  }

  /** An indeterminate progress dialog with the message, not yet shown. */
  public static ProgressDialog getProgressDialog(Context context, String message, boolean cancelable) {
    ProgressDialog dialog = new ProgressDialog(context);
    dialog.setIndeterminate(true);
    dialog.setMessage(message);
    dialog.setCancelable(cancelable);
    // Touches outside never dismiss it; back still can when cancelable.
    dialog.setCanceledOnTouchOutside(false);
    return dialog;
  }

  @SuppressWarnings("deprecation")
  public static int getColor(int colorRes) {
    Context context = PLApplication.getContext();
    // From API 23 the context's theme-aware getColor is used; earlier versions use the deprecated
    // Resources call.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return context.getColor(colorRes);
    }
    return context.getResources().getColor(colorRes);
  }

  public static int dipsToPixels(Context context, float dips) {
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    // Rounded to whole pixels, e.g. 48 dp is 72 px at density 1.5 and 96 px at density 2.
    return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, metrics));
  }

  /** Screen size in pixels. */
  public static Point getScreenSize() {
    DisplayMetrics metrics = PLApplication.getContext().getResources().getDisplayMetrics();
    return new Point(metrics.widthPixels, metrics.heightPixels);
  }

  @SuppressWarnings("deprecation")
  public static void setTextAppearance(TextView view, int styleRes) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      view.setTextAppearance(styleRes);
    } else {
      view.setTextAppearance(view.getContext(), styleRes);
    }
  }

  /**
   * Colours the view's background (a shape keeps its shape) with a colour such as "#FF8800" or
   * "FF8800"; text that is no colour changes nothing.
   */
  public static void setTextViewBackgroundDrawableColor(TextView view, String color) {
    if (view == null || !validateString(color)) {
      return;
    }
    int parsed;
    try {
      // parseColor takes "#RRGGBB", "#AARRGGBB" and a few colour names; text without "#" such as
      // "FF8800" fails and is retried with "#".
      parsed = Color.parseColor(color.trim());
    } catch (IllegalArgumentException e) {
      try {
        parsed = Color.parseColor("#" + color.trim());
      } catch (IllegalArgumentException e2) {
        return;
      }
    }

    Drawable background = view.getBackground();
    if (background == null) {
      // A view without a background gets a plain colour.
      view.setBackgroundColor(parsed);
      return;
    }
    // mutate keeps the change off other views that share the same drawable resource.
    background = background.mutate();
    if (background instanceof GradientDrawable) {
      ((GradientDrawable) background).setColor(parsed);
    } else if (background instanceof ShapeDrawable) {
      ((ShapeDrawable) background).getPaint().setColor(parsed);
    } else if (background instanceof ColorDrawable) {
      ((ColorDrawable) background).setColor(parsed);
    } else {
      // Other drawables are tinted with SRC_IN, which keeps their shape and alpha but replaces
      // their colour.
      background.setColorFilter(parsed, PorterDuff.Mode.SRC_IN);
    }
    view.setBackground(background);
  }

  /** The drawable a theme attribute (e.g. android.R.attr.actionBarItemBackground) points to. */
  public static Drawable getContextDrawableFromAttr(Context context, int attr) {
    TypedArray array = context.obtainStyledAttributes(new int[]{attr});
    try {
      return array.getDrawable(0);
    } finally {
      // Recycled once the drawable is read; the returned drawable stays usable.
      array.recycle();
    }
  }

  /** Two lines: line1 in black at text_size_medium, line2 in Gray at text_size_detail. */
  public static CharSequence apply2LineStyle(String line1, String line2) {
    return apply2LineStyle(line1, line2, android.R.color.black, R.color.Gray);
  }

  public static CharSequence apply2LineStyle(String line1, String line2, int line1ColorRes, int line2ColorRes) {
    return apply2LineStyle(line1, line2, line1ColorRes, line2ColorRes, R.dimen.text_size_medium, R.dimen.text_size_detail);
  }

  /**
   * line1, a line break and line2, each with its colour and text size (resource ids); a null or
   * empty line2 leaves only line1.
   */
  public static CharSequence apply2LineStyle(String line1, String line2, int line1ColorRes, int line2ColorRes,
                                             int line1SizeRes, int line2SizeRes) {
    String first = line1 == null ? "" : line1;
    // A blank but non-empty line2 such as " " still adds a second line.
    boolean hasSecond = line2 != null && line2.length() > 0;
    SpannableString text = new SpannableString(hasSecond ? first + "\n" + line2 : first);
    Resources resources = PLApplication.getContext().getResources();

    text.setSpan(new ForegroundColorSpan(getColor(line1ColorRes)), 0, first.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    text.setSpan(new AbsoluteSizeSpan(resources.getDimensionPixelSize(line1SizeRes)), 0, first.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    if (hasSecond) {
      // Skips the "\n": for "Ab" and "Cd" the text is "Ab\nCd", line1 spans 0 to 2 and line2 spans
      // 3 to 5.
      int start = first.length() + 1;
      text.setSpan(new ForegroundColorSpan(getColor(line2ColorRes)), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      text.setSpan(new AbsoluteSizeSpan(resources.getDimensionPixelSize(line2SizeRes)), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    return text;
  }

  /** Hides the keyboard when it is showing for the field, otherwise shows it. */
  public static void toggleSoftKeyboard(EditText editText) {
    if (editText == null) {
      return;
    }
    InputMethodManager manager = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    // hideSoftInputFromWindow returns true only when it hid the keyboard; false means it was not
    // showing, so it is shown.
    if (manager != null && !manager.hideSoftInputFromWindow(editText.getWindowToken(), 0)) {
      manager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }
  }

  /** Shows the keyboard when the field has focus, hides it when not. */
  public static void updateKeyboardVisibility(EditText editText) {
    if (editText == null) {
      return;
    }
    InputMethodManager manager = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    if (manager == null) {
      return;
    }
    if (editText.hasFocus()) {
      manager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    } else {
      manager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }
  }

  /** Moves the map's camera so every marker is in view (a single marker is centred at street zoom). */
  public static void zoomMapToFitMarkers(final SupportMapFragment mapFragment, final List<Marker> markers) {
    if (mapFragment == null || !validateCollection(markers)) {
      return;
    }
    mapFragment.getMapAsync(new OnMapReadyCallback() {
      @Override
      public void onMapReady(GoogleMap map) {
        if (markers.size() == 1) {
          // One marker has no area to fit, so it is centred at zoom 14.
          map.moveCamera(CameraUpdateFactory.newLatLngZoom(markers.get(0).getPosition(), 14));
          return;
        }
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        for (Marker marker : markers) {
          bounds.include(marker.getPosition());
        }
        // The fragment may no longer have a context when the map is ready; the app's context then
        // gives the padding.
        Context context = mapFragment.getContext() != null ? mapFragment.getContext() : PLApplication.getContext();
        // 48 dp of padding keeps markers off the edges.
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), dipsToPixels(context, 48)));
      }
    });
  }

  // ================================================================================
  // Intents
  // ================================================================================

  private static void startExternal(Activity activity, Intent intent) {
    try {
      // With no app to handle the intent the error is only logged.
      activity.startActivity(intent);
    } catch (ActivityNotFoundException e) {
      PLLog.error("No activity for " + intent, e);
    }
  }

  /** Opens the dialer with the number. */
  public static void callPhone(String phoneNumber, Activity activity) {
    if (validateString(phoneNumber)) {
      // The number is trimmed and encoded, e.g. "555 1234" becomes "tel:555%201234".
      startExternal(activity, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(phoneNumber.trim()))));
    }
  }

  /** Opens a new e-mail to the address. */
  public static void sendEmail(String address, Activity activity) {
    if (validateString(address)) {
      startExternal(activity, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address.trim())));
    }
  }

  /** Opens the page in CustomLink (extra "url"); a URL without a scheme gets "http://". */
  public static void visitWebsite(String url, Activity activity) {
    if (!validateString(url)) {
      return;
    }
    String address = url.trim();
    if (!address.matches("(?i)^[a-z][a-z0-9+.-]*://.*")) {
      address = "http://" + address;
    }
    Intent intent = new Intent(activity, CustomLink.class);
    intent.putExtra("url", address);
    activity.startActivity(intent);
  }

  /** Shows the address (or "lat,lng") in a maps app, with the label when there is one. */
  public static void viewAddress(String address, String label, Activity activity) {
    if (!validateString(address)) {
      return;
    }
    String query = address.trim();
    if (validateString(label)) {
      query += " (" + label.trim() + ")";
    }
    // e.g. "1 Main St" with label "Office" searches "1 Main St (Office)"; geo:0,0 with q asks the
    // maps app to search.
    startExternal(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(query))));
  }

  /** Shows the image at url full screen. */
  public static void viewImage(Activity activity, String url) {
    if (!validateString(url)) {
      return;
    }
    Intent intent = new Intent(activity, FullScreenImage.class);
    intent.putExtra(FullScreenImage.URL_KEY, url);
    activity.startActivity(intent);
  }

  /**
   * Shows the image file full screen; it is handed over as a bitmap, shrunk to stay well inside
   * the size an intent can carry. A missing or unreadable file does nothing.
   */
  public static void viewImage(Activity activity, File file) {
    if (file == null || !file.exists()) {
      return;
    }
    Point screen = getScreenSize();
    // Decoded no smaller than the screen, then shrunk below if still too big.
    Bitmap bitmap = decodeFile(file, screen.x, screen.y);
    if (bitmap == null) {
      return;
    }
    // Intent extras cross the binder, whose transaction buffer is about 1 MB; this keeps the
    // bitmap to 512 KB.
    final int maxBytes = 512 * 1024;
    int bytes = bitmap.getRowBytes() * bitmap.getHeight();
    if (bytes > maxBytes) {
      // Bytes grow with area, so each side shrinks by the square root: a 1080x1920 ARGB_8888
      // bitmap (8,294,400 bytes) scales by about 0.251 to 271x482, about 522,000 bytes.
      double scale = Math.sqrt((double) maxBytes / bytes);
      bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
          Math.max(1, (int) (bitmap.getHeight() * scale)), true);
    }
    Intent intent = new Intent(activity, FullScreenImage.class);
    intent.putExtra(FullScreenImage.BITMAP_KEY, bitmap);
    activity.startActivity(intent);
  }

  // ================================================================================
  // Feeds and advertisements
  // ================================================================================

  /** New NATIVE calendars of the user's own organizations (Setting.MyOrgs) are selected. */
  public static boolean newFeedShouldBeSelected(int orgID) {
    // Only the organization ids stored in MyOrgs count; an empty set selects nothing.
    return SettingsManager.getIntegerSet(Setting.MyOrgs).contains(orgID);
  }

  /** Adds the calendar to the selected ones of its category (Setting.SelectedCalendars). */
  public static void selectCalendar(Cal calendar) {
    String suffix = calendar.getSettingSuffix();
    Set<Integer> selected = SettingsManager.getIntegerSetV(Setting.SelectedCalendars, suffix);
    // Stored only when the calendar was not yet selected.
    if (selected.add(calendar.getId())) {
      SettingsManager.setIntegerSetV(Setting.SelectedCalendars, suffix, selected);
    }
  }

  /**
   * A random position in [min, max] for the next advertisement. Except for ALL, an ad never takes
   * the first position (0), so it follows at least one item.
   */
  public static int generateAdvertisementIndex(int min, int max, Advertisement.Location location) {
    int low = min;
    // e.g. min 0, max 5 gives a position from 1 to 5; with max 0 there is no room and 0 stays.
    if (location != Advertisement.Location.ALL && low < 1 && max >= 1) {
      low = 1;
    }
    // A range of one, or max below min, gives low: min 3, max 2 gives 3.
    if (max <= low) {
      return low;
    }
    synchronized (random) {
      // The bound includes max itself: low 1, max 5 draws nextInt(5), 0 to 4, giving 1 to 5.
      return low + random.nextInt(max - low + 1);
    }
  }

} // end of PLUtil
