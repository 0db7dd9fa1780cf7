/*
 * Maps a custom link row in the "CustomLink" table and fills it from server JSON. Every JSON
 * constructor goes through updateFromJson, which copies the fields and either takes the given
 * organization or looks one up by the JSON's "orgID" key. fromJson returns null when no
 * organization was resolved.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLFilter;

import org.json.JSONObject;

@DatabaseTable(tableName = "CustomLink")
public class Link implements PLFilter.PLFilterable, BasicInfo {

    public String toString(){
        return String.format("<CustomLink:%s>", getId());
    }

    /**
     * ORMLite builds rows read from the database through this no-arg constructor.
     */
    public Link(){
        super();
    }

    /**
     * Passing null makes updateFromJson look the organization up by orgID.
     */
    public Link(JSONObject jLink){
        this(jLink, null);
    }

    public Link(JSONObject jLink, Organization org){
        super();
        updateFromJson(jLink, org);
    }

    /**
     * Missing keys take org.json defaults: the id becomes 0 and the strings become "". A
     * caller-supplied org takes precedence, so the JSON's orgID is ignored whenever org is
     * non-null.
     */
    public void updateFromJson(JSONObject jLink, Organization org){
        id = jLink.optInt("customLinkID");
        name = jLink.optString("name");
        url = jLink.optString("url");
        type = jLink.optString("type");

        if(org != null) organization = org;
        else organization = DatabaseUtil.queryForId(Organization.class, jLink.optInt("orgID"));
    }

    @DatabaseField(columnName = "_id", id = true)
    private int id;

    @DatabaseField
    private String name;

    @DatabaseField
    private String url;

    @DatabaseField
    private String type;

    @DatabaseField(columnName = "organizationID", foreign = true, foreignAutoRefresh = true)
    private Organization organization;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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

    @Override
    public String getFilterString() {
        return name;
    }

    /**
     * The constructor always runs; the link is thrown away and null returned when neither org nor
     * the orgID lookup supplied an organization.
     */
    public static Link fromJson(JSONObject jLink, Organization org){
        Link result = new Link(jLink, org);
        if(result.organization == null) return null;
        return result;
    }

}
