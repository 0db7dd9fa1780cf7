/*
 * Builds recipient groups from server JSON, stores them per organization, and reads them back
 * sorted by a display position the caller gives. fromJSON sets the key, the display fields, the
 * owning Organization and the order index. getGroupsForOrg and getAllGroups query the stored rows
 * by that order and wrap them as HeaderItemRow lists. Hashing and equality are derived from the
 * id, the organization's id and the name, and toString and getDescription also read the
 * organization, so these fields must be set before those methods are called.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLFilter;
import net.dorrilin.common.util.HeaderItemRow;

import org.json.JSONObject;

@DatabaseTable(tableName = "RecipientGroup")
public class RecipientGroup implements Serializable, PLFilter.PLFilterable {
    @DatabaseField(id = true, columnName = "_id")
    private String id;

    @DatabaseField
    private String count;

    @DatabaseField
    private String name;

    @DatabaseField
    private String type;

    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "organizationID")
    private Organization organization;

    @DatabaseField
    private Integer roleID;

    @DatabaseField
    private Integer order;

    @DatabaseField
    private Integer removeWithGroupID;

    public RecipientGroup() { }

    /**
     * The order argument is the caller's position for this group, and it drives the sort in both
     * queries below.
     */
    public static RecipientGroup fromJSON(JSONObject jGroup, Organization org, int order) {
        RecipientGroup group = new RecipientGroup();
        // A groupID key is preferred and its integer value is converted to text, so {"groupID":
        // 42} gives "42". Without that key, the string under "id" is used.
        group.id = jGroup.has("groupID")
                ? Integer.toString(jGroup.optInt("groupID"))
                : jGroup.optString("id");
        group.name = jGroup.optString("name");
        group.count = jGroup.optString("count");
        group.type = jGroup.optString("type");
        group.organization = org;
        group.order = order;

        // roleID stays null when the JSON has no roleID key, so a missing role can be told apart
        // from role 0.
        if (jGroup.has("roleID")) {
            group.roleID = jGroup.optInt("roleID");
        }

        return group;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return name + " Group at " + organization.getName();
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

    public Integer getRoleID() {
        return roleID;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return name + "(" + count + ") - " + organization.getName();
    }

    @Override
    public int hashCode() { return id.hashCode() * 123 + organization.getId() * 343 + name.hashCode() * 321; }

    @Override
    public boolean equals(Object obj) {
        // Compares the combined hash codes, so two groups with the same id, organization id and
        // name are equal.
        return (obj instanceof RecipientGroup) && hashCode() == obj.hashCode();
    }

    @Override
    public String getFilterString() {
        return name;
    }

    public static List<HeaderItemRow<RecipientGroup>> getGroupsForOrg(final Organization org) {
        return DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<List<HeaderItemRow<RecipientGroup>>>() {
            @Override
            public List<HeaderItemRow<RecipientGroup>> databaseTransaction(Data db) throws SQLException {
                // Sorts ascending by the stored order column, keeping only rows whose
                // organizationID column holds the given organization's id.
                QueryBuilder<RecipientGroup, String> qb = db.getRecipientGroups()
                        .queryBuilder().orderBy("order", true);
                qb.where().eq("organizationID", org.getId());
                return HeaderItemRow.wrapItemList(qb.query());
            }
        });
    }

    /**
     * Gets all the groups, sorted by display order.
     *
     * @return the groups in a list of header items.
     */
    public static List<HeaderItemRow<RecipientGroup>> getAllGroups() {
        return DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<List<HeaderItemRow<RecipientGroup>>>() {
            @Override
            public List<HeaderItemRow<RecipientGroup>> databaseTransaction(Data db) throws SQLException {
                // Uses the same ordering without the organization filter, so groups from different
                // organizations are interleaved by their order values.
                QueryBuilder<RecipientGroup, String> qb = db.getRecipientGroups()
                        .queryBuilder().orderBy("order", true);
                return HeaderItemRow.wrapItemList(qb.query());
            }
        });
    }
}
