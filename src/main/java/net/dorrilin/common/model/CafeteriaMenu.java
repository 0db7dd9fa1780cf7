/*
 * An ORMLite entity for the "CafeteriaMenu" table, built from JSON. The constructor reads id and
 * type and hands every other field to updateFromJson, so a later updateFromJson keeps id and type.
 * The extra info is persisted as a text column with a transient parsed JSONObject cached beside
 * it, and the organization's name is copied into orgName whenever the organization is set. Menus
 * sort by name, then by organization name.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import net.dorrilin.common.DateUtil;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.util.ComparisonChain;

import org.joda.time.DateTime;
import org.json.JSONObject;

@DatabaseTable(tableName = "CafeteriaMenu")
public class CafeteriaMenu implements BasicInfo, Serializable, Comparable<CafeteriaMenu>
{
    @DatabaseField(columnName = "_id", id = true)
    private int id;

    @DatabaseField
    private String name;

    @DatabaseField
    private String orgName;

    @DatabaseField
    private String menuType;

    /**
     * This column cannot be null, so updateFromJson or setLastUpdated must run before the menu is
     * stored.
     */
    @DatabaseField(canBeNull = false, dataType = DataType.DATE_TIME)
    private DateTime lastUpdated;

    @DatabaseField(columnName = "organizationID", foreign = true, foreignAutoRefresh = true)
    private Organization organization;

    /**
     * This stored text is the persisted form of extraInfo. The transient field below is only a
     * parsed cache and is rebuilt from this text after the object is loaded or deserialized.
     */
    @DatabaseField(canBeNull = true, columnName = "extraInfo", dataType = DataType.LONG_STRING)
    private String extraInfoString;
    private transient JSONObject extraInfo;


    public CafeteriaMenu()
    {
    }

    public CafeteriaMenu(JSONObject json, Organization organization)
    {
        id = json.optInt("id");
        menuType = json.optString("type");
        updateFromJson(json, organization);
    }


    @Override
    public int compareTo(CafeteriaMenu another)
    {
        // Orders by menu name first and uses the organization name only to break ties.
        return ComparisonChain.start().compare(getName(), another.getName())
                                      .compare(getOrgName(), another.getOrgName())
                                      .result();
    }

    public JSONObject getExtraInfo()
    {
        // Parses the stored text on first use and caches the result. If parsing returns null, it
        // tries again on the next call.
        if (extraInfo == null)
        {
            extraInfo = PLUtil.parseJsonObject(extraInfoString, true);
        }

        return extraInfo;
    }

    public void setExtraInfo(JSONObject extraInfo)
    {
        // Sets the cache and the stored text together so they stay consistent; a null clears both.
        this.extraInfo = extraInfo;

        if (extraInfo == null)
        {
            extraInfoString = null;
        }
        else
        {
            extraInfoString = extraInfo.toString();
        }
    }

    @Override
    public int getId()
    {
        return id;
    }

    public DateTime getLastUpdated()
    {
        return lastUpdated;
    }

    public void setLastUpdated(DateTime lastUpdated)
    {
        this.lastUpdated = lastUpdated;
    }

    public String getMenuType()
    {
        return menuType;
    }

    public void setMenuType(String menuType)
    {
        this.menuType = menuType;
    }

    @Override
    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getOrgName()
    {
        return orgName;
    }

    @Override
    public Organization getOrganization()
    {
        return organization;
    }

    public void setOrganization(Organization organization)
    {
        this.organization = organization;

        // orgName is copied here so that sorting and display do not need the foreign Organization
        // to be loaded; a null organization gives an empty name.
        if (organization == null)
        {
            orgName = "";
        }
        else
        {
            orgName = organization.getName();
        }
    }

    public void updateFromJson(JSONObject json)
    {
        updateFromJson(json, null);
    }

    public void updateFromJson(JSONObject json, Organization organization)
    {
        setName(json.optString("name"));

        // An explicitly passed organization takes priority. Otherwise it is looked up by the JSON
        // "organizationID", which is 0 when that key is absent.
        if (organization != null)
        {
            setOrganization(organization);
        }
        else
        {
            setOrganization(Organization.get(json.optInt("organizationID")));
        }

        setExtraInfo(json.optJSONObject("extraInfo"));

        // The pattern expects the time to end in a literal ".00", and the value is read in the
        // login organization's time zone.
        setLastUpdated(DateUtil.parseDateTime(json.optString("lastUpdate"),
                                              "yyyy-MM-dd HH:mm:ss.00",
                                              DateUtil.getLoginOrgTimezone()));
    }

    public static CafeteriaMenu fromJSON(JSONObject jObj, Organization organization)
    {
        return new CafeteriaMenu(jObj, organization);
    }
}
