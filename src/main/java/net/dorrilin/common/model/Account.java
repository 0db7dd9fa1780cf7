/*
 * Account is a cached, ORMLite-persisted account record that is filled from API JSON and read back
 * through getters. loadAccount first asks PLUtil whether the cached row is stale. If it is not,
 * the row is read through DatabaseUtil; otherwise the account is fetched with Api.AccountGet and
 * written by saveAccount. saveAccount runs one transaction that updates the account, replaces its
 * delivery addresses and relationships, and stamps the update time. Many fields hold raw JSON text
 * that getters parse on each call, while infoDict and the uploaded student data keep unpersisted
 * parsed copies that are rebuilt lazily from their stored strings.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.Api;
import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLFilter;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.util.VolleyFuture;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * This class contains the middleware information for an account (e.g. caregiver, student, or staff
 * member) stored in the cache.
 * </p>
 */
@DatabaseTable(tableName = "Account")
public class Account implements PLFilter.PLFilterable {

  /**
   * Primary key, stored in column "_id"; updateFromJson sets it with optInt, so a JSON object
   * without "id" yields 0.
   */
  @DatabaseField(id = true, columnName = "_id")
  private Integer id;

  @DatabaseField
  private String name;

  @DatabaseField
  private String title;

  @DatabaseField
  private String gradeLevel;

  /**
   * Comma-separated text built by updateFromJson from the "studentIDs" array, not a JSON array.
   */
  @DatabaseField
  private String studentIDs;

  /**
   * Stored as a serialized blob; rebuilt from the organizations JSON only when that text changes.
   */
  @DatabaseField(dataType = DataType.SERIALIZABLE)
  private ArrayList<Integer> organizationIDs;

  /**
   * Raw JSON array text of the account's organizations; updateFromJson compares it with the
   * incoming text to decide whether to rebuild organizationIDs and settings.
   */
  @DatabaseField
  private String organizations;

  @DatabaseField
  private Integer permissions;

  @DatabaseField
  private String profilePicUrl;

  @DatabaseField
  private String directoryEmail;

  @DatabaseField
  private String directoryPhone;

  @DatabaseField
  private String directoryLinkedIn;

  @DatabaseField
  private String directoryTwitter;

  @DatabaseField
  private String directoryUrls;

  @DatabaseField
  private String sections;

  @DatabaseField
  private String calendars;

  @DatabaseField
  private String calendarEvents;

  @DatabaseField
  private String bio;

  /**
   * Persisted under column "canConfigureAlerts", the same key read from the JSON.
   */
  @DatabaseField(columnName = "canConfigureAlerts")
  private boolean configureAlerts;

  @DatabaseField
  private String classes;

  @DatabaseField
  private boolean canViewClasses;

  /**
   * JSON object text whose keys are "all" or a "classID-termID" class key; each value is one
   * attendance object.
   */
  @DatabaseField
  private String attendance;

  @DatabaseField
  private boolean canViewAttendance;

  @DatabaseField
  private String missingAssignments;

  @DatabaseField
  private String upcomingAssignments;

  /**
   * JSON object text keyed by "classID-termID", holding one assignment object per class and term.
   */
  @DatabaseField
  private String classAssignments;

  @DatabaseField
  private boolean canViewAssignments;

  @DatabaseField
  private boolean upcomingAssignmentsEnabled;

  @DatabaseField
  private boolean missingAssignmentsEnabled;

  @DatabaseField
  private String cafeteriaInfo;

  @DatabaseField
  private String libraryInfo;

  @DatabaseField
  private String busRoutes;

  /**
   * Eager collections are loaded together with the account; saveAccount deletes and rewrites their
   * rows on every save.
   */
  @ForeignCollectionField(eager = true, foreignFieldName = "account")
  private ForeignCollection<DeliveryAddress> deliveryAddresses;

  @ForeignCollectionField(eager = true, foreignFieldName = "account")
  private ForeignCollection<Relationship> relationships;

  /**
   * Persisted text of the full account JSON; infoDict below is its parsed copy, which is not a
   * database field and is rebuilt on demand.
   */
  @DatabaseField(columnName = "infoDict")
  private String infoDictStr;
  private JSONObject infoDict;

