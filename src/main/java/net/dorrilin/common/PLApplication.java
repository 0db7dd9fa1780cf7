package net.dorrilin.common;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.multidex.MultiDexApplication;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.innovattic.font.TypefaceManager;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import net.dorrilin.common.model.Data;

/**
 * Statics are set in onCreate, so the getters return null until the platform has created the
 * application object.
 */
public class PLApplication extends MultiDexApplication {

  private static Context appContext;

  private static Data db;

  private static Tracker tracker;

  public void onCreate() {
    super.onCreate();
    appContext = PLApplication.this.getApplicationContext();
    db = OpenHelperManager.getHelper(appContext, Data.class);
    // Loads the commit string resource; the result is not used
    PLApplication.this.getString(R.string.git_commit);
    TypefaceManager.initialize(appContext, R.xml.fonts);
    // A 401 from any call (ApiRequest) broadcasts BROADCAST_LOG_OUT: the session has expired.
    PLUtil.registerReceiver(new LogOutReceiver(), "BROADCAST_LOG_OUT");
  }

  /**
   * Clears the signed-in state, removes the device's messaging token from the server, and opens
   * Login in place of the app's screens. Only a signed-in session can expire: a 401 while signing
   * in (a wrong password) leaves its Login screen alone.
   */
  private static class LogOutReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (!PLUtil.isLoggedIn()) {
        return;
      }
      getHelper().clearLoggedInTables();
      Api.GcmTokenDelete(true);
      PLUtil.setAuthToken(null);
      PLUtil.setMyAccountID(0);
      getContext().startActivity(new Intent(getContext(), Login.class).putExtra("hideBack", true)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }
  }

  public static Context getContext() {
    return appContext;
  }

  public static Data getHelper() {
    return db;
  }

  public static NotificationManager getNotificationManager() {
    return (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
  }

  /**
   * Builds the tracker lazily on first call; not synchronized, so two threads racing here may each
   * create one.
   */
  public static Tracker getTracker() {
    if (PLApplication.tracker == null) {
      GoogleAnalytics analytics = GoogleAnalytics.getInstance(appContext);
      tracker = analytics.newTracker(R.xml.analytics);
    }
    return tracker;
  }

} // end of PLApplication
