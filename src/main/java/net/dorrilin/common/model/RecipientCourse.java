/*
 * Maps a course section from server JSON into the RecipientCourse table and reads the stored
 * sections back for display. fromJSON fills every column from the JSON object and ties the course
 * to its Organization. getAllCourses later queries the table in period order and wraps each course
 * in a HeaderItemRow. getOrganizationID reads the organization, so the organization must be set
 * before it is called.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.util.HeaderItemRow;

import org.json.JSONObject;

@DatabaseTable(tableName = "RecipientCourse")
public class RecipientCourse extends RecipientItem {

    @DatabaseField(id = true, columnName = "_id")
    private String id;

    @DatabaseField
    private String sectionID;

    @DatabaseField
    private String fullDisplayName;

    @DatabaseField
    private String displayName;

    @DatabaseField
    private String courseName;

    @DatabaseField
    private String period;

    @DatabaseField
    private String initials;

    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "organizationID")
    private Organization organization;

    public RecipientCourse() { }

    /**
     * optString returns an empty string for a missing key, so absent fields are stored as ""
     * rather than null. The uniqueID value becomes the primary key.
     */
    public static RecipientCourse fromJSON(JSONObject jCourse, Organization organization) {
        RecipientCourse course = new RecipientCourse();
        course.id = jCourse.optString("uniqueID");
        course.sectionID = jCourse.optString("sectionID");
        course.fullDisplayName = jCourse.optString("fullDisplayName");
        course.displayName = jCourse.optString("displayName");
        course.courseName = jCourse.optString("courseName");
        course.period = jCourse.optString("period");
        course.initials = jCourse.optString("initials");
        course.organization = organization;

        return course;
    }

    public String getID() {
        return id;
    }

    public String getSectionID() {
        return sectionID;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getFullDisplayName() {
        return fullDisplayName;
    }

    public String getCourseName() {
        return courseName;
    }

    public String getPeriod() {
        return period;
    }

    public String getPeriodName() {
        return "Period " + period;
    }

    /**
     * Builds a short label from the period. For example, period "3" gives "P3", while
     * getPeriodName gives "Period 3".
     */
    public String getPrefix() {
        return "P" + period;
    }

    public String getInitials() {
        return initials;
    }

    /**
     * foreignAutoRefresh loads the organization along with the row, and its integer id is turned
     * into text here.
     */
    public String getOrganizationID() {
        return Integer.toString(organization.getId());
    }

    public Organization getOrganization() {
        return organization;
    }

    /**
     * Gets all the courses and sorts them by period.
     *
     * @return the list of course items.
     */
    public static List<HeaderItemRow<RecipientCourse>> getAllCourses() {
        return DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<List<HeaderItemRow<RecipientCourse>>>() {
            @Override
            public List<HeaderItemRow<RecipientCourse>> databaseTransaction(Data db) throws SQLException {
                // The first sort term is true for a null or empty period, so courses without a
                // period sort after all others. The rest are ordered by period, then by sectionID.
                // For periods "2", "" and "1" the order is "1", "2", then "".
                List<RecipientCourse> courses = db.getRecipientCourses().queryBuilder()
                        .orderByRaw("period is null or period = \"\", period asc, sectionID asc").query();
                return HeaderItemRow.wrapItemList(courses);
            }
        });
    }
}
