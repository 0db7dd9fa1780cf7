/*
 * Describes one database row per alert type: the type string as key, an enabled flag, two
 * descriptions and a threshold string. The nested AlertType enum turns a type into a
 * NotificationManager ID, builds ticker text for a group of alerts, maps unknown names to Other
 * and lists the inbox types.
 */
package net.dorrilin.common.model;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.EnumSet;
import java.util.Random;

import net.dorrilin.common.R;

/** An AlertTrigger is a database record describing one kind of alert and its settings.
 */

@DatabaseTable(tableName = "AlertTrigger")
public class AlertTrigger {

    /** Kinds of alert. Unknown type names map to Other.
     * The declaration order determines notificationID().
     */

    public enum AlertType {
        /**
         * Inserting or reordering constants changes notificationID() for every later constant,
         * because those IDs are 100 plus the ordinal.
         */
        NewMessage,
        OrgStatusChange,
        AssignmentGraded,
        MissingAssignment,
        LowAssignmentScore,
        ClassGradeUpdate,
        ClassGradeDropped,
        CafeteriaBalance,
        SocialMediaAlert,
        SocialMediaQuestion,
        SocialMediaVip,
        Other,
        ReachNotification;

        /**
         * Shared source of the random IDs given to OrgStatusChange.
         */
        private static Random rand = new Random();

        /**
         * Six types (AssignmentGraded through CafeteriaBalance) format multiple_alerts_body with
         * the count and their own description; NewMessage and all others use
         * multiple_notifications_body with the count alone. For example, 3 MissingAssignment
         * alerts give multiple_alerts_body filled with 3 and the missing-assignment description.
         */
        public String multipleAlertsTickerText(Context context, int numAlerts) {
            String alertType;
            switch (this) {
                case AssignmentGraded:
                    alertType = context.getString(R.string.alert_description_assignment_graded);
                    return context.getString(R.string.multiple_alerts_body, numAlerts, alertType);
                case MissingAssignment:
                    alertType = context.getString(R.string.alert_description_missing_assignment);
                    return context.getString(R.string.multiple_alerts_body, numAlerts, alertType);
                case LowAssignmentScore:
                    alertType = context.getString(R.string.alert_description_low_score);
                    return context.getString(R.string.multiple_alerts_body, numAlerts, alertType);
                case ClassGradeUpdate:
                    alertType = context.getString(R.string.alert_description_class_grade_update);
                    return context.getString(R.string.multiple_alerts_body, numAlerts, alertType);
                case ClassGradeDropped:
                    alertType = context.getString(R.string.alert_description_class_grade_drop);
                    return context.getString(R.string.multiple_alerts_body, numAlerts, alertType);
                case CafeteriaBalance:
                    alertType = context.getString(R.string.alert_description_cafeteria_balance);
                    return context.getString(R.string.multiple_alerts_body, numAlerts, alertType);
                case NewMessage:
                    return context.getString(R.string.multiple_notifications_body, numAlerts);
                default:
                    return context.getString(R.string.multiple_notifications_body, numAlerts);
            }
        }

        /**
         * Other types get a fixed ID from 100 (NewMessage) to 112 (ReachNotification).
         * OrgStatusChange gets 1000 plus nextInt(MAX_VALUE - 999), which is 0 to MAX_VALUE - 1000,
         * so its ID lies in 1000..MAX_VALUE. Its IDs never collide with the fixed ones and usually
         * differ between calls, so each notification stands apart rather than replacing the last.
         */
        public int notificationID() {
            switch (this) {
                case OrgStatusChange:
                    return 1000 + rand.nextInt(Integer.MAX_VALUE - 999);
                default:
                    return 100 + ordinal();
            }
        }

        /**
         * valueOf needs the exact constant name, case included; any other name gives Other.
         */
        public static AlertType fromString(String typeName) {
            try {
                return valueOf(typeName);
            } catch (IllegalArgumentException e) {
                return Other;
            }
        }
        /**
         * A new EnumSet on each call, so callers can change it without affecting others.
         */
        public static EnumSet<AlertType> inboxAlertTypes() {
            return EnumSet.of(NewMessage,
                              AssignmentGraded,
                              MissingAssignment,
                              LowAssignmentScore,
                              ClassGradeDropped,
                              ClassGradeUpdate,
                              CafeteriaBalance);
        }
    }

    /**
     * ORMLite builds instances through this no-argument constructor when it reads rows.
     */
    public AlertTrigger() {}

    /**
     * enabled is a boxed Boolean and may be null.
     */
    public AlertTrigger(String type, String shortDescription, String longDescription, Boolean enabled, String threshold) {
        this.type = type;
        this.shortDescription = shortDescription;
        this.longDescription = longDescription;
        this.enabled = enabled;
        this.threshold = threshold;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public String getLongDescription() {
        return longDescription;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public String getThreshold() {
        return threshold;
    }

    public void setThreshold(String threshold) {this.threshold = threshold;}

    public String getType() {
        return type;
    }

    @Override
    public String toString() { return String.format("<AlertTrigger:%s>", type); }

    @DatabaseField
    private Boolean enabled;

    /**
     * The type string is the primary key, stored as _id, so there is one row per type.
     */
    @DatabaseField(columnName = "_id", id = true)
    private String type;

    @DatabaseField
    private String shortDescription;

    @DatabaseField
    private String longDescription;

    /**
     * Kept as text; parsing it is left to callers.
     */
    @DatabaseField
    private String threshold;

}
