package net.dorrilin.common.services;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.R;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.ActiveNotification;
import net.dorrilin.common.model.AlertTrigger;

import org.joda.time.DateTime;

/**
 * Base of the app's messaging service: keeps the device's messaging token in
 * {@link Setting#GcmToken} (the alert settings send it, see Api.AlertTriggersPut) and shows each
 * data message ("alertType", "alertBody", "accountID") as a notification.
 */
public abstract class FirebaseMessageServiceBase extends FirebaseMessagingService {

  private static final String CHANNEL_ID = "alerts";

  /**
   * Asks Firebase for the device's messaging token and keeps it. FirebaseApp is set up from the
   * app's resources the first time.
   */
  public static void setupPushNotifications(Activity activity) {
    // FirebaseApp is set up only while none exists yet, so later calls reuse the existing app.
    if (FirebaseApp.getApps(activity).isEmpty()) {
      FirebaseApp.initializeApp(activity.getApplicationContext());
    }
    // The token arrives asynchronously. On failure it is only logged, and the stored token stays
    // as it was.
    FirebaseMessaging.getInstance().getToken()
      .addOnSuccessListener(token -> SettingsManager.setString(Setting.GcmToken, token))
      .addOnFailureListener(error -> PLLog.error("Unable to get the messaging token", error));
  }

  @Override
  public void onNewToken(String token) {
    // Firebase calls this whenever it issues a new token; the stored one is replaced.
    SettingsManager.setString(Setting.GcmToken, token);
  }

  /**
   * Keeps the alert as an ActiveNotification and posts it under its type's tag and id, so alerts
   * of one type share a notification that counts them once there are several.
   */
  @Override
  public void onMessageReceived(RemoteMessage message) {
    Map<String, String> data = message.getData();
    // String.valueOf turns a missing "alertType" into the text "null", so fromString never
    // receives null.
    AlertTrigger.AlertType type = AlertTrigger.AlertType.fromString(String.valueOf(data.get("alertType")));

    ActiveNotification alert = new ActiveNotification();
    alert.setAlertType(type.name());
    alert.setNotificationID(type.notificationID());
    alert.setWhen(DateTime.now());
    alert.setAccountID(data.get("accountID"));
    alert.setAlertBody(data.get("alertBody"));
    // The alert is stored before counting, so the count below includes it.
    DatabaseUtil.createOrUpdate(alert);

    int active = 0;
    // Counts the stored alerts of this type that share its notification id. For example, a count
    // of 3 shows the type's several-alerts text instead of this alert's body.
    for (ActiveNotification n : DatabaseUtil.getActiveNotifications(type.name())) {
      if (n.getNotificationID() == alert.getNotificationID()) {
        active++;
      }
    }
    String text = active > 1 ? type.multipleAlertsTickerText(this, active) : alert.getAlertBody();

    NotificationManager manager = PLApplication.getNotificationManager();
    // Notification channels exist only from Android 8 (API 26). Creating an existing channel again
    // leaves its importance as it was.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
        NotificationManager.IMPORTANCE_HIGH));
    }
    // A tap opens the app's launch screen. A mutability flag is required from Android 12.
    PendingIntent open = PendingIntent.getActivity(this, 0,
      getPackageManager().getLaunchIntentForPackage(getPackageName()), PendingIntent.FLAG_IMMUTABLE);
    Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(R.drawable.ic_message_unread)
      .setContentTitle(getString(R.string.app_name))
      .setContentText(text)
      .setTicker(text)
      .setWhen(alert.getWhen().getMillis())
      .setContentIntent(open)
      .setAutoCancel(true)
      .build();
    // Every alert of a type uses the same tag and id, so the newest replaces the shown one instead
    // of stacking.
    manager.notify(type.name(), alert.getNotificationID(), notification);
  }
}