  /**
   * Persisted text of "uploadedStudentData"; the three unannotated fields below are parsed views
   * derived from it by parseUploadedStudentInfo.
   */
  @DatabaseField
  private String uploadedStudentInfoStr;
  private JSONObject uploadedStudentInfo;
  private JSONArray additionalUploadedStudentInfo;
  private JSONArray topUploadedStudentInfo;

  @DatabaseField
  private boolean canEditProfilePicture;

  /**
   * When true, updateFromJson keeps profilePicUrl and ignores the server's picture URL.
   */
  @DatabaseField
  private boolean profilePictureLocallySaved;

  public static final String ACCOUNT_CHANGE_KEY = "changeKey";
  public static final int ACCOUNT_CHANGE_TYPE_DELIVERY_ADDRESS = 1;
  public static final int ACCOUNT_CHANGE_TYPE_PROFILE_PICTURE = 2;
  public static final int ACCOUNT_CHANGE_TYPE_PROFILE_PICTURE_REMOVED = 3;

  // All permissions.
  protected final int PERMISSION_ALL = 0xFF;

  // Required ormlite constructor
  public Account() {
  }

  /**
   * Builds a new, unsaved Account; saveAccount uses this when no row exists for the id.
   */
  public static Account fromJSON(JSONObject jAccount) {
    Account a = new Account();
    a.updateFromJson(jAccount);
    return a;
  }

  public void updateFromJson(JSONObject jAccount) {
    // The whole JSON object is kept as infoDict before individual fields are copied out of it.
    setInfoDict(jAccount);
    setUploadedStudentInfo(jAccount);

    id = jAccount.optInt("id");
    name = jAccount.optString("name");
    title = jAccount.optString("title");
    gradeLevel = jAccount.optString("gradeLevel");

    // studentIDs is replaced only when the key holds an array; otherwise the previous value stays.
    JSONArray jStudentIds = jAccount.optJSONArray("studentIDs");
    if (jStudentIds != null) {
      studentIDs = "";
      String sep = "";
      // The separator is switched after the first element, so ["12","34","56"] becomes "12, 34,
      // 56" and an empty array gives "".
      for (int i = 0; i < jStudentIds.length(); i++) {
        studentIDs += sep + jStudentIds.optString(i);
        if (i == 0) {
          sep = ", ";
        }
      }
    }

    // A locally saved picture takes precedence, so the server URL is not applied at all.
    if (!profilePictureLocallySaved) {
      // On a URL change the cached file for the old URL is deleted before replacing it; a missing
      // "profilePicURL" key reads as "" and so also counts as a change.
      if (profilePicUrl == null || !profilePicUrl.equals(jAccount.optString("profilePicURL"))) {
        if (profilePicUrl != null) {
          PLUtil.getCachedFile(profilePicUrl).delete();
        }
        profilePicUrl = jAccount.optString("profilePicURL");
      }
    }

    // optString on an array returns its JSON text, so the comparison detects any change in the
    // organizations list and skips the rebuild when it is identical.
    if (organizations == null || !organizations.equals(jAccount.optString("organizations"))) {
      organizations = jAccount.optString("organizations");
      organizationIDs = new ArrayList<>();
      JSONArray jOrgs = jAccount.optJSONArray("organizations");
      // A missing or non-array value leaves organizationIDs empty rather than null.
      for (int i = 0; jOrgs != null && i < jOrgs.length(); i++) {
        JSONObject org = jOrgs.optJSONObject(i);
        organizationIDs.add(org.optInt("id"));
      }

      // id was assigned above, so it is non-null here; the organization and location settings are
      // written only when this is the signed-in user's own account.
      if (id.intValue() == PLUtil.getMyAccountID()) {
        SettingsManager.setIntegerSet(Setting.MyOrgs, PLUtil.newHashSet(organizationIDs));
        SettingsManager.setJsonArray(Setting.ValidPhoneNumberLocations,
          jAccount.optJSONArray("validPhoneNumberLocations"));
        SettingsManager.setJsonArray(Setting.ValidEmailAddressLocations,
          jAccount.optJSONArray("validEmailAddressLocations"));
        SettingsManager.setJsonArray(Setting.ValidAddressLocations,
          jAccount.optJSONArray("validAddressLocations"));
      }
    }

    // optBoolean yields false for absent keys, so missing permissions flags read as not allowed.
    canEditProfilePicture = jAccount.optBoolean("canEditProfilePicture");

    configureAlerts = jAccount.optBoolean("canConfigureAlerts");
    canViewAttendance = jAccount.optBoolean("canViewAttendance");
    canViewAssignments = jAccount.optBoolean("canViewAssignments");
    canViewClasses = jAccount.optBoolean("canViewClasses");
    upcomingAssignmentsEnabled = jAccount.optBoolean("upcomingAssignmentsEnabled");
    missingAssignmentsEnabled = jAccount.optBoolean("missingAssignmentsEnabled");

    // Absent string keys become "" rather than null, so the parsing getters see empty text.
    cafeteriaInfo = jAccount.optString("cafeteriaInfo");
    libraryInfo = jAccount.optString("libraryInfo");
    busRoutes = jAccount.optString("busRoutes");

    directoryPhone = jAccount.optString("directoryPhone");
    directoryEmail = jAccount.optString("directoryEmail");
    directoryLinkedIn = jAccount.optString("directoryLinkedIn");
    directoryTwitter = jAccount.optString("directoryTwitter");
    directoryUrls = jAccount.optString("directoryUrls");

    sections = jAccount.optString("sections");
    calendars = jAccount.optString("calendars");
    calendarEvents = jAccount.optString("calendarEvents");

    bio = jAccount.optString("bio");
  }

