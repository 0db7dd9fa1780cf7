/*
 * Organization is an ORMLite-persisted record built from server JSON, plus static helpers that
 * load, group and present many of them. LoadOrganizationsTask reads a one-second shared cache,
 * then the database, then the server when data is stale or absent, and saves server results
 * through saveOrganizations. Callers register through loadOrganizationsWithCompletion, and every
 * registered callback is served by one in-flight task. The getSortedOrgList methods bucket
 * organizations by type into flat header-then-rows lists through getSortedOrgListRet, and
 * getStatusText builds styled status labels. fetchImage serves an image from the file cache or
 * downloads it on a background task.
 */
package net.dorrilin.common.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.location.Location;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.Api;
import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.DateUtil;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLFilter;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.R;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.util.Joiner;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.TempCache;
import net.dorrilin.common.util.VolleyFuture;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Equality and equals() use the server id alone. compareTo orders case-insensitively by name, and
 * hashCode mixes id, name and type, so all three must be non-null before it is called.
 */
@DatabaseTable(tableName = "Organization")
public class Organization implements Comparable<Organization>, Serializable, PLFilter.PLFilterable {
    /**
     * The primary key comes from the server's "id", and createOrUpdate in saveOrganizations
     * matches rows on it.
     */
    @DatabaseField(columnName = "_id", id = true)
    protected Integer id;
    /**
     * The JSON constructor fills this with optInt, so a missing "parentID" is stored as 0 rather
     * than null.
     */
    @DatabaseField(columnName = "parent")
    protected Integer parentID;

    @DatabaseField(canBeNull = false)
    protected String name;
    @DatabaseField
    protected String shortName;
    @DatabaseField(canBeNull = false)
    protected String type;
    @DatabaseField
    protected String url;
    @DatabaseField
    protected String phone;
    @DatabaseField
    protected String fax;
    @DatabaseField
    protected String facebookUrl;
    @DatabaseField
    protected String email;

    @DatabaseField
    protected String addressLine1;
    @DatabaseField
    protected String addressLine2;
    @DatabaseField
    protected String city;
    @DatabaseField
    protected String state;
    @DatabaseField
    protected String zip;
    /**
     * The JSON constructor copies "countryID" here and stores null when that key is missing.
     */
    @DatabaseField(defaultValue="US")
    protected String country;

    /**
     * Latitude and longitude are kept as text and are only parsed into numbers by getLocation.
     */
    @DatabaseField
    protected String latitude;
    @DatabaseField
    protected String longitude;

    /**
     * The column default is true, but the JSON constructor stores false when "hasStaff" is
     * missing.
     */
    @DatabaseField(defaultValue="true")
    protected Boolean hasStaff;

    @DatabaseField
    protected String thumbnail;
    @DatabaseField
    protected String image;

    /**
     * principals, directoryRoleGroups and directoryInfo hold JSON array text. Their getters parse
     * it again on every call instead of caching the result.
     */
    @DatabaseField
    protected String principals;
    @DatabaseField
    protected String directoryRoleGroups;
    @DatabaseField
    protected String description;

    @DatabaseField
    protected String tags;

    /**
     * The three status fields feed the instance getStatusText, which parses statusStartTime in the
     * login organization's timezone.
     */
    @DatabaseField
    protected String statusName;
    @DatabaseField
    protected String statusDescription;
    @DatabaseField
    protected String statusStartTime;

    @DatabaseField
    protected String directoryInfo;

    public Organization() {
    }

