/*
 * Links a parent, stored as a RecipientPerson, to the students it belongs to, and lists all
 * parents alphabetically. fromJSON keeps the personID as the key, the matching person, and the raw
 * comma-separated student ID string. The name, initials, picture and external ID getters all read
 * through to that person, so it must be set. getAllParents loads every row and then sorts the list
 * in memory.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.util.HeaderItemRow;

import org.json.JSONObject;

@DatabaseTable(tableName = "RecipientParent")
public class RecipientParent implements Serializable {

    @DatabaseField(id = true, columnName = "_id")
    private String id = null;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private RecipientPerson parentPerson = null;

    @DatabaseField
    private String studentIDs;

    public RecipientParent() { }

    public static RecipientParent fromJSON(JSONObject jParent, RecipientPerson person) {
        RecipientParent parent = new RecipientParent();
        parent.id = jParent.optString("personID");
        parent.parentPerson = person;
        parent.studentIDs = jParent.optString("studentIDs");

        return parent;
    }

    public String getID() {
        return id;
    }

    public RecipientPerson getParent() {
        return parentPerson;
    }

    /**
     * Splits the stored string on commas, so "12,34" gives ["12", "34"]. An empty string gives a
     * one-element array holding "", and a null string throws.
     */
    public String[] getStudentIDs() {
        return studentIDs.split(",");
    }

    public String getExternalID() {
        return parentPerson.getExternalID();
    }

    public String getId() {
        return id;
    }

    public String getInitials() {
        return parentPerson.getInitials();
    }

    public String getName() {
        return parentPerson.getName();
    }

    public String getLastName() {
        return parentPerson.getLastName();
    }

    public String getFirstName() {
        return parentPerson.getFirstName();
    }

    public String getPictureUrl() {
        return parentPerson.getPictureUrl();
    }

    public static List<HeaderItemRow<RecipientParent>> getAllParents() {
        List<HeaderItemRow<RecipientParent>> parents =
                DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<List<HeaderItemRow<RecipientParent>>>() {
            @Override
            public List<HeaderItemRow<RecipientParent>> databaseTransaction(Data db) throws SQLException {
                // foreignAutoRefresh loads each parent's person along with the row, and the
                // comparator below reads that person's names.
                return HeaderItemRow.wrapItemList(db.getRecipientParents().queryBuilder().query());
            }
        });

        // Sorts by last name, and by first name when last names match. String.compareTo is
        // case-sensitive. A parent with no linked person, or with null names, makes the sort
        // throw.
        Collections.sort(parents, new Comparator<HeaderItemRow<RecipientParent>>() {
            @Override
            public int compare(HeaderItemRow<RecipientParent> itemA, HeaderItemRow<RecipientParent> itemB) {
                int r = itemA.getItem().getLastName().compareTo(itemB.getItem().getLastName());
                if (r != 0) {
                    return r;
                }
                return itemA.getItem().getFirstName().compareTo(itemB.getItem().getFirstName());
            }
        });

        return parents;
    }
}
