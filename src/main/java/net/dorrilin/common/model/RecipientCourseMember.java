/*
 * Joins one course id to one student id as an ORMLite row.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Links a student (RecipientPerson) to a course (RecipientCourse).
 */
@DatabaseTable(tableName = "RecipientCourseMember")
public class RecipientCourseMember {

    @DatabaseField(id = true, columnName = "_id")
    private String id;

    @DatabaseField
    private String courseID;

    @DatabaseField
    private String studentID;

    public RecipientCourseMember() {
    }

    public RecipientCourseMember(String courseID, String studentID) {
        // The composite key, e.g. course "12" and student "345" give "12:345", gives one row per
        // pair, so the same pair always maps to the same key.
        this.id = courseID + ":" + studentID;
        this.courseID = courseID;
        this.studentID = studentID;
    }
}