    /**
     * Most string keys use optString with a null fallback, so a missing key stays null.
     * principals, directoryRoleGroups, description and tags use the one-argument form, which
     * returns an empty string for a missing key.
     */
    public Organization(JSONObject jOrg) {
        // optInt returns 0 for a missing or non-numeric id, so an object built here never has a
        // null id.
        id = jOrg.optInt("id");
        name = jOrg.optString("name", null);
        shortName = jOrg.optString("shortName", null);
        type = jOrg.optString("type", null);
        parentID = jOrg.optInt("parentID");

        url = jOrg.optString("url", null);
        phone = jOrg.optString("phoneNumber", null);
        fax = jOrg.optString("faxNumber", null);
        facebookUrl = jOrg.optString("facebookUrl", null);
        email = jOrg.optString("emailAddress", null);

        addressLine1 = jOrg.optString("addressLine1", null);
        addressLine2 = jOrg.optString("addressLine2", null);
        city = jOrg.optString("city", null);
        state = jOrg.optString("state", null);
        zip = jOrg.optString("postCode", null);
        country = jOrg.optString("countryID", null);

        latitude = jOrg.optString("latitude", null);
        longitude = jOrg.optString("longitude", null);
        hasStaff = jOrg.optBoolean("hasStaff", false);
        thumbnail = jOrg.optString("picThumbnailUrl", null);
        image = jOrg.optString("picUrl", null);

        principals = jOrg.optString("principals");
        directoryRoleGroups = jOrg.optString("directoryRoleGroups");
        description = jOrg.optString("description");
        tags = jOrg.optString("tags");

        statusName = jOrg.optString("statusName", null);
        statusDescription = jOrg.optString("statusDescription", null);
        statusStartTime = jOrg.optString("statusStartTime", null);

        directoryInfo = jOrg.optString("directoryInfo", null);
    }

    /**
     * Case-insensitive, so "abc" and "ABC" compare as equal. A null name on either side throws
     * NullPointerException.
     */
    @Override
    public int compareTo(Organization another) {
        return getName().compareToIgnoreCase(another.getName());
    }

    /**
     * Only the id decides equality, so two copies of one organization with different names are
     * equal. A null id on this object throws.
     */
    public boolean equals(Object other) {
        return (other instanceof Organization && id.equals(((Organization)other).getId()));
    }

    @Override
    public String toString() {
        return String.format("<Organization:%s>", id);
    }

    /**
     * A cached file is delivered synchronously, and fetchingOrgImage is not called in that case.
     * Otherwise fetchingOrgImage fires first, then the download result arrives later through
     * orgImageLoaded on the main thread.
     */
    public void fetchImage(boolean thumb, OrgImageLoadedCallback callback) {
        File imageFile = PLUtil.getCachedFile(thumb ? getThumbnail() : getImage());
        if (imageFile.exists()) {
            callback.orgImageLoaded(this, imageFile, thumb);
        } else {
            callback.fetchingOrgImage(this, thumb);
            new FetchOrgImageAsyncTask(this, thumb, callback).execute();
        }
    }

    public String getAddress(boolean oneLine) {
        String address = "";
        List<String> addressLines = new ArrayList<String>();
        if (PLUtil.validateString(addressLine1)) {
            addressLines.add(addressLine1);
            address += addressLine1 + "\n";
            if (PLUtil.validateString(addressLine2)) {
                addressLines.add(addressLine2);
                address += addressLine2 + "\n";
            }
        }
        // State and zip are appended whenever the city is valid, without checking them first.
        // Without a valid city, the multi-line form ends with the newline left after the last
        // street line.
        if (PLUtil.validateString(city)) {
            addressLines.add(city + " " + state + " " + zip);
            address += city + ", " + state + " " + zip;
        }
        return oneLine ? Joiner.on(", ").skipNulls().join(addressLines) : address;
    }

    public String getAddressLine1() {
        return addressLine1;
    }

    public void setAddressLine1(String addressLine1) {
        this.addressLine1 = addressLine1;
    }

    public String getAddressLine2() {
        return addressLine2;
    }

