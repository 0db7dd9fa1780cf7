/*
 * Drives sign-in under Robolectric against the stub Server: a username or phone field, the
 * one-time passcode screen, single sign-on through SamlAuth, and a sign-out when a later call is
 * rejected. Each test starts from Server.freshInstall with a fixed district host. loginWith picks
 * the kind of login field and opens Login. signInTapped and enterCode fill a field and click its
 * button, and passcodeScreenFor chains them to reach LoginOTP. sent searches the server's request
 * log, so a test can check that nothing was sent. Each FirebaseApp is deleted after every test so
 * the next test can create its own again.
 */
package net.dorrilin.common;

import static java.nio.charset.StandardCharsets.UTF_8;
import static net.dorrilin.common.Screens.dialog;
import static net.dorrilin.common.Screens.dialogTitle;
import static net.dorrilin.common.Screens.follow;
import static net.dorrilin.common.Screens.launch;
import static net.dorrilin.common.Screens.nextStartedActivity;
import static net.dorrilin.common.Screens.tap;
import static net.dorrilin.common.Screens.viewWithText;
import static net.dorrilin.common.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

  @Before
  public void freshInstall() {
    // The host set here is the one the single sign-on test searches for and the one the 401 test
    // asks a token for.
    Server.freshInstall();
    PLUtil.setVirtualHost("test-a.dev.example");
  }

  @After
  public void deleteFirebase() {
    // FirebaseApp keeps its apps for the whole process, and creating one under a name already in
    // use throws, so every app is deleted between tests.
    for (FirebaseApp app : FirebaseApp.getApps(RuntimeEnvironment.getApplication())) {
      app.delete();
    }
  }

  private static Login loginWith(String field) {
    // The field kind is set before the screen is launched, so Login starts with that kind of
    // field.
    PLUtil.setLoginField(field);
    return launch(Login.class, new Intent());
  }

  private static void signInTapped(Login login, String input) {
    ((EditText) login.findViewById(R.id.login_input)).setText(input);
    login.findViewById(R.id.login_button).performClick();
  }

  private static LoginOTP passcodeScreenFor(String phone) {
    signInTapped(loginWith("PHONE"), phone);
    LoginOTP otp = follow(LoginOTP.class);
    // The passcode screen must receive the phone exactly as typed, in its "inputText" extra.
    assertEquals(phone, otp.getIntent().getStringExtra("inputText"));
    return otp;
  }

  private static void enterCode(LoginOTP otp, String code) {
    ((EditText) otp.findViewById(R.id.otp_view)).setText(code);
    otp.findViewById(R.id.fbtn_log_in).performClick();
  }

  private static boolean sent(String path) {
    // True if any logged request contains the path as a substring; an empty log gives false.
    for (String request : Server.<List<String>>call("requests")) {
      if (request.contains(path)) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void emptyFieldsAskToProvideThemAndSendNothing() {
    Login login = loginWith("USER_NAME");
    signInTapped(login, "");
    // An empty username and a blank phone give different messages, and neither of them reaches
    // /login or /passcode.
    assertEquals(login.getString(R.string.Please_provide_login_info), shadowOf(dialog()).getMessage().toString());

    signInTapped(loginWith("PHONE"), " ");
    assertEquals("Please provide valid input", shadowOf(dialog()).getMessage().toString());
    assertFalse(sent("/login") || sent("/passcode"));
  }

  @Test
  public void phoneWithOneAccountGetsACodeAndTheRightCodeReachesHome() {
    LoginOTP otp = passcodeScreenFor("555-010-1001");
    // The right code is the last one the stub server issued.
    enterCode(otp, Server.call("lastPasscode"));

    AccountInfo home = follow(AccountInfo.class);
    viewWithText(home, "Dana Rivera");
    assertEquals(1001, PLUtil.getMyAccountID());
    assertTrue(PLUtil.isLoggedIn());
  }

  @Test
  public void wrongCodesCountDownTheAttemptsAndResendAfterExpiryGivesANewCode() {
    LoginOTP otp = passcodeScreenFor("555-010-1001");
    // Wrong codes count down the attempts left: the first shows 4, then 3, 2 and 1.
    for (int left = 4; left > 0; left--) {
      enterCode(otp, "AAAAAA");
      viewWithText(otp, String.format(otp.getString(R.string.Incorrect_Pass_Code), left));
    }
    // The fifth wrong code expires the passcode and leaves the user signed out.
    enterCode(otp, "AAAAAA");

    AlertDialog expired = dialog();
    assertEquals(otp.getString(R.string.Password_Expired_Title), dialogTitle(expired));
    assertFalse(PLUtil.isLoggedIn());

    // Accepting the expired dialog asks for a new code; the test waits for that dialog to close so
    // the next one it reads is the "sent" dialog.
    expired.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    waitUntil("the expired dialog to close", () -> !expired.isShowing());
    assertEquals(otp.getString(R.string.One_Time_Password_Sent_Title), dialogTitle(dialog()));
    enterCode(otp, Server.call("lastPasscode"));
    follow(AccountInfo.class);
  }

  @Test
  public void changeDistrictOnThePasscodeScreenReturnsToTheSearch() {
    LoginOTP otp = passcodeScreenFor("555-010-1001");
    shadowOf(otp).clickMenuItem(R.id.menu_change_district);

    follow(ChooseDistrict.class);
    // Changing the district opens ChooseDistrict and closes the passcode screen.
    assertTrue(otp.isFinishing());
  }

  @Test
  public void phoneMatchingNoAccountOrSeveralCannotSignIn() {
    Login login = loginWith("PHONE");
    // 555-010-0000 matches no account and 555-010-7777 matches several; neither starts another
    // screen.
    signInTapped(login, "555-010-0000");
    assertEquals(login.getString(R.string.No_Account_Found_Title), dialogTitle(dialog()));
    // The first dialog is dismissed so the next one read belongs to the second attempt.
    dialog().dismiss();

    signInTapped(login, "555-010-7777");
    assertEquals(login.getString(R.string.Several_Accounts_Phone), shadowOf(dialog()).getMessage().toString());
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
  }

  @Test
  public void aSignInScreenClosedWhileItsRequestRunsShowsNothingOnIt() {
    PLUtil.setLoginField("PHONE");
    // Built through a controller so the screen can be destroyed while its passcode request is
    // still running.
    ActivityController<Login> login = Robolectric.buildActivity(Login.class, new Intent()).setup();
    signInTapped(login.get(), "555-010-0000");
    // The screen is gone before the request ends; once it has ended, no dialog may be showing.
    login.pause().stop().destroy();
    waitUntil("the passcode request to end", () -> !PLUtil.isOTPRequest());
    assertFalse(ShadowDialog.getLatestDialog().isShowing());

    // Offline, the user cancels on the passcode screen, whose reset then cannot reach the server.
    signInTapped(loginWith("PHONE"), "555-010-1001");
    // The passcode screen is built from the intent Login started, with the network then switched
    // off.
    ActivityController<LoginOTP> otp = Robolectric.buildActivity(LoginOTP.class, nextStartedActivity()).setup();
    shadowOf(otp.get().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    otp.get().onBackPressed();
    // Confirming the cancel starts the reset request that cannot reach the server.
    dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    otp.pause().stop().destroy();
    waitUntil("the reset to end", () -> !PLUtil.isOTPRequest());
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
  }

  /** The identity provider's page as the web view would show it once the user signed in there. */
  private static String samlPageTitle(String url) throws IOException {
    // Posts the form fields to the provider URL the web view last loaded, then reads the whole
    // reply.
    HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
    page.setDoOutput(true);
    page.getOutputStream().write("username=dana.rivera&password=Lakeside%231001".getBytes(UTF_8));
    String html = new String(page.getInputStream().readAllBytes(), UTF_8);
    // The +7 skips the "<title>" tag itself; a page with no title tags makes substring throw and
    // fails the test.
    return html.substring(html.indexOf("<title>") + 7, html.indexOf("</title>"));
  }

  @Test
  public void singleSignOnWithATokenTitleReachesHome() throws Exception {
    ChooseDistrict choose = launch(ChooseDistrict.class, new Intent());
    ((EditText) choose.findViewById(R.id.search_field)).setText("vh:test-a.dev.example");
    tap(choose, "test-a.dev.example");
    Login login = follow(Login.class);
    tap(login, login.getString(R.string.single_sign_on));

    Intent samlIntent = nextStartedActivity();
    assertEquals("Lakeside Sign-In", samlIntent.getStringExtra("title"));
    SamlAuth saml = launch(SamlAuth.class, samlIntent);
    WebView web = (WebView) ((ViewGroup) saml.findViewById(android.R.id.content)).getChildAt(0);
    // The sign-in web view must never load mixed content.
    assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
    shadowOf(web).pushEntryToHistory(samlPageTitle(shadowOf(web).getLastLoadedUrl()));
    // Pushes the provider's page title into the web view's history, then reports the page as
    // finished, after which SamlAuth must be finishing.
    shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
    assertTrue(saml.isFinishing());
    // SamlAuth's result code and intent are handed to Login by hand, as the result for samlIntent.
    shadowOf(login).receiveResult(samlIntent, shadowOf(saml).getResultCode(), shadowOf(saml).getResultIntent());

    AccountInfo home = follow(AccountInfo.class);
    viewWithText(home, "Dana Rivera");
    assertEquals(1001, PLUtil.getMyAccountID());
    // Reaching home also closes the district chooser.
    assertTrue(choose.isFinishing());
  }

  @Test
  public void a401OnALaterCallReturnsToLoginSignedOut() throws Exception {
    // Signs in without the screens, using a token the server issued for account 1001 on this host.
    PLUtil.setAuthToken(Server.<String>call("tokenFor", "test-a.dev.example", 1001));
    PLUtil.setMyAccountID(1001);
    AccountInfo home = launch(AccountInfo.class, new Intent().putExtra("accountID", 1001));
    viewWithText(home, "Dana Rivera");

    Server.reset(); // the server forgets the session
    // The tap makes a call the server now rejects, which sends the app back to Login signed out,
    // with account 0 and no stored accounts.
    tap(home, "Sam Rivera");
    follow(AccountInfo.class);

    Intent login = nextStartedActivity();
    assertEquals(Login.class.getName(), login.getComponent().getClassName());
    assertFalse(PLUtil.isLoggedIn());
    assertEquals(0, PLUtil.getMyAccountID());
    assertEquals(0, PLApplication.getHelper().getAccounts().countOf());
  }
}
