/*
 * Robolectric tests of the AccountInfo screen, run against the test Server that the Before method
 * sets up for each test. Each test opens the screen for an account id through home(), reads the
 * labels of the rows container with rows(), and taps a row through opened(). opened() checks which
 * activity the tap started and returns its Intent, so the test can check the extras that were
 * passed on. Between them the tests cover the rows for a parent and for a student, the hand-off to
 * the directory card, a request the server refuses, and a picture broadcast that updates the
 * header image.
 */
package net.dorrilin.common;

import static net.dorrilin.common.Screens.follow;
import static net.dorrilin.common.Screens.launch;
import static net.dorrilin.common.Screens.nextStartedActivity;
import static net.dorrilin.common.Screens.tap;
import static net.dorrilin.common.Screens.viewWithText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountInfoTest {

  @Before
  public void signedInAsDana() {
    Server.signedInAsDana();
  }

  /**
   * Launches AccountInfo with the account id as its only extra, then calls viewWithText with the
   * expected heading before returning the screen. The refusal test passes the error message here
   * instead of a name.
   */
  private static AccountInfo home(int accountID, String name) {
    AccountInfo home = launch(AccountInfo.class, new Intent().putExtra("accountID", accountID));
    viewWithText(home, name);
    return home;
  }

  /**
   * Collects the text of each direct child of R.id.rows in order. Every child is cast to TextView,
   * so a row that is not a text view fails the cast. An account with no rows gives an empty list.
   */
  private static List<String> rows(AccountInfo home) {
    LinearLayout rows = (LinearLayout) home.findViewById(R.id.rows);
    List<String> texts = new ArrayList<>();
    for (int i = 0; i < rows.getChildCount(); i++) {
      texts.add(((TextView) rows.getChildAt(i)).getText().toString());
    }
    return texts;
  }

  /**
   * Taps the row labelled row, takes the next started activity and asserts that its component is
   * screen, comparing class names. It returns that Intent so the caller can check its extras.
   */
  private static Intent opened(Activity from, String row, Class<?> screen) {
    tap(from, row);
    Intent intent = nextStartedActivity();
    assertEquals(screen.getName(), intent.getComponent().getClassName());
    return intent;
  }

  @Test
  public void homeShowsTheParentWithARowPerOfferedScreen() {
    AccountInfo home = home(1001, "Dana Rivera");

    // Order is part of the check: the edit row first, then the students, then the organization.
    assertEquals(Arrays.asList("Edit Account", "Sam Rivera", "Maya Rivera", "Lakeside Unified School District"), rows(home));
    // Each getIntExtra falls back to 0, so a missing extra fails against the expected id instead
    // of passing.
    assertEquals(1001, opened(home, "Edit Account", AccountEdit.class).getIntExtra("accountID", 0));
    assertEquals(1003, opened(home, "Maya Rivera", AccountInfo.class).getIntExtra("accountID", 0));
    assertEquals(10, opened(home, "Lakeside Unified School District", OrganizationInfo.class).getIntExtra("orgID", 0));
  }

  @Test
  public void aStudentOfTheParentOpensWithTheStudentsRows() throws Exception {
    tap(home(1001, "Dana Rivera"), "Sam Rivera");
    AccountInfo sam = follow(AccountInfo.class);
    viewWithText(sam, "Sam Rivera");

    // A student gets different rows from the parent: the student's screens first, then the parent
    // and the school.
    assertEquals(Arrays.asList("Classes", "Library", "Bus Routes", "Cafeteria", "Dana Rivera", "Lakeside Middle School"), rows(sam));
    Intent classes = opened(sam, "Classes", AccountClasses.class);
    assertEquals(1002, classes.getIntExtra("accountID", 0));
    // The default here is false, so only an extra that was actually set to true passes.
    assertTrue(classes.getBooleanExtra("showStandards", false));
    Intent library = opened(sam, "Library", Library.class);
    // The four extras are compared as one list so that a failure prints them all; the balance
    // travels as a string.
    assertEquals(Arrays.asList(1002, 12, "http://library.lakeside-usd.example", "2.50"), Arrays.asList(library.getIntExtra("accountID", 0),
      library.getIntExtra("orgID", 0), library.getStringExtra("url"), library.getStringExtra("balance")));
    // Bus routes are passed as a JSON array string; two entries are expected.
    assertEquals(2, new JSONArray(opened(sam, "Bus Routes", AccountBusRoutes.class).getStringExtra("busRoutes")).length());
    assertEquals("http://www.lakeside-usd.example/lunch", opened(sam, "Cafeteria", CustomLink.class).getStringExtra("url"));

    tap(sam, "Dana Rivera");
    // Earlier started activities were already taken by opened(), so null here means that tapping
    // the parent's row on a student's screen started nothing.
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
  }

  @Test
  public void aPersonOpenedFromTheDirectoryShowsTheirDirectoryCard() {
    // With inDirectory set, AccountInfo is expected to pass on to OrganizationAccountInfo, which
    // gets the account as the extra "id" rather than "accountID".
    launch(AccountInfo.class, new Intent().putExtra("accountID", 2001).putExtra("inDirectory", true));

    OrganizationAccountInfo card = follow(OrganizationAccountInfo.class);
    assertEquals(2001, card.getIntent().getIntExtra("id", 0));
    viewWithText(card, "achen@lakeside-usd.example");
  }

  @Test
  public void anAccountTheServerRefusesShowsTheError() {
    // The session is switched to a token for account 1002, so the request for account 1001 that
    // follows is the one the server refuses.
    PLUtil.setAuthToken((String) Server.call("tokenFor", "test-a.dev.example", 1002));
    PLUtil.setMyAccountID(1002);

    AccountInfo home = home(1001, RuntimeEnvironment.getApplication().getString(R.string.unable_to_retrieve, "account information"));
    assertTrue(rows(home).isEmpty());
  }

  @Test
  public void aPictureSavedForTheAccountShowsOnItsHome() throws Exception {
    AccountInfo home = home(1001, "Dana Rivera");
    File picture = new File(home.getCacheDir(), "profilePic-1001.jpg");
    try (FileOutputStream out = new FileOutputStream(picture)) {
      // A 7 by 9 bitmap, so a width of 7 on the image view later can only come from this file.
      Bitmap.createBitmap(7, 9, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }

    // The broadcast names the account and the file, so the screen already open for 1001 picks up
    // the new picture.
    PLUtil.sendBroadcast(new Intent("BROADCAST_ACCOUNT_CHANGED").putExtra("changeKey", 2).putExtra("accountID", 1001).putExtra("img", picture));
    ImageView image = (ImageView) home.findViewById(R.id.profileImage);
    // Requesting layout and then idling the main looper lets any posted image loading and layout
    // run before the drawable is read.
    image.requestLayout();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(7, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
  }
}
