/*
 * An ORMLite entity for one day of a CafeteriaMenu, keyed by a string built from the menu id and
 * the date. updateFromJson needs the menu set first because it uses the menu's id to build the
 * key. The day's items are stored as JSON text with a transient parsed copy, and static helpers
 * pull a filtered image list and newline-joined item text from that JSON. fullMenuUrl builds a web
 * link for the day, but only for NUTRISLICE menus.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.dorrilin.common.DateUtil;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.util.ComparisonChain;
import net.dorrilin.common.util.Predicate;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.json.JSONArray;
import org.json.JSONObject;

@DatabaseTable(tableName = "CafeteriaMenuDay")
public class CafeteriaMenuDay implements Serializable, Comparable<CafeteriaMenuDay>
{
    /**
     * The key has the form "<menuId>-yyyy-MM-dd"; menu 7 gives "7-" followed by the date. This
     * makes one row per menu per calendar day.
     */
    @DatabaseField(columnName = "_id", id = true)
    private String id;

    @DatabaseField(dataType = DataType.DATE_TIME)
    private DateTime date;

    @DatabaseField(columnName = "menuID", foreign = true, foreignAutoRefresh = true)
    private CafeteriaMenu menu;

    @DatabaseField(canBeNull = true, columnName = "items", dataType = DataType.LONG_STRING)
    private String itemsString;
    /**
     * This is a parsed cache of itemsString, not persisted, and rebuilt lazily by getItems.
     */
    private transient JSONObject items;


    public CafeteriaMenuDay()
    {
    }

    public CafeteriaMenuDay(JSONObject json, CafeteriaMenu menu)
    {
        // The menu is assigned before updateFromJson because that method reads menu.getId() to
        // build the id.
        this.menu = menu;
        updateFromJson(json);
    }


    @Override
    public int compareTo(CafeteriaMenuDay another)
    {
        // Orders by date, and for the same date uses the CafeteriaMenu ordering, which is by name
        // and then organization name.
        return ComparisonChain.start().compare(getDate(), another.getDate())
                                      .compare(getMenu(), another.getMenu())
                                      .result();
    }

    /**
     * Returns null for any menu type other than NUTRISLICE. The extra info is expected to hold
     * "domain", the two slugs, and optionally a "urls" object.
     */
    public String fullMenuUrl()
    {
        boolean isNutrislice = menu.getMenuType().equals("NUTRISLICE");
        if (isNutrislice)
        {
            String domain = menu.getExtraInfo().optString("domain");
            String locationSlug = menu.getExtraInfo().optString("location_slug");
            String menuSlug = menu.getExtraInfo().optString("menu_slug");

            String template = null;
            JSONObject urls = menu.getExtraInfo().optJSONObject("urls");
            if (urls != null)
            {
                template = urls.optString("mobile_menu_by_date_url_template");
            }

            if (PLUtil.validateString(template))
            {
                String path = template.replace("{year}", DateUtil.formatDateTime(date, "yyyy", DateUtil.getLoginOrgTimezone()));
                path = path.replace("{month}", DateUtil.formatDateTime(date, "MM", DateUtil.getLoginOrgTimezone()));
                path = path.replace("{day}", DateUtil.formatDateTime(date, "dd", DateUtil.getLoginOrgTimezone()));

                return String.format(Locale.US, "http://%s%s", domain, path);
            }
            else
            {
                // Without a template, the path is built from the location slug, the menu slug and
                // the full yyyy-MM-dd date.
                return String.format("http://%s/mobile/%s/%s/%s", domain, locationSlug, menuSlug,
                                     DateUtil.formatDateTime(date, "yyyy-MM-dd", DateUtil.getLoginOrgTimezone()));
            }
        }

        return null;
    }

    public DateTime getDate()
    {
        return date;
    }

    public void setDate(DateTime date)
    {
        this.date = date;
    }

    public String getId()
    {
        return id;
    }

    public List<String> getImages()
    {
        return getImages(getItems());
    }

    public JSONObject getItems()
    {
        if (items == null)
        {
            items = PLUtil.parseJsonObject(itemsString, true);
        }

        return items;
    }

    public void setItems(JSONObject items)
    {
        this.items = items;

        if (items == null)
        {
            itemsString = null;
        }
        else
        {
            itemsString = items.toString();
        }
    }

    public String getItemsText()
    {
        return getItemsText(getItems());
    }

    public LocalDate getLocalDate()
    {
        // The date is converted to the organization's time zone before the calendar day is taken,
        // matching the zone it was parsed in, so the day does not shift.
        return date.withZone(DateUtil.getLoginOrgTimezone()).toLocalDate();
    }

    public CafeteriaMenu getMenu()
    {
        return menu;
    }

    public void updateFromJson(JSONObject json)
    {
        date = DateUtil.parseDateTime(json.optString("date"),
                                      "yyyy-MM-dd",
                                      DateUtil.getLoginOrgTimezone());

        setItems(json.optJSONObject("items"));

        // Built after the date is parsed, because the key includes the formatted date.
        id = String.format("%s-%s", menu.getId(),
                           DateUtil.formatDateTime(date, "yyyy-MM-dd", DateUtil.getLoginOrgTimezone()));
    }

    public static CafeteriaMenuDay fromJSON(JSONObject jObj, CafeteriaMenu menu)
    {
        return new CafeteriaMenuDay(jObj, menu);
    }


    public static List<String> getImages(JSONObject items)
    {
        // "items": {
        //   "images": []
        // }

        if (items != null)
        {
            // Strings that fail validateString are dropped from the "images" array. A null items
            // object gives an empty, modifiable list.
            return PLUtil.filter(PLUtil.stringListFromJSONArray(items.optJSONArray("images")),
                                 new Predicate<String>()
                                 {
                                     @Override
                                     public boolean apply(String aString)
                                     {
                                         return PLUtil.validateString(aString);
                                     }
                                 });
        }

        return new ArrayList<String>();
    }

    public static String getItemsText(JSONObject items)
    {
        // "items": {
        //   "menu_items": []
        // }

        if (items != null)
        {
            JSONArray menuItems = items.optJSONArray("menu_items");
            if (PLUtil.validateJsonArray(menuItems))
            {
                // Joins the entries with newlines; ["Soup", "Salad"] gives "Soup\nSalad". Returns
                // "" when items is null or "menu_items" does not pass validateJsonArray.
                String str = menuItems.optString(0);
                for (int i = 1; i < menuItems.length(); i++)
                {
                    str += String.format("\n%s", menuItems.optString(i));
                }

                return str;
            }
        }

        return "";
    }
}
