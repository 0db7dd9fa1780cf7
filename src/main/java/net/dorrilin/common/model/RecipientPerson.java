/*
 * Holds the people who can receive messages, filled from server JSON, and builds the student list
 * with each student's course IDs. fromJSON copies the stored columns but leaves courses null,
 * because courses is not a database column. Only the full constructor sets courses, and
 * getAllStudents uses that constructor for each row of its raw query. The name serves as the
 * filter string.
 */
package net.dorrilin.common.model;

import android.database.Cursor;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLFilter;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.util.HeaderItemRow;

import org.json.JSONObject;

@DatabaseTable(tableName = "RecipientPerson")
public class RecipientPerson implements Serializable, PLFilter.PLFilterable {

    @DatabaseField(id = true, columnName = "_id")
    private String id;

    @DatabaseField
    private String name;

    @DatabaseField
    private String firstName;

    @DatabaseField
    private String lastName;

    @DatabaseField
    private String initials;

    @DatabaseField
    private String role;

    @DatabaseField
    private String pictureUrl;

    @DatabaseField
    private String externalID;

    /**
     * Not persisted. It holds course IDs only for objects built by getAllStudents.
     */
    String[] courses;

    public RecipientPerson() { }

    public RecipientPerson(
            String id,
            String name,
            String firstName,
            String lastName,
            String initials,
            String role,
            String pictureUrl,
            String externalID,
            String[] courses) {
            this.id = id;
            this.name = name;
            this.firstName = firstName;
            this.lastName = lastName;
            this.initials = initials;
            this.role = role;
            this.pictureUrl = pictureUrl;
            this.externalID = externalID;
            this.courses = courses;
    }

    /**
     * optString turns missing keys into empty strings. The JSON key "pictureURL" fills the
     * pictureUrl column.
     */
    public static RecipientPerson fromJSON(JSONObject jPerson) {
        RecipientPerson person = new RecipientPerson();
        person.id = jPerson.optString("personID");
        person.name = jPerson.optString("name");
        person.firstName = jPerson.optString("firstName");
        person.lastName = jPerson.optString("lastName");
        person.initials = jPerson.optString("initials");
        person.role = jPerson.optString("role");
        person.pictureUrl = jPerson.optString("pictureURL");
        person.externalID = jPerson.optString("externalID");

        return person;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getInitials() {
        return initials;
    }

    public String getRole() {
        return role;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public String getExternalID() {
        return externalID;
    }

    public String[] getCourses() {
        return courses;
    }

    @Override
    public String getFilterString() {
        return name;
    }

    public static List<HeaderItemRow<RecipientPerson>> getAllStudents() {
        return DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<List<HeaderItemRow<RecipientPerson>>>() {
            @Override
            public List<HeaderItemRow<RecipientPerson>> databaseTransaction(Data db) throws SQLException {
                List<RecipientPerson> students = new ArrayList<>();
                // Selects people whose role is "STUDENT" and inner-joins RecipientCourseMember on
                // studentID, so a student with no course membership is left out. Grouping by
                // person joins each student's distinct course IDs into one comma-separated
                // "courses" column. The rows come back ordered by last name, then first name.
                Cursor cursor = Data.rawQuery("select  r.*, group_concat(distinct rcm.courseID) as courses " +
                        "from RecipientPerson r " +
                        "inner join RecipientCourseMember rcm on rcm.studentID = r._id " +
                        "where role = \"STUDENT\" group by r._id order by r.lastName, r.firstName;", db);
                try {
                    // Each column is looked up by name, so the column order produced by select r.*
                    // does not matter here.
                    while (cursor.moveToNext()) {
                        String id = cursor.getString(cursor.getColumnIndex("_id"));
                        String name = cursor.getString(cursor.getColumnIndex("name"));
                        String firstName = cursor.getString(cursor.getColumnIndex("firstName"));
                        String lastname = cursor.getString(cursor.getColumnIndex("lastName"));
                        String initials = cursor.getString(cursor.getColumnIndex("initials"));
                        String role = cursor.getString(cursor.getColumnIndex("role"));
                        String pictureUrl = cursor.getString(cursor.getColumnIndex("pictureUrl"));
                        String externalID = cursor.getString(cursor.getColumnIndex("externalID"));
                        String coursesString = cursor.getString(cursor.getColumnIndex("courses"));
                        // For "c1,c2" this gives ["c1", "c2"]. A value that fails validateString
                        // leaves courses null.
                        String[] courses = PLUtil.validateString(coursesString) ? coursesString.split(",") : null;

                        // The students list already follows the query's name order, so no sort is
                        // needed afterwards.
                        students.add(new RecipientPerson(id, name, firstName, lastname, initials, role, pictureUrl, externalID, courses));
                    }

                    return HeaderItemRow.wrapItemList(students);
                } finally {
                    // Closing in finally releases the cursor even when reading a row throws, after
                    // the wrapped list has been built.
                    cursor.close();
                }
            }
        });
    }
}
