/*
 * Maps a feed row in the "Feed" table through ORMLite annotations, builds feeds from server JSON,
 * and picks an icon drawable for a feed type string. The one-argument fromJSON looks up the
 * Organization by the JSON's organizationID and hands it to the two-argument overload. That
 * overload returns null when it gets no organization, so every feed it builds has its organization
 * set. getFilterString exposes the name to PLFilter.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLFilter;
import net.dorrilin.common.R;

import org.json.JSONObject;

@DatabaseTable(tableName = "Feed")
public class Feed implements PLFilter.PLFilterable, BasicInfo {
    public String toString(){
        return String.format("<Feed:%s>", getId());
    }

    @DatabaseField(columnName = "_id", id = true)
    private int id;

    @DatabaseField
    private String name;

    /**
     * Stored as the organization's id in the organizationID column; with foreignAutoRefresh,
     * ORMLite loads the full Organization row whenever a Feed is read.
     */
    @DatabaseField(columnName = "organizationID", foreign = true, foreignAutoRefresh = true)
    private Organization organization;
    @DatabaseField
    private String url;

    @DatabaseField
    private String type;

    /**
     * Boxed, but fromJSON fills it with optInt, so a missing mashID key gives 0 rather than null.
     */
    @DatabaseField
    private Integer mashID;

    public static Feed fromJSON(JSONObject jFeed){
        Organization o = DatabaseUtil.queryForId(Organization.class, jFeed.optInt("organizationID"));
        return fromJSON(jFeed, o);
    }

    /**
     * Matching is exact and case-sensitive, so "rss" or an unknown type falls to the default icon.
     * A null type throws NullPointerException, because a String switch cannot take null.
     */
    public static int getTypeImageResource(final String type) {
        switch (type) {
            case "RSS":
                return R.drawable.ic_rss;
            case "TWITTER":
                return R.drawable.ic_twitter_new2;
            case "FACEBOOK":
                return R.drawable.ic_facebook_new;
            case "FLICKR":
                return R.drawable.ic_flickr_small;
            case "YOUTUBE":
                return R.drawable.ic_youtube;
            case "INSTAGRAM":
                return R.drawable.ic_instagram_small;
            case "SCHOOLWIRES":
                return R.drawable.ic_website_new;
            default:
                return R.drawable.ic_parentlink_small;
        }
    }

    /**
     * Returns null when o is null, so callers must skip null results. Missing keys take org.json
     * defaults: feedID and mashID become 0, and name, url and type become "".
     */
    public static Feed fromJSON(JSONObject jFeed, Organization o){
        if(o == null) return null;
        Feed result = new Feed();
        result.id = jFeed.optInt("feedID");
        result.name = jFeed.optString("name");
        result.url = jFeed.optString("url");
        result.mashID = jFeed.optInt("mashID");
        result.type = jFeed.optString("type");
        result.organization = o;
        return result;
    }

    @Override
    public String getFilterString() {
        // The name is the only text PLFilter matches; it can be null on a Feed built by the no-arg
        // constructor and left unset.
        return name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Integer getMashID() {
        return mashID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Organization getOrganization() {
        return organization;
    }

    public void setOrganization(Organization organization) {
        this.organization = organization;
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
}
