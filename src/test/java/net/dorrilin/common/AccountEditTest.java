/*
 * Robolectric tests that drive the account editing screens as a user would. Each test launches the
 * account screen, taps through to AccountEdit, and types into editors and dialogs. It then checks
 * both what the screen shows and what the test server stored, read back through Server.call. Every
 * test starts signed in as account 1001 with the password, delivery preference and address
 * permissions granted. Server replies arrive asynchronously, so the tests wait with waitUntil. The
 * camera tests hand results and permission answers to the screen themselves.
 */
package net.dorrilin.common;

import static net.dorrilin.common.Screens.dialog;
import static net.dorrilin.common.Screens.follow;
import static net.dorrilin.common.Screens.launch;
import static net.dorrilin.common.Screens.nextStartedActivity;
import static net.dorrilin.common.Screens.tap;
import static net.dorrilin.common.Screens.texts;
import static net.dorrilin.common.Screens.viewWithText;
import static net.dorrilin.common.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import com.android.volley.toolbox.NetworkImageView;

import java.io.File;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.dorrilin.common.util.VolleyFuture;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AccountEditTest {

  @Before
  public void signedInAsDana() throws Exception {
    Server.signedInAsDana();
    // org.json accepts the unquoted keys in this text; the three flags cover password changes,
    // delivery preferences and addresses.
    PLUtil.addPermissionsFromJson(new JSONObject(
      "{permissions: {editMyPassword: true, editMyDeliveryPreferences: true, addEditRemoveMyAddresses: true}}"));
    // As in a new app process, FileProvider reads its roots (this run's directories) again.
    ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
  }

  /** Home, then its "Edit Account" row, as the signed-in user reaches it. */
  private static AccountEdit openEditAccount() {
    // Opens account 1001's screen and follows its Edit Account row. It then finds the stored main
    // phone number before returning, so callers get a screen that already lists the account's
    // addresses.
    AccountInfo home = launch(AccountInfo.class, new Intent().putExtra("accountID", 1001));
    tap(home, "Edit Account");
    AccountEdit edit = follow(AccountEdit.class);
    viewWithText(edit, "5550101001");
    return edit;
  }

  @SuppressWarnings("unchecked")
  private static List<Map<String, Object>> serverAddresses() {
    // Reads account 1001 straight from the test server; the cast of its address list is unchecked,
    // hence the warning suppression.
    Map<String, Object> account = Server.call("account", "test-a.dev.example", 1001);
    return (List<Map<String, Object>>) account.get("deliveryAddresses");
  }

  private static Map<String, Object> serverAddress(String field, String value) {
    // Returns the first server address whose field equals value, or null when none does; calling
    // equals on value keeps a missing field from throwing.
    for (Map<String, Object> address : serverAddresses()) {
      if (value.equals(address.get(field))) {
        return address;
      }
    }
    return null;
  }

  private static String profilePicURL() {
    // The picture tests poll this until the server reports a non-null URL.
    return (String) Server.<Map<String, Object>>call("account", "test-a.dev.example", 1001).get("profilePicURL");
  }

  /** Types into the address editor and taps its Save button. */
  private static void save(AccountEditDeliveryAddress editor, String value) {
    // Types only once the text field is shown, then presses the action bar's done button to submit
    // the value.
    waitUntil("the address editor", () -> editor.findViewById(R.id.row_text).isShown());
    ((EditText) editor.findViewById(R.id.row_text)).setText(value);
    editor.getWindow().getDecorView().findViewById(R.id.actionbar_done).performClick();
  }

  @Test
  public void addingAPhoneNumberCreatesItOnTheServerAndListsIt() {
    AccountEdit edit = openEditAccount();
    tap(edit, "Add phone");
    AccountEditDeliveryAddress editor = follow(AccountEditDeliveryAddress.class);
    // The number is typed with dashes; the server stores digits only, as the lookup below shows,
    // while the list keeps the typed form.
    save(editor, "555-010-2222");

    waitUntil("the editor to close", editor::isFinishing);
    assertEquals("PhoneNumber", serverAddress("phoneNumber", "5550102222").get("addressType"));
    // The editor marks the address as new in its result, and the account screen then goes on to
    // the delivery preferences.
    assertTrue(shadowOf(editor).getResultIntent().getBooleanExtra("isNewAddress", false));
    viewWithText(edit, "555-010-2222");
    // A new address leads on to the delivery preferences, where it can be chosen.
    shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent,
      Activity.RESULT_OK, shadowOf(editor).getResultIntent());
    assertEquals(UserDeliveryPreferences.class.getName(), nextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void editingAndDeletingAPhoneNumber() {
    AccountEdit edit = openEditAccount();
    tap(edit, "5550101001");
    AccountEditDeliveryAddress editor = follow(AccountEditDeliveryAddress.class);
    // Tapping an existing number passes its id, 70001, to the editor. After saving, the server
    // still has that id, so the record was updated rather than added.
    assertEquals(70001L, editor.getIntent().getLongExtra("deliveryAddressID", 0));
    save(editor, "5550103333");
    waitUntil("the editor to close", editor::isFinishing);
    assertEquals(70001, ((Number) serverAddress("phoneNumber", "5550103333").get("id")).intValue());

    // The delete button sits in the same row as the text, hence the lookup through the text view's
    // parent; the confirm dialog's positive button removes it.
    View row = viewWithText(edit, "5550103333");
    ((View) row.getParent()).findViewById(R.id.delete).performClick();
    dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

    waitUntil("the row to go", () -> !texts(edit).contains("5550103333"));
    // The deletion is checked on both sides: on the server and in the local database.
    assertEquals(null, serverAddress("phoneNumber", "5550103333"));
    assertEquals(null, DatabaseUtil.getDeliveryAddress(70001L));
  }

  @Test
  public void anInvalidAddressGetsTheServersError() {
    AccountEdit edit = openEditAccount();
    tap(edit, "Add email");
    AccountEditDeliveryAddress editor = follow(AccountEditDeliveryAddress.class);
    save(editor, "dana at home");

    // The message is the server's own validation text shown in a dialog; the editor stays open and
    // nothing is stored.
    assertEquals("Enter a valid email address.", shadowOf(dialog()).getMessage().toString());
    assertFalse(editor.isFinishing());
    assertEquals(null, serverAddress("emailAddress", "dana at home"));
  }

  @Test
  public void changingThePasswordNeedsTheCurrentOne() throws Exception {
    AccountEdit edit = openEditAccount();
    edit.findViewById(R.id.changePassword).performClick();
    AlertDialog dialog = dialog();
    ((EditText) dialog.findViewById(R.id.current)).setText("Lakeside#9999");
    ((EditText) dialog.findViewById(R.id.updated)).setText("Garden#2002");
    ((EditText) dialog.findViewById(R.id.confirm)).setText("Garden#2002");
    // A wrong current password gives a toast and leaves the dialog open for another try.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    waitUntil("the error", () -> "Your current password is incorrect.".equals(ShadowToast.getTextOfLatestToast()));
    assertTrue(dialog.isShowing());

    ((EditText) dialog.findViewById(R.id.current)).setText("Lakeside#1001");
    // Only the current password is corrected; the new and confirm fields keep their text.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    waitUntil("the dialog to close", () -> !dialog.isShowing());
    assertEquals(edit.getString(R.string.Password_changed), ShadowToast.getTextOfLatestToast());

    // Signing in with the new password proves the change reached the server. Robolectric runs the
    // test on the main thread, where results are delivered, so the test polls isDone instead of
    // blocking in get().
    VolleyFuture<JSONObject> signIn = new VolleyFuture<>();
    Api.UserGet("dana.rivera", "Garden#2002", signIn);
    waitUntil("the sign-in", signIn::isDone);
    assertEquals(1001, signIn.getOrNull().optInt("accountID"));
  }

  @Test
  public void deliveryPreferencesNeedEveryRequiredMethod() {
    // Without Dana's main phone, her Attendance messages (phone required) have no phone chosen.
    VolleyFuture<String> removed = new VolleyFuture<>();
    // The phone is removed through the API before the screen opens, so the screen loads
    // preferences without it.
    Api.accountDeliveryAddressDelete(1001, 70001L, removed);
    waitUntil("the phone to be removed", removed::isDone);
    UserDeliveryPreferences prefs = launch(UserDeliveryPreferences.class, new Intent());
    View attendance = viewWithText(prefs, "Attendance");

    shadowOf(prefs).clickMenuItem(R.id.menu_save);
    assertEquals(prefs.getString(R.string.delivery_method_missing), shadowOf(dialog()).getMessage().toString());
    // The server's request log shows that the missing-method check stopped the save before any PUT
    // was sent.
    assertFalse(Server.<List<String>>call("requests").contains("PUT test-a.dev.example /api/v1/deliveryprefs"));

    ((View) attendance.getParent()).findViewById(R.id.phoneButton).performClick();
    // Choosing the work phone fills the gap; category 2 then stores phone 70005 and email 70003.
    tap(prefs, "(555) 010-9999 (Work)");
    shadowOf(prefs).clickMenuItem(R.id.menu_save);
    waitUntil("the preferences to be saved", prefs::isFinishing);
    waitUntil("the server to store them", () -> Server.call("account", "test-a.dev.example", 1001).toString()
      .contains("{messageCategoryID=2, pushNotification=true, sms=[], phone=[70005], email=[70003]}"));
  }

  @Test
  public void deliveryPreferencesTheServerRefusesStayOpenWithAnError() {
    // This time the screen loads while the phone still exists, so its own check passes and the
    // server is the one that refuses.
    UserDeliveryPreferences prefs = launch(UserDeliveryPreferences.class, new Intent());
    viewWithText(prefs, "Attendance");
    // Meanwhile the main phone, chosen for Emergency messages, is removed elsewhere.
    VolleyFuture<String> removed = new VolleyFuture<>();
    Api.accountDeliveryAddressDelete(1001, 70001L, removed);
    waitUntil("the phone to be removed", removed::isDone);

    shadowOf(prefs).clickMenuItem(R.id.menu_save);
    // The refusal shows the generic error and keeps the screen open.
    assertEquals(prefs.getString(R.string.error_occurred), shadowOf(dialog()).getMessage().toString());
    assertFalse(prefs.isFinishing());
  }

  /** The picture tapped and the camera allowed, as the user does: the chooser the screen starts. */
  private static Intent pictureChooser(AccountEdit edit) {
    ((View) edit.findViewById(R.id.profileImage).getParent()).performClick();
    // The device asks for the camera, which the user allows.
    dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Tapping the picture's row and confirming leads to a camera permission request. The test
    // grants it on the shadow application and then answers by hand with request code 1.
    waitUntil("the permission request", () -> shadowOf(edit).getLastRequestedPermission() != null);
    assertEquals(Manifest.permission.CAMERA, shadowOf(edit).getLastRequestedPermission().requestedPermissions[0]);
    shadowOf(edit.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    // Drops one started activity, so the next one read is the chooser started after the permission
    // answer.
    shadowOf(edit).getNextStartedActivityForResult();
    edit.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
    Intent chooser = shadowOf(edit).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    return chooser;
  }

  @Test
  public void aPickedPictureIsUploadedAndShown() throws Exception {
    AccountEdit edit = openEditAccount();
    // The camera is offered through the FileProvider; the gallery hands back a picture.
    Intent chooser = pictureChooser(edit);
    // The camera intent is the chooser's first extra intent; its output URI comes from the app's
    // file provider.
    Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
    assertEquals("net.dorrilin.common.provider", ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getAuthority());
    File picture = new File(edit.getFilesDir(), "crest.png");
    Files.copy(new File("stubs/server/files/crest.png").toPath(), picture.toPath());
    // The gallery path: the picture comes back as the result's data URI.
    shadowOf(edit).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

    waitUntil("the upload", () -> profilePicURL() != null);
    String url = profilePicURL();
    // The file served at the new URL must match the picked picture byte for byte, and the screen
    // must show it as a 16-pixel-wide bitmap.
    assertTrue(Arrays.equals(Files.readAllBytes(picture.toPath()), new URL(url).openStream().readAllBytes()));
    NetworkImageView shown = (NetworkImageView) edit.findViewById(R.id.profileImage);
    waitUntil("the 16-pixel picture", () -> shown.getDrawable() instanceof BitmapDrawable
      && ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth() == 16);
    // Once the picture shows, the latest dialog must be closed; the assertion message names what
    // an open one would mean.
    assertFalse("uploading again", ShadowDialog.getLatestDialog().isShowing());
  }

  @Test
  public void aDeniedCameraOpensNoPicker() {
    AccountEdit edit = openEditAccount();
    ((View) edit.findViewById(R.id.profileImage).getParent()).performClick();
    dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    waitUntil("the permission request", () -> shadowOf(edit).getLastRequestedPermission() != null);
    // Drains every activity started so far, so the check after the denial sees only what the
    // denial itself starts.
    while (shadowOf(edit).getNextStartedActivityForResult() != null) {
      // the screens started so far are set aside
    }
    // The user denies the camera.
    edit.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});

    // A denied camera starts nothing and shows the camera permission toast.
    assertNull(shadowOf(edit).getNextStartedActivityForResult());
    assertEquals(edit.getString(R.string.PERMISSION_DENIED_PROMPT_MESSAGE_CAMERA), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void aPhotoTakenWhileTheScreenIsRecreatedIsUploaded() throws Exception {
    tap(launch(AccountInfo.class, new Intent().putExtra("accountID", 1001)), "Edit Account");
    // The screen is built through a controller so the test can drive its lifecycle and recreate
    // it.
    ActivityController<AccountEdit> screen = Robolectric.buildActivity(AccountEdit.class, nextStartedActivity()).setup();
    viewWithText(screen.get(), "5550101001");
    Intent chooser = pictureChooser(screen.get());
    // This is the URI the camera writes to, taken from the chooser's camera intent.
    Uri photo = ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);

    // The camera writes the photo and returns no data to the screen, which the device recreated
    // meanwhile: the result comes before the new screen resumes.
    try (OutputStream out = screen.get().getContentResolver().openOutputStream(photo)) {
      // Writes the photo through the content resolver, as a camera app would.
      Files.copy(new File("stubs/server/files/crest.png").toPath(), out);
    }
    Bundle state = new Bundle();
    // Saves the state and destroys the screen, then builds a new one from that state. The result
    // arrives before resume and with null data, so the upload can only use what the saved state
    // carried.
    screen.pause().stop().saveInstanceState(state).destroy();
    ActivityController<AccountEdit> recreated = Robolectric.buildActivity(AccountEdit.class, screen.get().getIntent())
      .create(state).start().restoreInstanceState(state).postCreate(state);
    shadowOf(recreated.get()).receiveResult(chooser, Activity.RESULT_OK, null);
    recreated.resume().visible();

    waitUntil("the upload", () -> profilePicURL() != null);
    // Waits for the saving dialog to close, so the upload has finished before the test ends.
    waitUntil("the saving to end", () -> !ShadowDialog.getLatestDialog().isShowing());
  }
}