  @Override
  public String toString() {
    // For id 42 this gives "<Account:42>".
    return String.format("<Account:%s>", id);
  }

  public Integer getId() {
    return id;
  }

  public void setId(Integer id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getTitle() {
    return title;
  }

  public String getGradeLevel() {
    return gradeLevel;
  }

  public void setGradeLevel(String gradeLevel) {
    this.gradeLevel = gradeLevel;
  }

  public String getStudentIDs() {
    return studentIDs;
  }

  public void setStudentIDs(String studentIDs) {
    this.studentIDs = studentIDs;
  }

  public List<Integer> getOrganizationIDs() {
    return organizationIDs;
  }

  /**
   * Parses the organizations text on every call; a parse failure is printed and an empty or
   * partial list is returned, and the ids come back as strings.
   */
  public List<Map<String, String>> getOrganizations() {
    List<Map<String, String>> list = new ArrayList<>();
    try {
      JSONArray jOrgList = new JSONArray(organizations);
      for (int i = 0; i < jOrgList.length(); i++) {
        JSONObject orgDict = jOrgList.optJSONObject(i);
        Map<String, String> orgInfo = new HashMap<>();
        orgInfo.put("id", orgDict.optString("id"));
        orgInfo.put("name", orgDict.optString("name"));
        orgInfo.put("phoneNumber", orgDict.optString("phoneNumber"));
        orgInfo.put("emailAddress", orgDict.optString("emailAddress"));
        list.add(orgInfo);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return list;
  }

  public void setOrganizationIDs(List<Integer> organizationIDs) {
    // The cast requires an ArrayList; any other List implementation throws ClassCastException.
    this.organizationIDs = (ArrayList<Integer>) organizationIDs;
  }

  public Integer getPermissions() {
    return permissions;
  }

  public String getProfilePicUrl() {
    return profilePicUrl;
  }

  public void setProfilePicUrl(String profilePicUrl) {
    this.profilePicUrl = profilePicUrl;
  }

  public String getDirectoryPhone() {
    return directoryPhone;
  }

  public void setDirectoryPhone(String directoryPhone) {
    this.directoryPhone = directoryPhone;
  }

  public String getDirectoryEmail() {
    return directoryEmail;
  }

  public void setDirectoryEmail(String directoryEmail) {
    this.directoryEmail = directoryEmail;
  }

  public JSONObject getDirectoryLinkedIn() {
    // Returns null when the stored text fails validateString, otherwise the parsed object.
    return PLUtil.validateString(directoryLinkedIn) ? PLUtil.parseJsonObject(directoryLinkedIn)
      : null;
  }

  public JSONObject getDirectoryTwitter() {
    return PLUtil.validateString(directoryTwitter) ? PLUtil.parseJsonObject(directoryTwitter)
      : null;
  }

  public String getDirectoryUrls() {
    return directoryUrls;
  }

  public String getSections() {
    return sections;
  }

  public String getCalendars() {
    return calendars;
  }

  public String getCalendarEvents() {
    return calendarEvents;
  }

  public String getBio() {
    return bio;
  }


  public boolean canEditProfilePicture() {
    return this.canEditProfilePicture;
  }

  public boolean isProfilePictureLocallySaved() {
    return profilePictureLocallySaved;
  }

  public void setProfilePictureLocallySaved(boolean profilePictureLocallySaved) {
    this.profilePictureLocallySaved = profilePictureLocallySaved;
  }

  public boolean canViewAttendance() {
    return this.canViewAttendance;
  }

  public boolean canViewAssignments() {
    return this.canViewAssignments;
  }

  public boolean canViewClasses() {
    return this.canViewClasses;
  }

  public boolean missingAssignmentsEnabled() {
    return this.missingAssignmentsEnabled;
  }

  public boolean upcomingAssignmentsEnabled() {
    return this.upcomingAssignmentsEnabled;
  }

  public String getClasses() {
    return classes;
  }

  public void setClasses(String classes) {
    this.classes = classes;
  }

  public JSONObject getAllAttendance() {
    // Whole-account attendance is stored under the fixed key "all" within the attendance object.
    return getAttendance("all");
  }

  public void setAllAttendance(JSONObject attendance) {
    setAttendance(attendance, "all");
  }

  public JSONObject getAttendanceForClass(int classID, int termID) {
    return getAttendance(getClassKey(classID, termID));
  }

  public void setAttendanceForClass(JSONObject attendance, int classID, int termID) {
    setAttendance(attendance, getClassKey(classID, termID));
  }

  private JSONObject getAttendance(String key) {
    // Returns null if the text is empty, unparseable or has no object under the key.
    return getJsonObjectFromObject(attendance, key);
  }

  private void setAttendance(JSONObject attendance, String key) {
    // Other keys in the stored attendance object are preserved; only this key is replaced.
    this.attendance = addJsonObjectIntoObject(this.attendance, key, attendance);
  }

  public String getMissingAssignments() {
    return missingAssignments;
  }

  public void setMissingAssignments(String missingAssignments) {
    this.missingAssignments = missingAssignments;
  }

  public String getUpcomingAssignments() {
    return upcomingAssignments;
  }

  public void setUpcomingAssignments(String upcomingAssignments) {
    this.upcomingAssignments = upcomingAssignments;
  }

  public JSONObject getClassAssignment(int classID, int termID) {
    return getJsonObjectFromObject(classAssignments, getClassKey(classID, termID));
  }

  public void setClassAssignment(JSONObject classAssignment, int classID, int termID) {
    // Works like setAttendance but on classAssignments, under the class and term key.
    this.classAssignments =
      addJsonObjectIntoObject(this.classAssignments, getClassKey(classID, termID),
        classAssignment);
  }

  /**
   * getJSONObject throws when the key is missing or not an object; that exception is printed and
   * null is returned, as it is for invalid text.
   */
  private JSONObject getJsonObjectFromObject(String object, String key) {
    if (PLUtil.validateString(object)) {
      try {
        return new JSONObject(object).getJSONObject(key);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    return null;
  }

  /**
   * Parses the existing text, falling back to a new object when parsing fails for any reason, then
   * sets one key and reserializes; with null text and key "12-3" the result is {"12-3":{...}}.
   */
  private String addJsonObjectIntoObject(String object, String key, JSONObject value) {
    JSONObject objectDict = null;
    try {
      objectDict = new JSONObject(object);
    } catch (Exception e) {
    }

    if (objectDict == null) {
      objectDict = new JSONObject();
    }

    try {
      // In org.json, putting a null value removes the key, so a null object clears that entry.
      objectDict.put(key, value);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return objectDict.toString();
  }

  private String getClassKey(int classID, int termID) {
    // classID 12 and termID 3 give "12-3".
    return classID + "-" + termID;
  }

  public boolean hasCafeteriaAppOrUrl(int orgID) {
    return getCafeteriaAppOrUrl(orgID) != null;
  }

  /**
   * Checks only entries whose "orgID" matches; a valid "app" value wins and is returned as a
   * parsed JSONObject, otherwise a valid "url" string, and null when neither exists.
   */
  public Object getCafeteriaAppOrUrl(int orgID) {
    String orgIdStr = String.valueOf(orgID);
    for (Map<String, String> info : this.getCafeteriaInfoList()) {
      if (orgIdStr.equals(info.get("orgID"))) {
        String appJson = info.get("app");
        if (PLUtil.validateString(appJson)) {
          return PLUtil.parseJsonObject(appJson);
        }

        String url = info.get("url");
        if (PLUtil.validateString(url)) {
          return url;
        }
      }
    }

    return null;
  }

  public JSONObject getCafeteriaInfo() {
    return PLUtil.parseJsonObject(cafeteriaInfo);
  }

  /**
   * cafeteriaInfo is a JSON object keyed by organization id; each entry becomes a map with
   * "orgID", "url", "balance" and, only when present, "app".
   */
  public List<Map<String, String>> getCafeteriaInfoList() {
    ArrayList<Map<String, String>> textList = new ArrayList<>();

    try {
      JSONObject cafeteria = new JSONObject(cafeteriaInfo);
      Iterator<?> JsonKeys = cafeteria.keys();
      while (JsonKeys.hasNext()) {
        String orgId = (String) JsonKeys.next();
        JSONObject text = cafeteria.optJSONObject(orgId);
        Map<String, String> mapText = new HashMap<>();

        if (text.has("app")) {
          mapText.put("app", text.optString("app"));
        }
        mapText.put("orgID", orgId);
        mapText.put("url", text.optString("url"));
        mapText.put("balance", text.optString("balance"));

        textList.add(mapText);
      }
    } catch (JSONException e) {
    }
    return textList;
  }

  /**
   * Same layout as getCafeteriaInfoList over libraryInfo, with an extra "bookCount" entry.
   */
  public List<Map<String, String>> getLibraryInfoList() {
    ArrayList<Map<String, String>> textList = new ArrayList<>();

    try {
      JSONObject library = new JSONObject(libraryInfo);
      Iterator<?> JsonKeys = library.keys();
      while (JsonKeys.hasNext()) {
        String orgId = (String) JsonKeys.next();
        JSONObject text = library.optJSONObject(orgId);
        Map<String, String> m = new HashMap<>();

        if (text.has("app")) {
          m.put("app", text.optString("app"));
        }
        m.put("orgID", orgId);
        m.put("url", text.optString("url"));
        m.put("balance", text.optString("balance"));
        m.put("bookCount", text.optString("bookCount"));

        textList.add(m);
      }
    } catch (JSONException e) {
    }
    return textList;
  }

  public ArrayList<Map<String, String>> getBusRoutes() {
    ArrayList<Map<String, String>> textList = new ArrayList<>();

    // A null busRoutes returns an empty list; each array element becomes one map of stop fields,
    // all as strings.
    if (busRoutes != null) {
      try {
        JSONArray busStops = new JSONArray(busRoutes);

        for (int i = 0; i < busStops.length(); i++) {
          JSONObject info = busStops.optJSONObject(i);
          Map<String, String> m = new HashMap<>();

          m.put("address", info.optString("address"));
          m.put("stopDescription", info.optString("stopDescription"));
          m.put("routeDescription", info.optString("routeDescription"));
          m.put("pickUpTime", info.optString("pickUpTime"));
          m.put("dropOffTime", info.optString("dropOffTime"));
          m.put("busID", info.optString("busID"));
          m.put("latitude", info.optString("latitude"));
          m.put("longitude", info.optString("longitude"));

          textList.add(m);
        }

      } catch (JSONException e) {
      }
    }

    return textList;
  }

  public ForeignCollection<DeliveryAddress> getDeliveryAddresses() {
    return deliveryAddresses;
  }

  public ForeignCollection<Relationship> getRelationships() {
    return relationships;
  }

  public JSONObject getInfoDict() {
    // Parsed once and cached; empty, invalid or unparseable text gives an empty object instead of
    // null.
    if (infoDict == null) {
      try {
        if (PLUtil.validateString(infoDictStr)) {
          infoDict = new JSONObject(infoDictStr);
        } else {
          infoDict = new JSONObject();
        }
      } catch (JSONException e) {
        infoDict = new JSONObject();
      }
    }
    return infoDict;
  }

  /**
   * Keeps the parsed object and its persisted text in step; obj must not be null since toString is
   * called on it.
   */
  public void setInfoDict(JSONObject obj) {
    infoDict = obj;
    infoDictStr = obj.toString();
  }

  public void setUploadedStudentInfo(JSONObject obj) {
    // When "uploadedStudentData" is absent, the parsed field becomes null but the stored text
    // keeps its previous value, so a later parse restores the old data.
    uploadedStudentInfo = obj.optJSONObject("uploadedStudentData");
    if (uploadedStudentInfo != null) {
      uploadedStudentInfoStr = uploadedStudentInfo.toString();
    }
  }

  public void parseUploadedStudentInfo() {
    // Reparses from the stored text only when no parsed object is held; a parse failure leaves it
    // null.
    if (uploadedStudentInfo == null && PLUtil.validateString(uploadedStudentInfoStr)) {
      try {
        uploadedStudentInfo = new JSONObject(uploadedStudentInfoStr);
      } catch (JSONException e) {
      }
    }

    if (uploadedStudentInfo != null) {
      // Either array stays null if its key is missing, which makes the getters below call this
      // parse again.
      additionalUploadedStudentInfo = uploadedStudentInfo.optJSONArray("items");
      topUploadedStudentInfo = uploadedStudentInfo.optJSONArray("topLevel");
    }
  }

  public JSONArray getAdditionalUploadedStudentInfo() {
    // Parsing is lazy; the array is reused once set, even if uploadedStudentInfo changes
    // afterward.
    if (additionalUploadedStudentInfo == null) {
      parseUploadedStudentInfo();
    }
    return additionalUploadedStudentInfo;
  }

  public JSONArray getTopUploadedStudentInfo() {
    if (topUploadedStudentInfo == null) {
      parseUploadedStudentInfo();
    }
    return topUploadedStudentInfo;
  }

  /**
   * Returns the account name for use in filtering operations.
   *
   * @return The name of this account.
   */
  @Override
  public String getFilterString() {
    return name;
  }

  /* Static Utility Methods */
  public static Account getAccountIfRefreshNotNeeded(int acctId) {
    Account account = null;
    // Returns the stored row only while PLUtil reports the account as fresh; a stale or missing
    // row yields null.
    if (!PLUtil.isResourceStale(PLUtil.Resource.ACCOUNT, acctId)) {
      account = DatabaseUtil.queryForId(Account.class, acctId);
    }
    return account;
  }

  public static void loadAccountWithCompletion(final int acctId, final PLUtil.Callback<Account> callback) {
    // loadAccount runs off the calling thread and the result, possibly null, is delivered on the
    // main thread.
    PLUtil.execute(new Runnable() {
      @Override public void run() {
        final Account account = loadAccount(acctId);

        PLUtil.executeOnMainThread(new Runnable() {
          @Override public void run() {
            callback.onSuccess(account);
          }
        });
      }
    });
  }

  public static Account loadAccount(int acctId) {
    // A fresh cached row is returned directly without any network request.
    Account account = getAccountIfRefreshNotNeeded(acctId);

    if (account == null) {
      try {
        // Blocks until the API call finishes; an interruption or failed request is ignored and
        // null is returned.
        JSONObject json = Api.AccountGet(acctId, new VolleyFuture<JSONObject>()).get();
        account = saveAccount(json);
      } catch (InterruptedException ignored) {
      } catch (ExecutionException ignored) {
      }
    }

    return account;
  }

  /**
   * Takes a JSON representation of an account from the API and creates or updates the corresponding
   * Account object. This will cascade and also update the DeliveryAddresses and Relationships.
   *
   * @param jAccount Json object for an Account to be saved in the database.
   */
  public static Account saveAccount(final JSONObject jAccount) {
    // A null payload returns null without opening a transaction.
    if (jAccount == null) {
      return null;
    }

    // The account, address and relationship writes run in one transaction block, so a SQLException
    // from any step reaches DatabaseUtil.
    return DatabaseUtil.executeTransactionBlock(new DatabaseUtil.DatabaseBlock<Account>() {
      @Override public Account databaseTransaction(Data data) throws SQLException {
        Dao<Account, Integer> accountsDao = data.getAccounts();
        Dao<DeliveryAddress, Long> addressDao = data.getDeliveryAddresses();
        Dao<Relationship, Integer> relationshipDao = data.getRelationships();

        int id = jAccount.optInt("id");

        // Updating an existing row in place lets updateFromJson compare against stored values such
        // as profilePicUrl and organizations.
        Account account = accountsDao.queryForId(id);
        if (account == null) {
          account = Account.fromJSON(jAccount);
        } else {
          account.updateFromJson(jAccount);
        }

        // Remove all DeliveryAddresses for this account.
        DeleteBuilder<DeliveryAddress, Long> addressDeleteBuilder = addressDao.deleteBuilder();
        // Addresses are rebuilt from scratch; an account whose JSON lacks "deliveryAddresses" ends
        // up with none.
        addressDeleteBuilder.where().eq("accountID", id);
        addressDeleteBuilder.delete();

        // Save the DeliveryAddresses.
        JSONObject jDeliveryAddresses = jAccount.optJSONObject("deliveryAddresses");
        if (jDeliveryAddresses != null) {
          Iterator<String> keys = jDeliveryAddresses.keys();
          while (keys.hasNext()) {
            String key = keys.next();
            JSONArray jaAddresses = jDeliveryAddresses.optJSONArray(key);

            if (jaAddresses != null) {
              for (int i = 0; i < jaAddresses.length(); i++) {
                JSONObject jaAddressJson = jaAddresses.optJSONObject(i);
                DeliveryAddress address = DeliveryAddress.fromJson(jaAddressJson, account);
                // Order is the index within each key's array, so it restarts at 0 for every key.
                address.setOrder(i);
                addressDao.createOrUpdate(address);
              }
            }
          }
        }

        // Remove all Relationships for this account.
        DeleteBuilder<Relationship, Integer> relationshipDeleteBuilder =
          relationshipDao.deleteBuilder();
        // Relationships are likewise deleted and rebuilt, so ones dropped from the JSON disappear.
        relationshipDeleteBuilder.where().eq("accountID", id);
        relationshipDeleteBuilder.delete();

        // Save the Relationships.
        JSONObject jRelationships = jAccount.optJSONObject("relationships");
        if (jRelationships != null) {
          Iterator<String> keys = jRelationships.keys();

          // Group names map to types; "Parents" and "Parents/Guardians" both become PARENT and
          // unknown keys become OTHER.
          Map<String, Relationship.Type> typeMap = new HashMap<>();
          typeMap.put("Students", Relationship.Type.STUDENT);
          typeMap.put("Parents", Relationship.Type.PARENT);
          typeMap.put("Parents/Guardians", Relationship.Type.PARENT);
          typeMap.put("Spouse", Relationship.Type.SPOUSE);

          while (keys.hasNext()) {
            String key = keys.next();
            Relationship.Type type =
              typeMap.containsKey(key) ? typeMap.get(key) : Relationship.Type.OTHER;

            // Every value under "relationships" must be an array; optJSONArray returns null
            // otherwise and the length call below would throw.
            JSONArray jaRelps = jRelationships.optJSONArray(key);

            for (int i = 0; i < jaRelps.length(); i++) {
              JSONObject jRelation = jaRelps.optJSONObject(i);
              Relationship relationship = new Relationship(account, type, jRelation);

              // If a stored row matches the new relationship's fields, its id is reused so
              // createOrUpdate updates that row instead of inserting a second one.
              List<Relationship> existing = relationshipDao.queryForMatchingArgs(relationship);
              if (!existing.isEmpty()) {
                relationship.setId(existing.get(0).getId());
              }

              relationshipDao.createOrUpdate(relationship);
            }
          }
        }

        // The account row is written after its children; refresh reloads it so the eager
        // collections include the rows just saved.
        accountsDao.createOrUpdate(account);
        accountsDao.refresh(account);

        // Update the last updated date
        PLUtil.setUpdatedTime(PLUtil.Resource.ACCOUNT, id);
        return account;
      }
    });
  }
}
