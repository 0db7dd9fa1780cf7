/*
 * Static entry points that turn app-level calls into HTTP requests against the backend. Most
 * methods pick a PLUtil.Resource, add parameters and URL substitutions through a request builder
 * and call buildAndAdd, returning the request while the result arrives later on the given
 * VolleyListener. A few paths skip the builders: MakeStaticRequest and downloadUrlToFile run a
 * blocking Apache HttpClient GET carrying the auth token header, the shortCircuit helpers answer a
 * listener at once with no network, and Deprecated() blocks on a VolleyFuture. Shared static state
 * includes adsWithImpressions, which suppresses repeat impression tracking until
 * clearAdImpressions, and testDomains, which buildRequestURL checks against the current virtual
 * host.
 */
package net.dorrilin.common;

import android.location.Location;
import android.os.Build;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.model.Advertisement;
import net.dorrilin.common.model.DeliveryAddress;
import net.dorrilin.common.model.Directory;
import net.dorrilin.common.util.ApiDownloadRequest;
import net.dorrilin.common.util.ApiJsonArrayRequest;
import net.dorrilin.common.util.ApiJsonObjectRequest;
import net.dorrilin.common.util.ApiStringRequest;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.util.VolleyListener;
import net.dorrilin.common.util.network.JsonArrayRequestBuilder;
import net.dorrilin.common.util.network.JsonObjectRequestBuilder;
import net.dorrilin.common.util.network.StringRequestBuilder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class Api {

  public static final String HTTP_UNAUTHORIZED = "HTTP_UNAUTHORIZED";
  public static final String HTTP_NO_CONTENT = "HTTP_NO_CONTENT";

  /**
   * Hosts compared with PLUtil.getVirtualHost() in buildRequestURL; a match switches the scheme
   * from https to http for every URL built afterwards while that host is active.
   */
  public static Set<String> testDomains = PLUtil.newHashSet("test-a.dev.example", "test-b.dev.example",
                                                            "test-c.dev.example", "test-d.dev.example",
                                                            "test-e.dev.example", "test-f.dev.example");

  /**
   * Ad ids whose impression has already been queued since the last clearAdImpressions call; shared
   * by all callers for the life of the process and read and written without synchronization.
   */
  private static Set<Integer> adsWithImpressions = new HashSet<Integer>();

  /**
   * The extra delivery-address info is requested only for the signed-in user's own account: with
   * my id 42, AccountGet(42, ...) adds the flag and AccountGet(7, ...) does not.
   */
  public static ApiJsonObjectRequest AccountGet(int accountID, VolleyListener<JSONObject> listener) {
    JsonObjectRequestBuilder request = JsonObjectRequestBuilder.with(PLUtil.Resource.ACCOUNT, listener);
    request.withSubstitutions(accountID);
    if (accountID == PLUtil.getMyAccountID()) {
      request.addParam("includeDeliveryAddressExtraInfo", true);
    }
    return request.buildAndAdd();
  }

  /**
   * Sends ofDifferentOrgThan as the organizationID query parameter; the overload below sends the
   * same request plus roleIDs.
   */
  public static ApiJsonArrayRequest AccountsGet(Integer ofDifferentOrgThan, VolleyListener<JSONArray> listener) {
    return JsonArrayRequestBuilder.with(PLUtil.Resource.ACCOUNTS, listener)
                  .addParam("organizationID", ofDifferentOrgThan)
                  .buildAndAdd();
  }

  public static ApiJsonArrayRequest AccountsGet(Integer ofDifferentOrgThan, String roleIDs, VolleyListener<JSONArray> listener) {
    return JsonArrayRequestBuilder.with(PLUtil.Resource.ACCOUNTS, listener)
                  .addParam("organizationID", ofDifferentOrgThan)
                  .addParam("roleIDs", roleIDs)
                  .buildAndAdd();
  }

  /**
   * The endpoint takes orgIDs as a JSON array, so the single org id is wrapped in a one-element
   * array. Because both AccountsSearch overloads take a reference type first, a literal null first
   * argument does not compile without a cast.
   */
  public static ApiJsonObjectRequest AccountsSearch(Integer withinInstanceOfOrgID, String roleIDs, VolleyListener<JSONObject> listener) {
    JSONArray orgIDsArray = new JSONArray();
    orgIDsArray.put(withinInstanceOfOrgID);

    return JsonObjectRequestBuilder.with(PLUtil.Resource.ACCOUNTS_SEARCH, listener)
                  .addParam("orgIDs", orgIDsArray)
                  .addParam("roleIDs", roleIDs)
                  .addParam("forDirectory", true)
                  .buildAndAdd();
  }

  /**
   * Searches by free text q instead of org ids; the one role group is likewise wrapped in a
   * one-element roleTypes array.
   */
  public static ApiJsonObjectRequest AccountsSearch(String localOrgGroupID, String roleGroup, VolleyListener<JSONObject> listener) {
    JSONArray roleTypesArray = new JSONArray();
    roleTypesArray.put(roleGroup);

    return JsonObjectRequestBuilder.with(PLUtil.Resource.ACCOUNTS_SEARCH, listener)
                  .addParam("q", localOrgGroupID)
                  .addParam("roleTypes", roleTypesArray)
                  .addParam("orgGroups", true)
                  .buildAndAdd();
  }

  /**
   * Same as {@link Api#AdvertisementTrackEvent(Advertisement.Event, int, boolean)} using false
   *
   * @param adId ID of the advertisement to track
   * @param event Event to track on the advertisement
   */
  public static void AdvertisementTrackEvent(Advertisement.Event event, int adId) {
    AdvertisementTrackEvent(event, adId, false);
  }

  /**
   * Send a request to the API to track an event on an advertisement (such as impression or tap)
   * Impressions will only be counted once until {@link #clearAdImpressions()} is called - subsequent calls
   * using impressions will be no-ops <b>unless</b> the countMultiple flag is set to true (which will bypass that check).
   *
   * @param adId ID of advertisement to track
   * @param event Event to track (see {@link net.dorrilin.common.model.Advertisement.Event})
   * @param countMultiple If true, forces impressions to be counted every time.
   */
  public static void AdvertisementTrackEvent(final Advertisement.Event event, final int adId, final boolean countMultiple) {
    // Uses the no-op string listener, so the server's reply is ignored and callers get no result
    // or error.
    StringRequestBuilder request = StringRequestBuilder.with(PLUtil.Resource.ADVERTISEMENT_UPDATE, VolleyListener.stringNoop);
    request.withSubstitutions(adId);
    // Each event adds exactly one track_* flag to the same update request; only IMPRESSION is
    // checked against the de-duplication set.
    switch (event) {
      case IMPRESSION:
        request.addParam("track_impression", true);
        // For example, after an impression for ad 7 has been queued once, a second call with
        // countMultiple false returns here before buildAndAdd and sends nothing; with
        // countMultiple true it is sent again. The id is recorded as soon as the request is
        // queued, whether or not it later succeeds.
        if (!countMultiple && adsWithImpressions.contains(adId)) {
          PLLog.debug("Ad " + adId + " impression already tracked.");
          return;
        }
        adsWithImpressions.add(adId);
        break;

      case TAP:
        request.addParam("track_tap", true);
        break;

      case CONVERSION:
        request.addParam("track_conversion", true);
        break;
    }
    request.buildAndAdd();
  }

  public static ApiJsonObjectRequest AdvertisementsGet(final VolleyListener<JSONObject> listener) {
    JsonObjectRequestBuilder request = JsonObjectRequestBuilder.with(PLUtil.Resource.ADVERTISEMENTS, listener);
    request.addParam("all", true);
    // Registered on the listener as a pre-response hook, so the ad frequencies object from the
    // reply is stored in settings where getAdvertisementFrequencyForLocation reads it. When the
    // reply has no "frequencies" object, optJSONObject yields null and null is what gets stored.
    listener.setPreResponseExtra(new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject response) {
        SettingsManager.setJsonObject(Setting.AdvertisementFrequencies, response.optJSONObject("frequencies"));
      }
    });
    return request.buildAndAdd();
  }

  public static ApiJsonArrayRequest AlertTriggersGet(VolleyListener<JSONArray> listener) {
    JsonArrayRequestBuilder request = JsonArrayRequestBuilder.with(PLUtil.Resource.ALERT_TRIGGERS, listener);
    if (PLUtil.isAdminApp()) {
      request.addParam("admin", true);
    }
    // The build number is always sent; the admin flag only when running as the admin app.
    request.addParam("build", PLUtil.getBuildNumber());

    return request.buildAndAdd();
  }

  /**
   * Returns false without sending anything when no GCM token is stored. True means only that the
   * request was queued; its outcome goes to the no-op listener and is never reported.
   */
  public static boolean AlertTriggersPut(String alertType, boolean mobileEnabled, String threshold, List<Integer> notallowedOrgIDs) {
    String token = SettingsManager.getString(Setting.GcmToken, null);
    if (token == null) {
      return false;
    }
    StringRequestBuilder request = StringRequestBuilder.with(PLUtil.Resource.ALERT_TRIGGERS_PUT, VolleyListener.stringNoop);
    // mobileEnabled is encoded as 1 or 0, not as a boolean.
    request.addParam("alertType", alertType)
                  .addParam("mobile", mobileEnabled ? 1 : 0)
                  .addParam("deviceType", "Android");
    if (threshold != null) {
      request.addParam("threshold", threshold);
    }
    if (PLUtil.validateString(token)) {
      request.addParam("token", token);
    }
    if (PLUtil.isAdminApp()) {
      request.addParam("adminApp", true);
    }
    // The org id list is sent as a JSON array only when it passes PLUtil.validateCollection;
    // otherwise the parameter is left out.
    if (PLUtil.validateCollection(notallowedOrgIDs)) {
      request.addParam("orgIDs", new JSONArray(notallowedOrgIDs));
    }

    request.buildAndAdd();
    return true;
  }

  public static ApiJsonObjectRequest BusinessGet(int businessID, VolleyListener<JSONObject> listener) {
    return JsonObjectRequestBuilder.with(PLUtil.Resource.BUSINESS, listener)
                  .addParam("display", true)
                  .withSubstitutions(businessID)
                  .buildAndAdd();
  }

  public static ApiJsonArrayRequest CalendarsGetAllNative(VolleyListener<JSONArray> listener) {
    return JsonArrayRequestBuilder.with(PLUtil.Resource.CALENDARS, listener).buildAndAdd();
  }

  public static ApiJsonObjectRequest ChangePassword(String oldPass, String newPass,
                                                    VolleyListener<JSONObject> listener) {
    // With a null newPass no request is made and null is returned, so callers must handle a null
    // request. The current account id is used both as the URL substitution and as the id body
    // parameter.
    if (newPass != null) {
      return JsonObjectRequestBuilder.with(PLUtil.Resource.ACCOUNT_UPDATE, listener)
                  .withSubstitutions(PLUtil.getMyAccountID())
                  .addParam("id", PLUtil.getMyAccountID())
                  .addParam("currentPassword", oldPass)
                  .addParam("password", newPass)
                  .buildAndAdd();
    }
    return null;
  }

  /**
   * Blocking variant: passes a VolleyFuture as the listener to the async overload and waits on
   * get(), so it holds the calling thread until the request finishes. The result is true when the
   * response body contains the substring "true"; interruption or a failed request gives false.
   */
  public static boolean Deprecated() {
    VolleyFuture<String> future = new VolleyFuture<>();
    Deprecated(future);
    try {
      String deprecatedResponse = future.get();
      return deprecatedResponse.contains("true");
    } catch (InterruptedException | ExecutionException err) {
      return false;
    }
  }

  /**
   * Identifies the client by device type, OS release, app build number and package name.
   */
  public static ApiStringRequest Deprecated(VolleyListener<String> listener) {
    return StringRequestBuilder.with(PLUtil.Resource.DEPRECATED, listener)
                  .addParam("deviceType", "Android")
                  .addParam("osVersion", Build.VERSION.RELEASE)
                  .addParam("build", PLUtil.getBuildNumber())
                  .addParam("appName", PLApplication.getContext().getPackageName())
                  .buildAndAdd();
  }

  public static ApiJsonObjectRequest DirectoryGet(int directoryID, VolleyListener<JSONObject> listener) {
    return JsonObjectRequestBuilder.with(PLUtil.Resource.DIRECTORY, listener)
                  .addParam("includeVIPDetails", true)
                  .addParam("includeOrgDetails", true)
                  .withSubstitutions(directoryID)
                  .buildAndAdd();
  }

  /**
   * Looks up accounts in one directory through the accounts list resource; the overloads differ by
   * endpoint and by whether they return an array or an object.
   */
  public static ApiJsonArrayRequest DirectorySearchAccounts(String letterOrGlobal, int directoryID,
                                                            VolleyListener<JSONArray> listener) {
    return JsonArrayRequestBuilder.with(PLUtil.Resource.ACCOUNTS, listener)
                  .addParam("searchString", letterOrGlobal)
                  .addParam("directory", true)
                  .addParam("directoryID", directoryID)
                  .buildAndAdd();
  }

  public static ApiJsonObjectRequest DirectorySearchAccounts(String searchString, Directory directory,
                                                             final VolleyListener<JSONObject> listener) {
    // The role and org id collections are sent through their toString() form, so the parameter
    // text is whatever those collections print; results are capped at 25.
    return JsonObjectRequestBuilder.with(PLUtil.Resource.ACCOUNTS_SEARCH, listener)
                  .addParam("q", searchString)
                  .addParam("forDirectory", 1)
                  .addParam("roleGroups", 1)
                  .addParam("directoryID", directory.getId())
                  .addParam("roleIDs", directory.getAllRoleIDs().toString())
                  .addParam("orgIDs", directory.getAllOrganizationIDs().toString())
                  .addParam("limit", 25)
                  .buildAndAdd();
  }

  public static ApiJsonObjectRequest DirectorySearchAccounts(String roleType, String filter, boolean asAdmin,
                                                             VolleyListener<JSONObject> listener) {
    // A null roleType falls back to "STAFF"; non-admin callers also get the directory flag, admin
    // callers do not.
    if (roleType == null) {
      roleType = "STAFF";
    }
    JsonObjectRequestBuilder request = JsonObjectRequestBuilder.with(PLUtil.Resource.ACCOUNTS, listener);
    request.addParam("roleType", roleType)
                  .addParam("searchString", filter);
    if (!asAdmin) {
      request.addParam("directory", true);
    }
    return request.buildAndAdd();
  }

  public static ApiJsonObjectRequest DirectoryStaffInfoGet(int accountID, VolleyListener<JSONObject> listener) {
    return JsonObjectRequestBuilder.with(PLUtil.Resource.ACCOUNT, listener)
                  .withSubstitutions(accountID)
                  .addParam("directoryView", true)
                  .buildAndAdd();
  }

  public static ApiJsonObjectRequest FacebookLogin(String fbToken, VolleyListener<JSONObject> listener) {
    return JsonObjectRequestBuilder.with(PLUtil.Resource.LOGIN_FACEBOOK, listener)
                  .addParam("accessToken", fbToken)
                  .buildAndAdd();
  }

  /**
   * Tell the API to remove the gcm token, optionally deleting it from the local SettingsManager first.
   * Does nothing if the token is already null.
   */
  public static void GcmTokenDelete(Boolean removeLocally) {
    String token = SettingsManager.getString(Setting.GcmToken, null);
    if (token == null) {
      return;
    }
    if (removeLocally) {
      SettingsManager.delete(Setting.GcmToken);
    }

    StringRequestBuilder request = StringRequestBuilder.with(PLUtil.Resource.DEVICE_TOKEN_DELETE, VolleyListener.stringNoop);
    request.addParam("token", token);
    request.buildAndAdd();
  }

  /**
   * Synchronous GET on the calling thread with the auth token header. A 200 returns the whole body
   * as bytes; a 404 returns null; any other status throws an HttpException that the catch below
   * logs, so it also returns null and callers cannot tell not-found from failure.
   */
  protected static byte[] MakeStaticRequest(URL url) {
    try {
      PLLog.verbose(">>> making static Api Request. GET: " + url);
      HttpGet request = new HttpGet(url.toURI());
      request.setHeader("AUTH_TOKEN", PLUtil.getAuthToken());

      DefaultHttpClient client = new DefaultHttpClient();

      HttpResponse response = client.execute(request);
      if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
        return EntityUtils.toByteArray(response.getEntity());
      } else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND) {
        return null;
      } else {
        throw new HttpException(String.format("HTTP Status Code %1$s received when trying to download static file.",
                                              response.getStatusLine().getStatusCode()));
      }
    } catch (Exception err) {
      PLLog.printStackTrace(err);
      return null;
    }
  }

  public static ApiJsonObjectRequest OrganizationAnonymousInfoGet(VolleyListener<JSONObject> listener) {
    return JsonObjectRequestBuilder.with(PLUtil.Resource.SCHOOL_INFO, listener).buildAndAdd();
  }

  public static ApiJsonArrayRequest OrganizationsGet(boolean isLoginInfo, VolleyListener<JSONArray> listener) {
    // Directory info is always turned off. Admin apps also ask for send permissions, and login
    // lookups add loginOrg and ask the builder to wrap the object.
    JsonArrayRequestBuilder request = JsonArrayRequestBuilder.with(PLUtil.Resource.SCHOOLS, listener);
    request.addParam("includeDirectoryInfo", false);
    if (PLUtil.isAdminApp()) {
      request.addParam("checkSendPermissions", true);
    }
    if (isLoginInfo) {
      request.addParam("loginOrg", true);
      request.wrapObject(true);
    }

    return request.buildAndAdd();
  }

  public static ApiJsonObjectRequest SchoolwiresAppInstancesGet(String app, VolleyListener<JSONObject> listener) {
    return JsonObjectRequestBuilder.with(PLUtil.Resource.SCHOOLWIRES_APP_INSTANCES, listener)
                  .addParam("domainID", app)
                  .buildAndAdd();
  }

  public static ApiJsonObjectRequest SchoolwiresEditableDomainsGet(VolleyListener<JSONObject> listener) {
    return JsonObjectRequestBuilder.with(PLUtil.Resource.SCHOOLWIRES_EDITABLE_DOMAINS, listener)
                  .buildAndAdd();
  }

  public static ApiJsonObjectRequest AlertOrganizationsGet(VolleyListener<JSONObject> listener) {
    return JsonObjectRequestBuilder.with(PLUtil.Resource.SCHOOLWIRES_ALERT_DOMAINS, listener)
                  .buildAndAdd();
  }

  public static ApiJsonArrayRequest SearchForSchools(String query, VolleyListener<JSONArray> listener) {
    // A "vh:" prefix skips the network: "vh:abc" splits into "" and "abc", and the listener is
    // handed a one-element array holding {name: abc, virtualHost: abc} synchronously before this
    // method returns.
    if (query.startsWith("vh:")) {
      String vh = query.split("vh:")[1];
      Map<String, String> vhObj = new HashMap<String, String>();
      vhObj.put("name", vh);
      vhObj.put("virtualHost", vh);
      return shortCircuitArrayRequest(listener, new JSONArray(PLUtil.newArrayList(new JSONObject(vhObj))), null);
    }

    try {
      // Otherwise the query is URL-encoded into a fixed absolute search endpoint, not one built
      // from the current virtual host. An encoding or URL error reaches the listener as a
      // VolleyError through shortCircuitArrayRequest.
      URL url = new URL("https://api.service.example/api/v1/schools/search?searchString=" + URLEncoder.encode(query, "utf-8"));
      return JsonArrayRequestBuilder.with(PLUtil.HttpMethod.GET, url, listener).buildAndAdd();
    } catch (IOException err) {
      return shortCircuitArrayRequest(listener, null, new VolleyError(err));
    }
  }

  /**
   * Sends latitude and longitude as form-encoded query parameters on the same fixed search
   * endpoint. If building the URL throws, the trace is printed, null is returned and the listener
   * is not called.
   */
  public static ApiJsonArrayRequest SearchForSchools(Location location, VolleyListener<JSONArray> listener) {
    try {
      Parameters params = new Parameters("latitude", location.getLatitude())
            .add("longitude", location.getLongitude());
      URL url = new URL(String.format("%1$s?%2$s", "https://api.service.example/api/v1/schools/search", URLEncodedUtils.format(params, "utf-8")));
      return JsonArrayRequestBuilder.with(PLUtil.HttpMethod.GET, url, listener).buildAndAdd();
    } catch (IOException err) {
      err.printStackTrace();
    }
    return null;
  }

  public static ApiJsonObjectRequest socialMediaAccountsGet(boolean includeExternalData, boolean includeCounts, boolean includeVips,
                                                            boolean includeDefaultSendInfo, String type, VolleyListener<JSONObject> listener) {
    // The four include flags are always sent, true or false; type is added only when non-null.
    JsonObjectRequestBuilder request = JsonObjectRequestBuilder.with(PLUtil.Resource.SOCIABILITY_ACCOUNTS, listener);
    request.addParam("includeExternalData", includeExternalData);
    request.addParam("includeCounts", includeCounts);
    request.addParam("includeVips", includeVips);
    request.addParam("includeDefaultSendInfo", includeDefaultSendInfo);
    if (type != null) {
      request.addParam("type", type);
    }
    return request.buildAndAdd();
  }

  public static ApiJsonObjectRequest StandardsGradesRatingsGet(VolleyListener<JSONObject> listener) {
    // Default filter is limitToUser=true; the overload below applies the same default when handed
    // null filters, so both paths send the same request.
    return StandardsGradesRatingsGet(new Parameters("limitToUser", true), listener);
  }

  public static ApiJsonObjectRequest StandardsGradesRatingsGet(Parameters filters, VolleyListener<JSONObject> listener) {
    JsonObjectRequestBuilder request = JsonObjectRequestBuilder.with(PLUtil.Resource.STANDARDS_GRADES_RATINGS, listener);
    if (filters != null) {
      request.withParams(filters);
    } else {
      request.addParam("limitToUser", true);
    }
    return request.buildAndAdd();
  }

  public static ApiJsonObjectRequest UserDeliveryPreferencesGet(VolleyListener<JSONObject> listener) {
    return JsonObjectRequestBuilder.with(PLUtil.Resource.USER_DELIVERY_PREFS, listener)
                  .addParam("includeAddresses", true)
                  .buildAndAdd();
  }

  public static ApiStringRequest UserDeliveryPreferencesUpdate(JSONObject preferences, VolleyListener<String> listener) {
    // The preferences object is sent as the JSON request body rather than as parameters.
    return StringRequestBuilder.with(PLUtil.Resource.USER_DELIVERY_PREFS_UPDATE, listener)
                  .withJsonObjectBody(preferences).buildAndAdd();
  }

  public static ApiJsonObjectRequest UserGet(VolleyListener<JSONObject> listener) {
    return JsonObjectRequestBuilder.with(PLUtil.Resource.LOGIN, listener).buildAndAdd();
  }

  public static ApiJsonObjectRequest UserGet(String username, String password, VolleyListener<JSONObject> listener) {
    // Logs in with explicit credentials and also asks for a token, tagging the request with a
    // fixed app name and the build number.
    return JsonObjectRequestBuilder.with(PLUtil.Resource.LOGIN, listener)
                  .setCredentials(username, password)
                  .addParam("appName", "Android Common")
                  .addParam("token", true).addParam("build", PLUtil.getBuildNumber()).buildAndAdd();
  }

  /**
   * Zero is treated as "no filter" for classID and termID, and the upcoming and missing flags are
   * only added when true.
   */
  public static ApiJsonObjectRequest accountAssignments(int accountID, boolean upcoming, boolean missing, int classID, int termID,
                                                        VolleyListener<JSONObject> listener) {
    JsonObjectRequestBuilder request = JsonObjectRequestBuilder.with(PLUtil.Resource.ACCOUNT_ASSIGNMENTS, listener);
    request.withSubstitutions(accountID);
    if (upcoming) {
      request.addParam("upcoming", true);
    }
    if (missing) {
      request.addParam("missing", true);
    }
    if (classID != 0) {
      request.addParam("classID", classID);
    }
    if (termID != 0) {
      request.addParam("termID", termID);
    }
    return request.buildAndAdd();
  }

  public static ApiJsonObjectRequest accountAttendance(int accountID, int classID, int termID, VolleyListener<JSONObject> listener) {
    JsonObjectRequestBuilder request = JsonObjectRequestBuilder.with(PLUtil.Resource.ACCOUNT_ATTENDANCE, listener);
    request.withSubstitutions(accountID);
    if (classID != 0) {
      request.addParam("classID", classID);
    }
    if (termID != 0) {
      request.addParam("termID", termID);
    }
    return request.buildAndAdd();
  }

  /**
   * Unlike the assignment and attendance calls, termID is always sent here, even when it is 0.
   */
  public static ApiJsonObjectRequest accountClass(int accountID, int classID, int termID, VolleyListener<JSONObject> listener) {
    return JsonObjectRequestBuilder.with(PLUtil.Resource.ACCOUNT_CLASS, listener)
                  .withSubstitutions(accountID, classID)
                  .addParam("termID", termID)
                  .buildAndAdd();
  }

  public static ApiJsonObjectRequest accountClasses(int accountID, VolleyListener<JSONObject> listener) {
    return JsonObjectRequestBuilder.with(PLUtil.Resource.ACCOUNT_CLASSES, listener)
                  .withSubstitutions(accountID)
                  .buildAndAdd();
  }

  public static ApiStringRequest accountDeliveryAddressDelete(int accountID, long address, VolleyListener<String> listener) {
    return StringRequestBuilder.with(PLUtil.Resource.ACCOUNT_DELIVERY_ADDRESS_DELETE, listener)
                  .withSubstitutions(accountID, address)
                  .buildAndAdd();
  }

  public static ApiJsonObjectRequest accountDeliveryAddressUpdate(int accountID, DeliveryAddress address,
                                                                  VolleyListener<JSONObject> listener) {
    JsonObjectRequestBuilder request;
    // A null address id means the address is new: for example, a fresh email address goes to the
    // CREATE resource with only accountID substituted, while an existing address with id 15 goes
    // to UPDATE with (accountID, 15).
    if (address.getId() == null) {
      request = JsonObjectRequestBuilder.with(PLUtil.Resource.ACCOUNT_DELIVERY_ADDRESS_CREATE, listener);
      request.withSubstitutions(accountID);
    } else {
      request = JsonObjectRequestBuilder.with(PLUtil.Resource.ACCOUNT_DELIVERY_ADDRESS_UPDATE, listener);
      request.withSubstitutions(accountID, address.getId());
    }

    request.addParam("addressType", address.getType().apiType);
    // The value fields depend on the type: PHONE and SMS send phoneNumber, EMAIL sends
    // emailAddress, ADDRESS sends five postal fields, and any other type sends only addressType.
    if (address.getType() == DeliveryAddress.Type.PHONE || address.getType() == DeliveryAddress.Type.SMS) {
      request.addParam("phoneNumber", address.getValue());
    } else if (address.getType() == DeliveryAddress.Type.EMAIL) {
      request.addParam("emailAddress", address.getValue());
    } else if (address.getType() == DeliveryAddress.Type.ADDRESS) {
      request.addParam("addressLine1", address.getValue());
      request.addParam("addressLine2", address.getValue2());
      request.addParam("city", address.getCity());
      request.addParam("state", address.getState());
      request.addParam("postCode", address.getPostal());
    }

    return request.buildAndAdd();
  }

  public static ApiJsonObjectRequest accountLibrary(int accountID, int orgId, VolleyListener<JSONObject> listener) {
    return JsonObjectRequestBuilder.with(PLUtil.Resource.ACCOUNT_LIBRARY, listener)
                  .withSubstitutions(accountID)
                  .addParam("organizationID", orgId)
                  .buildAndAdd();
  }

  public static ApiStringRequest accountProfilePictureDelete(int accountID, VolleyListener<String> listener) {
    return StringRequestBuilder.with(PLUtil.Resource.ACCOUNT_PROFILE_PICTURE_DELETE, listener)
                  .withSubstitutions(accountID)
                  .buildAndAdd();
  }

  public static ApiJsonObjectRequest accountProfilePictureUpdate(int personID, File picture,
                                                                 VolleyListener<JSONObject> listener) {
    // The picture is attached as a file part named profilePicture, not as a parameter.
    return JsonObjectRequestBuilder.with(PLUtil.Resource.ACCOUNT_PROFILE_PICTURE_UPDATE, listener)
                  .withSubstitutions(personID)
                  .addFilePart("profilePicture", picture).buildAndAdd();
  }

  public static ApiJsonObjectRequest RequestOTPInfo(String loginInput, final VolleyListener<JSONObject> listener) {
    // Convenience overload that defaults to POST.
    return RequestOTPInfo(PLUtil.HttpMethod.POST, loginInput, listener);
  }

  public static ApiJsonObjectRequest RequestOTPInfo(PLUtil.HttpMethod method, String loginInput, final VolleyListener<JSONObject> listener) {
    JsonObjectRequestBuilder req = JsonObjectRequestBuilder.with(PLUtil.Resource.PASSCODE_LOGIN, listener);
    req.addParam("loginid", loginInput);

    // logintype follows the configured login field: PHONE sends "phone", EMAIL sends "email", and
    // any other value leaves the parameter out.
    if(PLUtil.getLoginField().equals(PLUtil.LoginFields.PHONE.name())) {
      req.addParam("logintype", "phone");
    } else if(PLUtil.getLoginField().equals(PLUtil.LoginFields.EMAIL.name())) {
      req.addParam("logintype", "email");
    }

    req.addParam("mobile", true);
    req.addParam("orgId", PLUtil.getLoginOrgID());

    // The resend flag comes from shared PLUtil state, so the caller must set it before calling
    // when a resend is wanted.
    if (PLUtil.isResendOTP()) {
      req.addParam("resend", true);
    }

    // The chosen HTTP method is passed to the builder last, after all parameters have been added.
    return req.withMethod(method).buildAndAdd();
  }

  public static ApiJsonObjectRequest VerifyOTPInfo(String otp, final VolleyListener<JSONObject> listener) {
    return VerifyOTPInfo(otp, PLUtil.HttpMethod.POST, listener);
  }

  public static ApiJsonObjectRequest VerifyOTPInfo(String otp, PLUtil.HttpMethod method, final VolleyListener<JSONObject> listener) {
    JsonObjectRequestBuilder req = JsonObjectRequestBuilder.with(PLUtil.Resource.VERIFY_OTP, listener);
    req.addParam("personId", PLUtil.getPersonID());
    req.addParam("orgId", PLUtil.getLoginOrgID());

    // The literal "RESET" is a sentinel: it sends reset=true instead of an otp value, so an actual
    // code "RESET" cannot be verified.
    if (otp.equals("RESET")) {
      req.addParam("reset", true);
    } else {
      req.addParam("otp", otp);
    }

    return req.withMethod(method).buildAndAdd();
  }

  /**
   * Ordered list of query name/value pairs used with URLEncodedUtils. Values are converted with
   * toString() when added, so a null value throws NullPointerException and repeated keys are all
   * kept in order.
   */
  public static class Parameters extends ArrayList<NameValuePair> {
    public Parameters () {
      super();
    }

    public Parameters (String key, Object value) {
      super();
      add(new BasicNameValuePair(key, value.toString()));
    }

    /**
     * Returns this so calls chain, e.g. new Parameters("latitude", 1.5).add("longitude", 2.5). It
     * overloads the inherited add(NameValuePair), which returns boolean instead.
     */
    public Parameters add(String key, Object value) {
      add(new BasicNameValuePair(key, value.toString()));
      return this;
    }
  }

  public static URL buildRequestURL(String call, Parameters params, boolean testForStaticFile)
        throws MalformedURLException {
    // protocol first holds only the scheme, then is widened into the full scheme-and-host prefix,
    // or emptied for absolute static URLs.
    String VH = PLUtil.getVirtualHost();
    String protocol = "https";

    if (testDomains.contains(VH)) {
      protocol = "http";
    }
    if (!testForStaticFile || !call.startsWith("http")) {
      protocol = String.format("%1$s://%2$s", protocol, VH);
    } else {
      protocol = "";
    }
    call = String.format("%1$s%2$s%3$s", protocol, (testForStaticFile ? "" : "/api/v1"), call);
    // Query parameters are appended only when the list is non-empty, e.g. a=1 and b=x y become
    // "?a=1&b=x+y".
    if (params != null && !params.isEmpty()) {
      call += "?" + URLEncodedUtils.format(params, "utf-8");
    }
    return new URL(call);
  }

  public static void clearAdImpressions() {
    adsWithImpressions.clear();
  }

  /**
   * Streams the body of an authenticated GET into f. Returns true only after reading to end of
   * stream with status 200; a 404, any other status, an exception or cancellation by the caller
   * returns false, and the output stream is always closed in the finally block.
   */
  public static boolean downloadUrlToFile (URL url, File f, CheckIfPdfAsyncTask caller) {
    int len;
    FileOutputStream fos = null;
    boolean hasProgressAsync = caller != null;

    try {
      PLLog.verbose(">>>>>>>>> making static Api Request. GET: " + url);
      HttpGet request = new HttpGet(url.toURI());
      request.setHeader("AUTH_TOKEN", PLUtil.getAuthToken());

      DefaultHttpClient client = new DefaultHttpClient();
      HttpResponse response = client.execute(request);
      if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
        final HttpEntity entity = response.getEntity();
        long contentLength = entity.getContentLength();
        if (entity != null) {
          // Reads in chunks of 14 * 4096 = 57344 bytes.
          BufferedInputStream is = new BufferedInputStream(entity.getContent(), 14 * 4096);
          fos = new FileOutputStream(f);

          byte[] buffer = new byte[14 * 4096];
          len = 0;
          int i = 0;
          // Check for cancellation every 25 chunks
          while (len != -1) {
            // The first pass writes zero bytes because len starts at 0; each later pass writes the
            // chunk read on the previous pass, and the loop stops once read returns -1.
            i++;
            // With 57344-byte chunks, cancellation is noticed about every 25 * 57344 = 1,433,600
            // bytes. A cancelled download returns false and leaves the partly written file in
            // place.
            if(hasProgressAsync && i % 25 == 0 && caller.isCancelled()) return false;
            fos.write(buffer, 0, len);
            len = is.read(buffer, 0, 14 * 4096);
          }
        } else {
          return false;
        }
      } else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND) {
        return false;
      } else {
        throw new HttpException(String.format("HTTP Status Code %1$s received when trying to download static file.",
                                              response.getStatusLine().getStatusCode()));
      }
    } catch (Exception err) {
      PLLog.printStackTrace(err);
      return false;
    } finally {
      try { if(fos != null) fos.close(); } catch (Exception ignored) { }
    }

    return true;
  }

  /**
   * Reads the frequencies saved by AdvertisementsGet. optInt yields 0 for a missing key, and no
   * saved object or a location without a case also gives 0.
   */
  public static int getAdvertisementFrequencyForLocation(Advertisement.Location location) {
    JSONObject frequencies = SettingsManager.getJsonObject(Setting.AdvertisementFrequencies);
    if (frequencies != null) {
      switch (location) {
        case NEWS: return frequencies.optInt("news");
        case TOP_STORIES: return frequencies.optInt("top_stories");
        case STREAM: return frequencies.optInt("stream");
      }
    }
    return 0;
  }

  public static ApiJsonObjectRequest getSchoolsThatContainLocation(double latitude, double longitude,
                                                                   VolleyListener<JSONObject> listener) {
    return JsonObjectRequestBuilder.with(PLUtil.Resource.ORG_MAP_SEARCH, listener)
                  .addParam("latitude", latitude).addParam("longitude", longitude).buildAndAdd();
  }

  /**
   * Creates a request that is never queued, attaches it to the listener and calls back
   * synchronously on the caller's thread, so the listener runs before this method returns. A
   * non-null fail takes precedence over response; the download and object variants below work the
   * same way.
   */
  public static ApiJsonArrayRequest shortCircuitArrayRequest(VolleyListener<JSONArray> listener, JSONArray response, VolleyError fail) {
    ApiJsonArrayRequest request = new ApiJsonArrayRequest(listener);
    listener.setRequest(request);
    if (fail != null) {
      listener.onErrorResponse(fail);
    } else {
      listener.onResponse(response);
    }
    return request;
  }

  public static ApiDownloadRequest shortCircuitDownloadRequest(VolleyListener<File> listener, File response, VolleyError fail) {
    ApiDownloadRequest request = new ApiDownloadRequest(listener);
    listener.setRequest(request);
    if (fail != null) {
      listener.onErrorResponse(fail);
    } else {
      listener.onResponse(response);
    }
    return request;
  }

  public static ApiJsonObjectRequest shortCircuitObjectRequest(VolleyListener<JSONObject> listener, JSONObject response, VolleyError fail) {
    ApiJsonObjectRequest request = new ApiJsonObjectRequest(listener);
    listener.setRequest(request);
    if (fail != null) {
      listener.onErrorResponse(fail);
    } else {
      listener.onResponse(response);
    }
    return request;
  }

  public static ApiJsonObjectRequest getBadgeCount(String personId, VolleyListener<JSONObject> listener) {
    URL url;
    try {
      // Encodes the person id into the unread-count path on the reach domain. A null personId
      // makes the encoder throw NullPointerException, which is caught along with the URL errors,
      // so url is null when it is handed to the builder.
      url = new URL(PLUtil.getReachDomainUrl() + "api/unreadcount?personid=" + URLEncoder.encode(personId, "utf-8"));
    } catch (MalformedURLException | UnsupportedEncodingException | NullPointerException err) {
      err.printStackTrace();
      url = null;
    }
    return JsonObjectRequestBuilder.with(PLUtil.HttpMethod.GET, url, listener).buildAndAdd();
  }

  /**
   * Returns the url for a resource. Prefer the other {@link Api} methods, and use this one only when
   * the url itself is needed.
   *
   * @param resource resource to lookup the url for
   * @param params query parameters, used for GET and DELETE resources
   * @param substitutions values to format into the resource url (ie. id's etc)
   * @return a URL, or null if there was an error building the url.
   */
  public static URL urlForResource(PLUtil.Resource resource, Object params, Object... substitutions) {
    // Looks up the resource's HTTP method and URL template from PLUtil's resource table.
    // Substitutions are applied with String.format, so a template such as "/accounts/%1$s" with 42
    // becomes "/accounts/42".
    PLUtil.HttpMethod method = (PLUtil.HttpMethod) PLUtil.getResourceInfo(resource, PLUtil.ResourceSetting.HTTP_METHOD);
    String call = (String) PLUtil.getResourceInfo(resource, PLUtil.ResourceSetting.RESOURCE_URL);
    if (substitutions != null && substitutions.length > 0) {
      call = String.format(call, substitutions);
    }

    try {
      // Only GET and DELETE put params in the query, and params must then be an Api.Parameters or
      // null because of the cast. POST and PUT ignore params, and any other method falls through
      // and returns null.
      if (PLUtil.HttpMethod.GET.equals(method) || PLUtil.HttpMethod.DELETE.equals(method)) {
        return Api.buildRequestURL(call, (Api.Parameters) params, false);
      } else if (PLUtil.HttpMethod.POST.equals(method) || PLUtil.HttpMethod.PUT.equals(method)) {
        return Api.buildRequestURL(call, null, false);
      }
    } catch (MalformedURLException err) {
      PLLog.error("Error building request url", err);
    }
    return null;
  }
}
