package net.dorrilin.common.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.util.ComparisonChain;

import org.joda.time.DateTime;

/** A notification that has been installed in the NotificationManager.
 */
@DatabaseTable(tableName = "ActiveNotification")
public class ActiveNotification implements Comparable<ActiveNotification> {

    private static final String TAG = "ActiveNotification";

    /**
     * Primary key assigned by the database on insert; callers never need to set it before saving.
     */
    @DatabaseField(columnName = "_id", generatedId = true)
    private long id;

    /**
     * Holds AlertType.name(), so renaming an enum constant orphans existing rows from
     * deleteNotificationsWithType lookups.
     */
    @DatabaseField(index = true)
    private String alertType; // The originating AlertTrigger.AlertType, as a string.

    /**
     * Indexed because deleteNotificationsWithID queries on it. Together with alertType it forms
     * the tag/id pair used to cancel the system notification.
     */
    @DatabaseField(index = true)
    private int notificationID;

    @DatabaseField(dataType = DataType.DATE_TIME)
    private DateTime when;

    @DatabaseField
    private String accountID;

    @DatabaseField
    private String alertBody;

    /**
     * Orders by time first, then by body as a tiebreaker. Two rows with equal time and body
     * compare as 0 even if their ids differ.
     */
    @Override
    public int compareTo(ActiveNotification another) {
        return ComparisonChain.start().compare(when, another.when)
                                      .compare(alertBody, another.alertBody)
                                      .result();
    }

    public String getAccountID() {
        return accountID;
    }

    public void setAccountID(String accountID) {
        this.accountID = accountID;
    }

    public String getAlertBody() {
        return alertBody;
    }

    public void setAlertBody(String alertBody) {
        this.alertBody = alertBody;
    }

    public String getAlertType() {
        return alertType;
    }

    public void setAlertType(String alertType) {
        this.alertType = alertType;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getNotificationID() {
        return notificationID;
    }

    public void setNotificationID(int notificationID) {
        this.notificationID = notificationID;
    }

    public DateTime getWhen() {
        return when;
    }

    public void setWhen(DateTime when) {
        this.when = when;
    }

    /** Delete the given ActiveNotifications and their corresponding system notifications.
     * This function is private; the public-facing functions deleteNotificationsWith* should be
     * used instead.
     *
     * @param notifications ActiveNotifications to delete
     * @param dao Dao corresponding to ActiveNotifications table
     * @throws SQLException
     * @return the number of ActiveNotifications deleted.
     */
    private static int deleteNotifications(List<ActiveNotification> notifications,
                                           Dao<ActiveNotification, Integer> dao)
            throws SQLException {
        // The count is taken from the list, not from dao.delete results, so it reports rows
        // attempted rather than rows confirmed deleted. An empty list returns 0 and touches
        // nothing.
        int deleted = notifications.size();
        for (ActiveNotification n : notifications) {
            PLLog.verbose(TAG, String.format(Locale.US, "Deleting ActiveNotification. Type: %s. ID: %d. Body: %s", n.alertType, n.notificationID, n.alertBody));
            // The system notification is cancelled before the row is deleted. If dao.delete throws
            // partway through, earlier notifications are already gone from both places and later
            // ones remain in both.
            PLApplication.getNotificationManager().cancel(n.alertType, n.notificationID);
            dao.delete(n);
        }
        return deleted;
    }

    /** Delete all ActiveNotifications from the database
    * and cancel them all in the NotificationManager.
    *
    * @return number of notifications deleted.
    */
    public static int deleteAll() {
        // The database rows are cleared before cancelAll, and cancelAll clears every notification
        // this app posted, including any that have no ActiveNotification row.
        int deleted = DatabaseUtil.deleteAll(ActiveNotification.class);
        PLLog.debug(TAG, String.format(Locale.US, "*** Deleted all (%d) active notifications.", deleted));
        PLApplication.getNotificationManager().cancelAll();
        return deleted;
    }

    /** Delete ActiveNotifications having the given notificationID. Cancel them in the NotificationManager.
     *
     * @param notificationID
     * @return number of notifications deleted
     */
    public static Integer deleteNotificationsWithID(final int notificationID) {
        // The query, deletes and log all run inside one DatabaseUtil block, and the block's return
        // value is the deleted count.
        return DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<Integer>() {
            @Override
            public Integer databaseTransaction(Data db) throws SQLException {
                Dao<ActiveNotification, Integer> dao = db.getActiveNotifications();
                List<ActiveNotification> notifications = dao.queryForEq("notificationID", notificationID);
                int deleted = deleteNotifications(notifications, dao);
                PLLog.debug(TAG, String.format(Locale.US, "*** Deleted %d active notifications for id %d.", deleted, notificationID));
                return deleted;
            }});
    }

    /** Delete ActiveNotifications having the given alertType. Cancel them in the NotificationManager.
     * @param alertType
     * @return number of notifications deleted.
     */
    public static Integer deleteNotificationsWithType(final AlertTrigger.AlertType alertType) {
        return DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<Integer>() {
            @Override
            public Integer databaseTransaction(Data db) throws SQLException {
                Dao<ActiveNotification, Integer> dao = db.getActiveNotifications();
                // Matches on the enum's name(), the same string form stored in alertType.
                List<ActiveNotification> notifications = dao.queryForEq("alertType", alertType.name());
                int deleted = deleteNotifications(notifications, dao);
                PLLog.debug(TAG, String.format(Locale.US, "*** Deleted %d active notifications for type %s.", deleted, alertType));
                return deleted;
            }});
    }

    /** Delete ActiveNotifications having alertTypes in the given set.
     *  Cancel them in the NotificationManager.
     * @param types
     * @return number of notifications deleted
     */
    public static Integer deleteNotificationsWithTypes(final EnumSet<AlertTrigger.AlertType> types) {
        return DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<Integer>() {
            @Override
            public Integer databaseTransaction(Data db) throws SQLException {
                Dao<ActiveNotification, Integer> dao = db.getActiveNotifications();
                // The enum set is converted to names because the column stores strings. An empty
                // set gives an empty IN list.
                List<String> typeNames = PLUtil.enumNames(types);
                List<ActiveNotification> notifications = dao.queryBuilder().where().in("alertType", typeNames).query();
                int deleted = deleteNotifications(notifications, dao);
                PLLog.debug(TAG, String.format(Locale.US, "*** Deleted %d active notifications. Types: %s", deleted, PLUtil.join(typeNames)));
                return deleted;
            }});
    }
}
