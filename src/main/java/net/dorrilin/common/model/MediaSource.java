/*
 * Maps a media source row in the "MediaSource" table and builds instances from server JSON tied to
 * an Organization. The one-argument fromJSON looks the organization up by organizationID and
 * delegates to the two-argument overload, which returns null without an organization.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLFilter;

import org.json.JSONObject;

@DatabaseTable(tableName = "MediaSource")
public class MediaSource implements PLFilter.PLFilterable, BasicInfo {

    public String toString(){
        return String.format("<MediaSource:%s>", getId());
    }

    @DatabaseField(columnName = "_id", id = true)
    private int id;

    @DatabaseField
    private String name;

    @DatabaseField(columnName = "organizationID", foreign = true, foreignAutoRefresh = true)
    private Organization organization;

    @DatabaseField
    private String type;

    public static MediaSource fromJSON(JSONObject jMediaSource){
        Organization o = DatabaseUtil.queryForId(Organization.class, jMediaSource.optInt("organizationID"));
        return fromJSON(jMediaSource, o);
    }

    /**
     * Returns null when o is null. Here the id comes from the "id" key, and missing keys give 0 or
     * "".
     */
    public static MediaSource fromJSON(JSONObject jMediaSource, Organization o){
        if(o == null) return null;
        MediaSource result = new MediaSource();
        result.id = jMediaSource.optInt("id");
        result.name = jMediaSource.optString("name");
        result.type = jMediaSource.optString("type");
        result.organization = o;
        return result;
    }

    @Override
    public String getFilterString() {
        // PLFilter matches on the name alone.
        return name;
    }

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
}
