/*
 * Represents one entry, a link or a folder, in an organization's resource list; it is built from
 * server JSON, stored through ORMLite and filtered by name. fromJSON decides the icon kind,
 * forcing "AUDIO" when the URL's extension maps to an audio MIME type and otherwise taking the
 * server's iconID, which is also kept unchanged in originalIcon. getImageUrl and getDefaultIcon
 * both branch on that icon kind, and isA checks it against both the derived and the original icon.
 */
package net.dorrilin.common.model;

import android.webkit.MimeTypeMap;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLFilter;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.R;

import org.json.JSONObject;

@DatabaseTable(tableName = "DistrictResource")
public class DistrictResource implements Serializable, PLFilter.PLFilterable {
    @DatabaseField(columnName="_id", id=true)
    private int id;
    
    @DatabaseField
    private String name;
    
    @DatabaseField
    private String type;
    
    @DatabaseField
    private String icon;
    
    @DatabaseField
    private String thumbnail;
    
    @DatabaseField
    private String originalIcon;
    
    @DatabaseField
    private int order;
    
    /**
     * With foreignAutoRefresh, ORMLite loads the organization row whenever this row is read.
     */
    @DatabaseField(foreign=true, columnName="organizationID", foreignAutoRefresh = true)
    private Organization organization;
    
    @DatabaseField
    private String url;
    
    @DatabaseField
    private int parentLinkID;
    
    @DatabaseField
    private String previewUrl;
    
    @DatabaseField
    private String iconUrl;
    
    @Override
    public String toString() {
        return String.format("<DistrictResource:%s>", this.id);
    }

    public static DistrictResource fromJSON(JSONObject json) {
        DistrictResource resource = new DistrictResource();
        // A missing customLinkID gives 0, as do parentID and order.
        resource.id = json.optInt("customLinkID");
        resource.name  = json.optString("name");
        resource.url = json.optString("url");
        resource.thumbnail = json.optString("thumbnail");
        resource.parentLinkID = json.optInt("parentID");
        resource.previewUrl = json.optString("previewUrl");
        resource.iconUrl = json.optString("iconURL");
        resource.originalIcon = json.optString("originalIconID");
        resource.type = json.optString("type");
        resource.order = json.optInt("order", 0);
        // For a url ending in "talk.mp3" the extension is "mp3", the MIME type starts with "audio"
        // and icon becomes "AUDIO", ignoring iconID. No extension or an unknown one gives a null
        // MIME type, and iconID is used.
        String ext = MimeTypeMap.getFileExtensionFromUrl(resource.url);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        if (mime != null && mime.startsWith("audio")) {
            resource.icon = "AUDIO";
        } else {
            resource.icon = json.optString("iconID");
        }
        // A detached Organization with only id and name set, not loaded from the database; the
        // two-argument fromJSON replaces it.
        resource.organization = new Organization();
        resource.organization.setId(json.optInt("orgID"));
        resource.organization.setName(json.optString("orgName"));
        
        return resource;
    }
    
    public static DistrictResource fromJSON(JSONObject json, Organization org) {
        DistrictResource resource = fromJSON(json);
        resource.organization = org;
        return resource;
    }
    
    public static DistrictResource withID(Integer resourceID) {
        // resourceID is unboxed, so it must not be null.
        return DatabaseUtil.queryForId(DistrictResource.class, resourceID.intValue());
    }
    
    /**
     * icon must be non-null; fromJSON always sets it. A CUSTOM icon gives thumbnail when thumb is
     * set and the thumbnail passes PLUtil.validateString, otherwise iconUrl. WEB gives previewUrl,
     * and every other kind gives thumbnail.
     */
    public String getImageUrl(boolean thumb) {
        if (this.icon.equals("CUSTOM")) {
            if (thumb && PLUtil.validateString(thumbnail)) {
                return thumbnail;
            } else {
                return iconUrl;
            }
        } else if (this.icon.equals("WEB")) {
            return previewUrl;
        } else {
            return thumbnail;
        }
    }
    
    public boolean isA(String type) {
        // Checking originalIcon too means a resource switched to "AUDIO" still matches the icon id
        // the server sent.
        return this.icon.equals(type) || this.originalIcon.equals(type);
    }
    
    public boolean isFolder() {
        return this.type.equals("FOLDER");
    }
    
    public String getIcon() {
        return this.icon;
    }
    
    public void setIcon(String icon) {
        this.icon = icon;
    }
    
    /**
     * The match ignores case, so "PDF" and the "AUDIO" set by fromJSON both find a drawable. Any
     * other icon returns 0, meaning no default drawable.
     */
    public int getDefaultIcon() {
        String type = this.getIcon().toLowerCase();

        if ("pdf".equals(type)) {
            return R.drawable.resourceicon_pdf;
        } else if ("audio".equals(type)) {
            return R.drawable.resourceicon_audio;
        } else {
            return 0;
        }
    }
    
    public int getId() {
        return this.id;
    }
    
    public void setId(int id) {
        this.id = id;
    }
    
    public String getName() {
        return this.name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public Organization getOrganization() {
        return this.organization;
    }
    
    public void setOrganization(Organization org) {
        this.organization = org;
    }
    
    public String getThumbnail() {
        return this.thumbnail;
    }
    
    public void setThumbnail(String thumb) {
        this.thumbnail = thumb;
    }
    
    public String getUrl() {
        return this.url;
    }
    
    public void setUrl(String url) {
        this.url = url;
    }
    
    @Override
    public String getFilterString() {
        return this.name;
    }
}
