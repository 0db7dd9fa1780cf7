package net.dorrilin.common.services;

import android.app.Activity;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;

import net.dorrilin.common.PLLog;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;

/**
 * Base of the app's messaging service: keeps the device's messaging token in
 * {@link Setting#GcmToken}.
 */
public abstract class FirebaseMessageServiceBase extends FirebaseMessagingService {

  /**
   * Asks Firebase for the device's messaging token and keeps it. FirebaseApp is set up from the
   * app's resources the first time.
   */
  public static void setupPushNotifications(Activity activity) {
    if (FirebaseApp.getApps(activity).isEmpty()) {
      FirebaseApp.initializeApp(activity.getApplicationContext());
    }
    FirebaseMessaging.getInstance().getToken()
      .addOnSuccessListener(token -> SettingsManager.setString(Setting.GcmToken, token))
      .addOnFailureListener(error -> PLLog.error("Unable to get the messaging token", error));
  }

  @Override
  public void onNewToken(String token) {
    SettingsManager.setString(Setting.GcmToken, token);
  }
}
