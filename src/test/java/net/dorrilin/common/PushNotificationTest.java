/*
 * Tests for the app's messaging service, device token and alert settings: data messages must raise
 * a single notification per alert type that turns into a count on repeats. New tokens are stored
 * in settings, and alert triggers sent with a token are stored on the server and read back.
 * Signing out removes the token both locally and on the server, and with no token no alert setting
 * is sent. Each test signs in first and deletes every FirebaseApp afterwards.
 */
package net.dorrilin.common;

import static net.dorrilin.common.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dorrilin.common.services.FirebaseMessageService;
import net.dorrilin.common.util.VolleyListener;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays Google's messaging side: hands tokens and data messages to the app's messaging service.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

  @Before
  public void signedIn() {
    Server.signedInAsDana();
  }

  @After
  public void deleteFirebaseApp() {
    // Removes every FirebaseApp after each test, so none created during one test remains for the
    // next.
    for (FirebaseApp app : FirebaseApp.getApps(PLApplication.getContext())) {
      app.delete();
    }
  }

  private static String notificationText(String tag, int id) {
    Notification n = shadowOf(PLApplication.getNotificationManager()).getNotification(tag, id);
    // A missing notification gives null here and the test fails with an exception instead of an
    // assertion.
    return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
  }

  private static JSONArray readAlertTriggers() {
    List<JSONArray> triggers = new ArrayList<>();
    // Same holder pattern as elsewhere: the response lands in a list and only the first is
    // returned.
    Api.AlertTriggersGet(new VolleyListener<JSONArray>() {
      @Override
      public void onResponse(JSONArray response) {
        triggers.add(response);
      }
    });
    waitUntil("the alert settings", () -> !triggers.isEmpty());
    return triggers.get(0);
  }

  @Test
  public void dataMessageForNewMessageShowsNotificationWithItsText() {
    FirebaseMessageService service = Robolectric.setupService(FirebaseMessageService.class);
    RemoteMessage message = new RemoteMessage.Builder("1234567890@fcm.googleapis.com")
      .addData("alertType", "NewMessage").addData("alertBody", "Early dismissal today at 1:30 pm")
      .addData("accountID", "1001").build();

    service.onMessageReceived(message);
    // The notification is looked up by tag "NewMessage" and id 100.
    assertEquals("Early dismissal today at 1:30 pm", notificationText("NewMessage", 100));

    // A second alert of the type replaces it with the count
    service.onMessageReceived(message);
    assertEquals(1, shadowOf(PLApplication.getNotificationManager()).size());
    // A repeat of the same alert type must still leave one notification, its text now a count of
    // two.
    assertEquals("2 new notifications", notificationText("NewMessage", 100));
  }

  @Test
  public void newTokenIsStoredAndAnAlertSettingSentWithItReachesTheServer() {
    Robolectric.setupService(FirebaseMessageService.class).onNewToken("device-token-1");
    assertEquals("device-token-1", SettingsManager.getString(Setting.GcmToken, null));

    // Returns true here because a token is stored; the alert type, mobile flag, threshold "65" and
    // organization ID 12 are each checked on the server below.
    assertTrue(Api.AlertTriggersPut("LowAssignmentScore", true, "65", Arrays.asList(12)));
    // The put is asynchronous, so this polls the server's triggers, keyed by token and then by
    // alert type.
    waitUntil("the alert setting on the server", () ->
      Server.<Map<String, Map<String, Object>>>call("alertTriggers", "device-token-1").containsKey("LowAssignmentScore"));
    Map<String, Object> stored = Server.<Map<String, Map<String, Object>>>call("alertTriggers", "device-token-1").get("LowAssignmentScore");
    assertEquals(true, stored.get("mobile"));
    assertEquals("65", stored.get("threshold"));
    assertEquals(Arrays.asList(12), stored.get("orgIDs"));

    // and reads back through ALERT_TRIGGERS
    JSONArray read = readAlertTriggers();
    // Returns at the first matching alert type; reaching the end fails with the whole array in the
    // message.
    for (int i = 0; i < read.length(); i++) {
      if (read.optJSONObject(i).optString("alertType").equals("LowAssignmentScore")) {
        assertEquals("65", read.optJSONObject(i).optString("threshold"));
        return;
      }
    }
    throw new AssertionError("LowAssignmentScore not read back: " + read);
  }

  @Test
  public void signingOutDeletesTheTokenOnTheServer() {
    SettingsManager.setString(Setting.GcmToken, "device-token-2");
    // With a token already in settings, the put is what registers it on the server.
    Api.AlertTriggersPut("NewMessage", true, null, null);
    waitUntil("the device token on the server", () -> Server.<Set<String>>call("deviceTokens").contains("device-token-2"));

    PLUtil.sendBroadcast("BROADCAST_LOG_OUT");
    waitUntil("the sign-out", () -> !PLUtil.isLoggedIn());

    // Sign-out must clear the stored token locally before the server-side deletion is awaited.
    assertNull(SettingsManager.getString(Setting.GcmToken, null));
    waitUntil("the device token deleted", () -> !Server.<Set<String>>call("deviceTokens").contains("device-token-2"));
  }

  @Test
  public void withNoTokenAlertTriggersPutSendsNothing() {
    // No token stored, so the put must report false.
    assertFalse(Api.AlertTriggersPut("NewMessage", true, null, null));

    // A request sent after it has arrived, and the setting never did
    readAlertTriggers();
    // Any logged request starting with PUT fails the test, with that request as the message.
    for (String request : Server.<List<String>>call("requests")) {
      assertFalse(request, request.startsWith("PUT"));
    }
  }
}
