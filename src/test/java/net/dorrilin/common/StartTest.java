/*
 * Walks through the app's start against the test server: choosing a district and school, signing
 * in, a wrong password, a build too old for a district, a resume during the splash delay and a
 * device without Play services. chooseLakeside and signIn are the shared steps, and each waits
 * through the Screens helpers for the screens the app starts. The Play services availability is
 * set through a static shadow call, so it is reset after each test.
 */
package net.dorrilin.common;

import static net.dorrilin.common.Screens.dialog;
import static net.dorrilin.common.Screens.dialogTitle;
import static net.dorrilin.common.Screens.follow;
import static net.dorrilin.common.Screens.launch;
import static net.dorrilin.common.Screens.nextStartedActivity;
import static net.dorrilin.common.Screens.tap;
import static net.dorrilin.common.Screens.viewWithText;
import static net.dorrilin.common.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.google.android.gms.common.ConnectionResult;

import net.dorrilin.common.shadows.ShadowGoogleApiAvailability;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

  @Before
  public void freshInstall() {
    Server.freshInstall();
  }

  @After
  public void restorePlayServices() {
    ShadowGoogleApiAvailability.reset();
  }

  /**
   * The search text is typed before the taps; each tap waits until its name shows, and choosing
   * the district and then the school leads to Login.
   */
  private static Login chooseLakeside() {
    launch(SplashScreen.class, new Intent());
    ChooseDistrict choose = follow(ChooseDistrict.class);
    ((EditText) choose.findViewById(R.id.search_field)).setText("lakeside");
    tap(choose, "Lakeside Unified School District");
    tap(choose, "Lakeside Middle School");
    return follow(Login.class);
  }

  private static void signIn(Login login, String username, String password) {
    ((EditText) login.findViewById(R.id.login_input)).setText(username);
    ((EditText) login.findViewById(R.id.password)).setText(password);
    login.findViewById(R.id.login_button).performClick();
  }

  @Test
  public void newUserChoosesDistrictSignsInAndReachesHome() {
    Login login = chooseLakeside();
    // Choosing the school alone saves its host, organization name and SAML flag, before anyone
    // signs in.
    assertEquals("test-a.dev.example", PLUtil.getVirtualHost());
    assertEquals("Lakeside Unified School District", PLUtil.getOrgName());
    assertTrue(SettingsManager.getBoolean(Setting.SamlEnabledCommunity, false));

    signIn(login, "dana.rivera", "Lakeside#1001");

    AccountInfo home = follow(AccountInfo.class);
    // Home is opened for the signed-in account, passed as the accountID extra.
    assertEquals(1001, home.getIntent().getIntExtra("accountID", 0));
    assertNotNull(viewWithText(home, "Dana Rivera"));
    assertTrue(PLUtil.isLoggedIn());
  }

  @Test
  public void wrongPasswordShowsTheInvalidLoginDialog() {
    Login login = chooseLakeside();
    signIn(login, "dana.rivera", "wrong");

    AlertDialog dialog = dialog();
    assertEquals(login.getString(R.string.invalid_login_info), shadowOf(dialog).getMessage().toString());
    assertTrue(!PLUtil.isLoggedIn());
    // the 401 signs nobody out: no second Login opens over this one
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
  }

  @Test
  public void buildBelowTheDistrictsMinimumMustUpdate() {
    // A host whose minimum build is above this one; the splash screen must stop at the required
    // update dialog.
    PLUtil.setVirtualHost("northhills.orgportal.example");
    SplashScreen splash = launch(SplashScreen.class, new Intent());

    AlertDialog dialog = dialog();
    assertEquals(splash.getString(R.string.ModalDialog_Alert_Title_RequiredUpdate), dialogTitle(dialog));

    // The user exits and starts the app again: the update is still required.
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    waitUntil("the exit", splash::isFinishing);
    // A new launch shows the same dialog, so the requirement is not forgotten when the user exits.
    launch(SplashScreen.class, new Intent());
    assertEquals(splash.getString(R.string.ModalDialog_Alert_Title_RequiredUpdate), dialogTitle(dialog()));
  }

  @Test
  public void resumingDuringTheStartDelayStartsOnce() throws Exception {
    // setup takes the splash screen through resume; the extra pause and resume fall inside its
    // start delay and must not schedule a second start.
    ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class, new Intent()).setup();
    splash.pause().resume();

    assertEquals(ChooseDistrict.class.getName(), nextStartedActivity().getComponent().getClassName());
    // Half a second of real time, then a run of the looper, gives any second delayed start its
    // chance to appear.
    Thread.sleep(500);
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
  }

  @Test
  public void missingPlayServicesOnlyOffersExit() {
    ShadowGoogleApiAvailability.setAvailabilityCode(ConnectionResult.SERVICE_MISSING);
    SplashScreen splash = launch(SplashScreen.class, new Intent());

    AlertDialog dialog = dialog();
    assertEquals(splash.getString(R.string.ModalDialog_Alert_Prompt_GooglePlayRequired), shadowOf(dialog).getMessage().toString());
    assertEquals(splash.getString(R.string.ModalDialog_Button_Exit), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    // With Play services missing, Exit is the only way on: the positive button is hidden.
    assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility() != android.view.View.VISIBLE);
  }
}