    public void setAddressLine2(String addressLine2) {
        this.addressLine2 = addressLine2;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns null when the stored text fails validateString. Otherwise it returns whatever
     * PLUtil.parseJsonArray yields for it.
     */
    public JSONArray getDirectoryInfo() {
        if (PLUtil.validateString(directoryInfo)) {
            return PLUtil.parseJsonArray(directoryInfo);
        } else {
            return null;
        }
    }

    public JSONArray getDirectoryRoleGroups() {
        if (PLUtil.validateString(directoryRoleGroups)) {
            return PLUtil.parseJsonArray(directoryRoleGroups);
        } else {
            return null;
        }
    }

    /**
     * Stores the array's JSON text so the getter can parse it back. A null argument throws
     * NullPointerException.
     */
    public void setDirectoryRoleGroups(JSONArray directoryRoleGroups) {
        this.directoryRoleGroups = directoryRoleGroups.toString();
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFacebookUrl() {
        return facebookUrl;
    }

    public void setFacebookUrl(String facebookUrl) {
        this.facebookUrl = facebookUrl;
    }

    public String getFax() {
        return fax;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    /**
     * PLFilter matches organizations by their name.
     */
    @Override
    public String getFilterString() {
        return name;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    /**
     * A null coordinate becomes 0, and a parsed NaN is also forced to 0. Text that does not parse
     * as a number makes the method return null. For example, latitude "40.1" with a null longitude
     * gives 40.1/0, while latitude "north" gives null.
     */
    public Location getLocation() {
        try {
            double lon = (longitude != null ? Double.parseDouble(longitude) : 0);
            double lat = (latitude != null ? Double.parseDouble(latitude) : 0);
            if (Double.isNaN(lon)) {
                lon = 0;
            }
            if (Double.isNaN(lat)) {
                lat = 0;
            }
            // The Location gets an empty provider name because it is built from stored fields, not
            // read from a device provider.
            Location location = new Location("");
            location.setLatitude(lat);
            location.setLongitude(lon);
            return location;
        } catch (NullPointerException | NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getParentID() {
        return parentID;
    }

    public void setParentID(Integer parentID) {
        this.parentID = parentID;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public JSONArray getPrincipals() {
        if (PLUtil.validateString(principals)) {
            return PLUtil.parseJsonArray(principals);
        } else {
            return null;
        }
    }

    public void setPrincipals(String principals) {
        this.principals = principals;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getStatusDescription() {
        return statusDescription;
    }

    public String getStatusName() {
        return statusName;
    }

    public String getStatusStartTime() {
        return statusStartTime;
    }

    /**
     * Uses the stored status fields with showAll false.
     */
    public CharSequence getStatusText() {
        return getStatusText(getStatusName(), getStatusDescription(), getStatusStartTime());
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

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

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    /**
     * Returns the raw Boolean, which is null on an object built with the no-argument constructor
     * and never set.
     */
    public Boolean hasStaff() {
        return hasStaff;
    }

    /**
     * Combines id, name and type as (id*31 + name hash)*13 + type hash. Any of the three being
     * null throws.
     */
    public int hashCode() {
        return (id * 31 + name.hashCode()) * 13 + type.hashCode();
    }

    public void setHasStaff(Boolean hasStaff) {
        this.hasStaff = hasStaff;
    }

    // ================================================================================
    // Methods
    // ================================================================================

    public static void cancelOrgLoadedCallback(String initiator) {
        // Only removes the callback registered under this key. A running LoadOrganizationsTask
        // carries on and still serves every other registered callback.
        removeOrganizationsLoadedCallback(initiator);
    }

    /**
     * Matching ignores case, so "OPEN" and "Open" both get the open color. Every other value gets
     * the "other" color, and a null status throws.
     */
    public static int colorForStatus(String status) {
        switch (status.toLowerCase()) {
            case "open":
                return PLUtil.getColor(R.color.org_status_open);
            case "closed":
                return PLUtil.getColor(R.color.org_status_closed);
            default:
                return PLUtil.getColor(R.color.org_status_other);
        }
    }

    /**
     * Blocks the calling thread on the Volley future until the server answers. It saves the result
     * and returns the built list, or null when the wait is interrupted or the request fails.
     */
    public static List<Organization> fetchAllFromServer() {
        PLUtil.loadingStarted(PLUtil.Resource.SCHOOLS);
        try {
            JSONArray orgsArr = Api.OrganizationsGet(false, new VolleyFuture()).get();
            List<Organization> ret = new ArrayList<>();
            // saveOrganizations also stores the admin permission lists and upserts every
            // organization before the list is returned.
            ret.addAll(Organization.saveOrganizations(orgsArr));
            PLUtil.loadingStopped(PLUtil.Resource.SCHOOLS);
            return ret;
        } catch (InterruptedException | ExecutionException e) {

        }
        return null;
    }

    /**
     * Primary-key lookup in the local database only; no server request is made.
     */
    public static Organization get(Integer orgID) {
        return DatabaseUtil.queryForId(Organization.class, orgID);
    }

    public static List<Organization> getOrganizations(Integer... orgIDs) {
        return getOrganizations(PLUtil.newArrayList(orgIDs));
    }

    public static List<Organization> getOrganizations(List<Integer> orgIDs) {
        return DatabaseUtil.queryByIntegerIDs(Organization.class, orgIDs);
    }

    /**
     * Gets a list of organizations from the database
     * (for use by an AdapterView with headers)
     */
    public static List<Object> getSortedOrgList(final PreparedQuery<Organization> filter) {
        // Runs the query inside DatabaseUtil's block. A null filter loads every row. The list is
        // grouped with the "MY" bucket enabled.
        List<Object> allOrgs = DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<List<Object>>() {
            @Override
            public List<Object> databaseTransaction(Data db) throws SQLException {
                Dao<Organization, Integer> orgDao = db.getOrganizations();
                List<Organization> orgs = filter == null ? orgDao.queryForAll() : orgDao.query(filter);
                return getSortedOrgListFromOrgs(orgs);
            }
        });
        // A null result from executeBlock is replaced with an empty list, so callers never receive
        // null.
        return allOrgs == null ? new ArrayList<Object>() : allOrgs;
    }

    /**
     * Gets a sorted list of organizations (for use by an AdapterView with headers)
     */
    public static List<Object> getSortedOrgListFromOrgs(List<Organization> allOrgs, boolean includeMy) {
        // Output alternates header strings with Organization rows, such as ["High Schools", orgA,
        // orgB, "Cities", orgC], and the final order comes from getSortedOrgListRet. The caller's
        // list is sorted in place.
        Map<String, List<Object>> orgMap = new HashMap<>(); // a list of orgs for each header
        Set<Integer> myOrgs = new HashSet<>();
        if (includeMy) {
            myOrgs.addAll(SettingsManager.getIntegerSet(Setting.MyOrgs));
        }

        // sort organizations alphabetically
        Collections.sort(allOrgs, new Comparator<Organization>() {
            @Override
            public int compare(Organization lhs, Organization rhs) {
                return lhs.getName().compareTo(rhs.getName());
            }
        });

        // Organizations are added to their buckets in the sorted order, so each header's rows stay
        // alphabetical.
        for (Organization org : allOrgs) {
            String type;
            // Membership in the MyOrgs setting wins, so a saved organization appears only under
            // the "MY" header and not under its own type.
            if (myOrgs.contains(org.getId())) {
                type = "MY";
            } else {
                type = org.getType();
            }
            if (!orgMap.containsKey(type)) {
                orgMap.put(type, new ArrayList<>());
            }
            orgMap.get(type).add(org);
        }

        return getSortedOrgListRet(orgMap);
    }

    public static List<Object> getSortedOrgListFromOrgs(List<Organization> allOrgs) {
        return getSortedOrgListFromOrgs(allOrgs, true);
    }

    /**
     * Gets a sorted list of organizations (for use by an AdapterView with headers)
     * (uses a raw db query returning rows, instead of fetching Organization objects)
     */
    public static List<Object> getSortedOrgListRawQuery(String query) {
        // When the stored data is stale, a blocking server refresh runs first so the query reads
        // fresh rows. The rows come back as ContentValues, not Organization objects.
        if (PLUtil.isResourceStale(PLUtil.Resource.SCHOOLS)) {
            fetchAllFromServer();
        }
        // The "MY" bucket is always applied here, and matching uses the query's "orgID" column.
        // The query must therefore return "orgID" and "type" columns, and its own ORDER BY decides
        // row order within each header.
        Set<Integer> myOrgs = SettingsManager.getIntegerSet(Setting.MyOrgs);
        Cursor allOrgs = DatabaseUtil.executeSelectQuery(query);
        Map<String, List<Object>> orgMap = new HashMap<>(); // a list of orgs for each header

        if (allOrgs != null) {
            while (allOrgs.moveToNext()) {
                ContentValues org = new ContentValues();
                // Copies the current cursor row into a standalone map so the data stays usable
                // after the cursor moves on and is closed.
                DatabaseUtils.cursorRowToContentValues(allOrgs, org);
                String type;
                if (myOrgs.contains(org.getAsInteger("orgID"))) {
                    type = "MY";
                } else {
                    type = org.getAsString("type");
                }
                if (!orgMap.containsKey(type)) {
                    orgMap.put(type, new ArrayList<>());
                }
                orgMap.get(type).add(org);
            }
            // The cursor is only closed when the query returned one; a null cursor yields an empty
            // result.
            allOrgs.close();
        }

        return getSortedOrgListRet(orgMap);
    }

    /**
     * Flattens the type buckets into header-then-rows order. Known types come in the fixed order
     * of orgTypes, and the "MY" bucket always leads. The map passed in is emptied of every known
     * type it contained.
     */
    public static List<Object> getSortedOrgListRet(Map<String, List<Object>> orgMap) {
        final Context ctx = PLApplication.getContext();
        // orgTypes, singularTypes and pluralTypes are parallel arrays, so an entry added to one
        // must be added at the same index in the other two.
        final String[] orgTypes = new String[]{
                "MY",
                "NATIONAL",       // Organization
                "ASSOCIATION",    // Organization
                "ORGANIZATION",   // Organization
                "STATE",          // Organization
                "COUNTY",         // Organization
                "CITY",           // Organization
                "DISTRICT",       // Organization
                "HIGH",           // School
                "MIDDLE",         // School
                "ELEMENTARY",     // School
                "DEPARTMENT",     // Organization
                "COMPANY",        // Organization
                "REGIONAL",       // Organization
                "OTHER"           // Organization
        };
        // The "MY" header fills the My_placeholder string with the organization label, in the
        // singular here and in the plural below.
        final String[] singularTypes = new String[]{
                ctx.getString(R.string.My_placeholder, PLUtil.getOrgLabel(false)),
                ctx.getString(R.string.National),
                ctx.getString(R.string.Association),
                ctx.getString(R.string.Organization),
                ctx.getString(R.string.State),
                ctx.getString(R.string.County),
                ctx.getString(R.string.City),
                ctx.getString(R.string.District),
                ctx.getString(R.string.High_School),
                ctx.getString(R.string.Middle_School),
                ctx.getString(R.string.Elementary_School),
                ctx.getString(R.string.Department),
                ctx.getString(R.string.Company),
                ctx.getString(R.string.Regional),
                ctx.getString(R.string.Other)
        };
        final String[] pluralTypes = new String[]{
                ctx.getString(R.string.My_placeholder, PLUtil.getOrgLabel(true)),
                ctx.getString(R.string.National),
                ctx.getString(R.string.Associations),
                ctx.getString(R.string.Organizations),
                ctx.getString(R.string.States),
                ctx.getString(R.string.Counties),
                ctx.getString(R.string.Cities),
                ctx.getString(R.string.District),
                ctx.getString(R.string.High_Schools),
                ctx.getString(R.string.Middle_Schools),
                ctx.getString(R.string.Elementary_Schools),
                ctx.getString(R.string.Departments),
                ctx.getString(R.string.Companies),
                ctx.getString(R.string.Regional),
                ctx.getString(R.string.Others)
        };

        // assemble list of orgs by type in their proper order
        List<Object> allOrgs = new ArrayList<>();
        for (int i = 0; i < orgTypes.length; i++) {
            List<Object> orgs = orgMap.get(orgTypes[i]);
            if (orgs != null && !orgs.isEmpty()) {
                // A bucket with exactly one row gets the singular header, and two or more get the
                // plural. For example, one HIGH row gives the High_School string, while three give
                // High_Schools.
                allOrgs.add(orgs.size() > 1 ? pluralTypes[i] : singularTypes[i]);
                allOrgs.addAll(orgs);
                // Removing handled types leaves only unrecognized types for the next loop.
                orgMap.remove(orgTypes[i]);
            }
        }

        // add any remaining orgs
        for (String type : orgMap.keySet()) {
            // Any type not in orgTypes uses its raw type string as the header. These trailing
            // groups follow HashMap iteration order, which is unspecified.
            allOrgs.add(type);
            allOrgs.addAll(orgMap.get(type));
        }

        return allOrgs;
    }

    /**
     * Short form with no description or time, so the result is just the colored bullet and the
     * title at 16dp.
     */
    public static CharSequence getStatusText(String statusName) {
        return getStatusText(statusName, null, null);
    }

    public static CharSequence getStatusText(String statusName, String statusDescription, String statusStartTime) {
        return getStatusText(statusName, statusDescription, statusStartTime, false);
    }

    /**
     * Produces a colored "●" bullet followed by the title, with color chosen by colorForStatus.
     * When showAll is true, the title is wrapped in All_orgs_status with the plural organization
     * label.
     */
    public static CharSequence getStatusText(String statusName, String statusDescription, String statusStartTime, boolean showAll) {

        String title = statusName;
        if (showAll) {
            title = PLApplication.getContext().getString(R.string.All_orgs_status, PLUtil.getOrgLabel(true), statusName);
        }

        String secondaryText = null;
        // A second line is built when either a description or a start time is given. The formatted
        // start time is always included then, and the description goes above it only if it passes
        // validateString. For example, "Snow day" plus a start time gives "Snow day\nMon, Jan 5,
        // 2015 7:00 AM".
        if (statusDescription != null || statusStartTime != null) {
            DateTime date = DateUtil.parseDateTime(statusStartTime, DateUtil.getLoginOrgTimezone());
            secondaryText = (PLUtil.validateString(statusDescription) ? statusDescription + "\n" : "") +
                    DateUtil.formatDateTime(date, "EEE, MMM d, yyyy h:mm a", DateUtil.getLoginOrgTimezone());
        }

        SpannableString first = new SpannableString("\u25cf ");
        first.setSpan(new ForegroundColorSpan(Organization.colorForStatus(statusName)), 0, first.length(), 0);

        CharSequence second;
        int firstSize;
        // With a single line, the bullet and title are both 16dp. With two lines, apply2LineStyle
        // styles the title and detail, and the bullet grows to 18dp to match the taller block.
        if (secondaryText == null) {
            firstSize = 16;
            SpannableString s = new SpannableString(title);
            s.setSpan(new AbsoluteSizeSpan(firstSize, true), 0, s.length(), 0);
            second = s;
        } else {
            firstSize = 18;
            second = PLUtil.apply2LineStyle(title, secondaryText);
        }
        // The bullet's size is applied after the branch because it depends on which layout was
        // chosen.
        first.setSpan(new AbsoluteSizeSpan(firstSize, true), 0, first.length(), 0);

        // TextUtils.concat keeps the spans of both parts in the returned text.
        return TextUtils.concat(first, second);
    }

    // ================================================================================
    // Organizations Loaded
    // ================================================================================

    public interface OrganizationsLoadedCallback {
        /**
         * Called on the main thread from onPostExecute with the loaded list. That list can be
         * empty or null if both the database and the server gave nothing.
         */
        void organizationsLoaded(List<Organization> organizations);
    }

    /**
     * Shared across tasks under the single key "orgs", so a load started within a second of a
     * successful one reuses its list without touching the database.
     */
    private static TempCache<String, List<Organization>> cache = new TempCache<>();
    /**
     * One callback per initiator key. Registering again under the same key replaces the earlier
     * callback instead of adding a second one.
     */
    private static Map<String, OrganizationsLoadedCallback> callbacks = new HashMap<>();

    private static void addOrganizationsLoadedCallback(String key, OrganizationsLoadedCallback callback) {
        callbacks.put(key, callback);
    }

    /**
     * Non-null while a load is running. It is set when a load starts and cleared in onPostExecute,
     * which limits loads to one at a time.
     */
    private static LoadOrganizationsTask loadOrgsTask;

    private static void removeOrganizationsLoadedCallback(String key) {
        callbacks.remove(key);
    }

    /**
     * A callback registered while a task is running joins that task and is called when it
     * finishes. Otherwise a new pooled task is started.
     */
    public static void loadOrganizationsWithCompletion(String key, OrganizationsLoadedCallback callback) {
        addOrganizationsLoadedCallback(key, callback);
        if (loadOrgsTask == null) {
            loadOrgsTask = new LoadOrganizationsTask();
            PLUtil.executePooledAsyncTask(loadOrgsTask);
        }
    }

    /**
     * Delivers organizations from the cache, the database or the server to every registered
     * callback, then clears itself so the next request starts anew.
     */
    public static class LoadOrganizationsTask extends AsyncTask<Void, Void, List<Organization>> {
        /**
         * Set only after a successful server fetch, and it decides whether ORGS_UPDATED is
         * broadcast.
         */
        boolean updated = false;

        public LoadOrganizationsTask() {
            PLLog.debug("Initializing new LoadOrganizationsTask");
        }

        @Override
        protected List<Organization> doInBackground(Void... params) {

            // A cache hit skips both the database and the server and leaves updated false, so no
            // broadcast follows.
            List<Organization> organizations = cache.get("orgs");
            if (organizations != null) {
                return organizations;
            }

            organizations = DatabaseUtil.queryForAll(Organization.class);
            // The server is asked when the SCHOOLS resource is stale or when the database returned
            // nothing usable. On success the refresh time is recorded, which keeps later loads off
            // the network until the data goes stale again.
            if (PLUtil.isResourceStale(PLUtil.Resource.SCHOOLS) || !PLUtil.validateCollection(organizations)) {
                try {
                    JSONArray orgsArr = Api.OrganizationsGet(false, new VolleyFuture()).get();
                    organizations = Organization.saveOrganizations(orgsArr);
                    PLUtil.setUpdatedTime(PLUtil.Resource.SCHOOLS);
                    updated = true;
                } catch (InterruptedException | ExecutionException e) {
                    // On failure the stored organizations, possibly none, are delivered and
                    // nothing is cached, so the next load tries again.
                    return organizations;
                }
            }
            // Kept for one second; TempCache takes the expiry in milliseconds.
            cache.put("orgs", organizations, 1000L);
            return organizations;
        }

        @Override
        protected void onPostExecute(List<Organization> organizations) {
            // Cleared before the callbacks run, so any loadOrganizationsWithCompletion call made
            // from here on starts a fresh task instead of attaching to this finished one.
            loadOrgsTask = null;
            // Pairs with the loadingStarted call in onPreExecute, on every path including failures
            // and cache hits.
            PLUtil.loadingStopped(PLUtil.Resource.SCHOOLS);

            if (updated) {
                // Receivers are only told when new server data was saved, not when the data came
                // from the cache or the database.
                PLUtil.sendBroadcast("ORGS_UPDATED");
            }

            // Each callback is removed right before it is called, so it fires once per
            // registration. The loop walks a copy, so a callback may register (for the next load)
            // or cancel others; a cancelled or replaced one is skipped.
            for (Iterator<Map.Entry<String, OrganizationsLoadedCallback>> it = new HashMap<>(callbacks).entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, OrganizationsLoadedCallback> pair = it.next();
                if (callbacks.get(pair.getKey()) != pair.getValue()) {
                    continue;
                }
                callbacks.remove(pair.getKey());
                PLLog.debug("Executing LoadOrganizationsTask callback with key " + pair.getKey());
                pair.getValue().organizationsLoaded(organizations);
            }
        }

        /**
         * Runs on the main thread before doInBackground, marking the SCHOOLS resource as loading.
         */
        @Override
        protected void onPreExecute() {
            PLUtil.loadingStarted(PLUtil.Resource.SCHOOLS);
        }
    }

    /**
     * Builds an Organization from each array element and upserts all of them in one transaction,
     * then returns the list. Rows the server no longer sends are left in the database. In the
     * admin app it also records which organization ids carry each permission.
     */
    private static List<Organization> saveOrganizations(JSONArray orgsArr) {
        final List<Organization> orgs = new ArrayList<>();
        boolean isAdminApp = PLUtil.isAdminApp();
        List<Integer> sendOrgs = new ArrayList<>();
        List<Integer> changeStatusOrgs = new ArrayList<>();
        List<Integer> manageSocialOrgs = new ArrayList<>();

        for (int i = 0; i < orgsArr.length(); i++) {
            JSONObject orgJson = orgsArr.optJSONObject(i);
            orgs.add(new Organization(orgJson));

            if (isAdminApp) {
                // Only the presence of each permission key counts; its value is never read, so a
                // key present with false still adds the id.
                if (orgJson.has("hasSendPermission")) {
                    sendOrgs.add(orgJson.optInt("id"));
                }
                if (orgJson.has("hasChangeOrgStatusPermission")) {
                    changeStatusOrgs.add(orgJson.optInt("id"));
                }
                if (orgJson.has("hasManageSocialMediaPermission")) {
                    manageSocialOrgs.add(orgJson.optInt("id"));
                }
            }
        }

        // Each list is written only when non-empty, so a response without any permission keys
        // leaves the earlier stored list unchanged.
        if (!sendOrgs.isEmpty()) {
            SettingsManager.setIntegerList(Setting.OrgsWithSendPermission, sendOrgs);
        }
        if (!changeStatusOrgs.isEmpty()) {
            SettingsManager.setIntegerList(Setting.OrgsWithChangeStatusPermission, changeStatusOrgs);
        }
        if (!manageSocialOrgs.isEmpty()) {
            SettingsManager.setIntegerList(Setting.OrgsWithManageSocialMediaPermission, manageSocialOrgs);
        }

        // createOrUpdate inserts new ids and overwrites existing rows with the same _id, and the
        // transaction applies the whole batch together.
        DatabaseUtil.executeTransactionBlock(new DatabaseUtil.DatabaseBlock<Object>() {
            @Override
            public Object databaseTransaction(Data db) throws SQLException {
                Dao<Organization, Integer> orgDao = db.getOrganizations();
                for (Organization orgObj : orgs) {
                    orgDao.createOrUpdate(orgObj);
                }
                return null;
            }
        });

        return orgs;
    }

    /**
     * Sorts in place so the login organization comes first, with the rest ordered by name ignoring
     * case. For example, with login id 7, [Beta, Alpha, #7 Zed] becomes [Zed, Alpha, Beta].
     */
    public static void sortOrganizationsByNameLoginOrgFirst(List<Organization> orgs) {
        // Sort org list
        final Integer topOrgID = PLUtil.getLoginOrgID();
        Collections.sort(orgs, new Comparator<Organization>() {
            @Override
            public int compare(Organization lhs, Organization rhs) {
                if (lhs.getId().equals(topOrgID)) {
                    return -1;
                } else if (rhs.getId().equals(topOrgID)) {
                    return 1;
                } else {
                    return (lhs.getName().compareToIgnoreCase(rhs.getName()));
                }
            }
        });
    }

    // ================================================================================
    // Fetch Org Image
    // ================================================================================

    private class FetchOrgImageAsyncTask extends AsyncTask<Void, Void, File> {
        private Organization org;
        private boolean thumbnail;
        private OrgImageLoadedCallback callback;

        public FetchOrgImageAsyncTask(Organization org, boolean thumbnail, OrgImageLoadedCallback callback) {
            this.org = org;
            this.thumbnail = thumbnail;
            this.callback = callback;
        }

        @Override
        protected File doInBackground(Void... voids) {
            // Downloads on a background thread from the same URL that fetchImage looked up in the
            // cache.
            return NetworkUtil.download(this.thumbnail ? org.getThumbnail() : org.getImage());
        }

        @Override
        protected void onPostExecute(File imageFile) {
            // Runs on the main thread and passes on whatever NetworkUtil.download returned,
            // without checking it.
            this.callback.orgImageLoaded(this.org, imageFile, this.thumbnail);
        }
    }

    /**
     * fetchingOrgImage is only called when no cached file exists and a download is about to start.
     * orgImageLoaded is then called once with the result.
     */
    public interface OrgImageLoadedCallback {
        void fetchingOrgImage(Organization org, boolean thumbnail);

        void orgImageLoaded(Organization org, File imageFile, boolean thumbnail);
    }
}
