/*
 * Robolectric tests of the district chooser on a fresh install. They cover searching by text or by
 * location, drilling from a district into its schools, and picking a school or district, which
 * should end at Login with the virtual host set. search() launches ChooseDistrict and only types
 * into the search field. searched() reads the server's request log to tell whether any school
 * search was sent. After each test the backdoor map is cleared and every FirebaseApp is deleted,
 * so neither carries over into the next test.
 */
package net.dorrilin.common;

import static net.dorrilin.common.Screens.dialog;
import static net.dorrilin.common.Screens.follow;
import static net.dorrilin.common.Screens.launch;
import static net.dorrilin.common.Screens.tap;
import static net.dorrilin.common.Screens.texts;
import static net.dorrilin.common.Screens.viewWithText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.location.LocationResult;
import com.google.firebase.FirebaseApp;

import java.util.Collections;
import java.util.List;

import net.dorrilin.common.util.location.LocationUtilBroadcastReceiver;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ChooseDistrictTest {

  @Before
  public void freshInstall() {
    Server.freshInstall();
  }

  @After
  public void forgetBackdoorsAndFirebase() {
    PLUtil.backdoorVHs.clear();
    for (FirebaseApp app : FirebaseApp.getApps(RuntimeEnvironment.getApplication())) {
      app.delete();
    }
  }

  private static ChooseDistrict search(String text) {
    // Only the field's text is set; the tests rely on the screen reacting to the change, with no
    // submit pressed.
    ChooseDistrict choose = launch(ChooseDistrict.class, new Intent());
    ((EditText) choose.findViewById(R.id.search_field)).setText(text);
    return choose;
  }

  private static boolean searched() {
    // Returns true if any logged request contains /schools/search.
    for (String request : Server.<List<String>>call("requests")) {
      if (request.contains("/schools/search")) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void districtWithSchoolsShowsThemBackReturnsAndAllOtherSchoolsChoosesTheDistrict() {
    ChooseDistrict choose = search("lakeside");
    viewWithText(choose, "Lakeside, WI");
    tap(choose, "Lakeside Unified School District");

    viewWithText(choose, "Lakeside Middle School");
    viewWithText(choose, choose.getString(R.string.all_other_schools_in_district));
    // While a district's schools are listed the search field is hidden; back brings the results
    // and the field back without finishing the screen.
    assertEquals(View.GONE, choose.findViewById(R.id.search_field).getVisibility());

    choose.onBackPressed();
    viewWithText(choose, "Riverbend Charter Academy");
    assertFalse(texts(choose).contains("Lakeside Middle School"));
    assertEquals(View.VISIBLE, choose.findViewById(R.id.search_field).getVisibility());
    assertFalse(choose.isFinishing());

    tap(choose, "Lakeside Unified School District");
    tap(choose, choose.getString(R.string.all_other_schools_in_district));
    // Choosing all other schools picks the district itself, and its virtual host becomes the
    // current one.
    follow(Login.class);
    assertEquals("test-a.dev.example", PLUtil.getVirtualHost());
  }

  @Test
  public void organizationsWithoutAVirtualHostAreNotSubscribed() {
    ChooseDistrict choose = search("lakeside");
    tap(choose, "Riverbend Charter Academy");
    assertEquals(choose.getString(R.string.not_subscribed_error_district), shadowOf(dialog()).getMessage().toString());
    // The first dialog is dismissed before the next tap opens the school error.
    dialog().dismiss();

    tap(choose, "Lakeside Unified School District");
    tap(choose, "Pinecrest Elementary School");
    assertEquals(choose.getString(R.string.not_subscribed_error_school), shadowOf(dialog()).getMessage().toString());
    // Neither refusal sets a virtual host.
    assertNull(PLUtil.getVirtualHost());
  }

  @Test
  public void theMoreMatchesRowIsIgnored() throws Exception {
    ChooseDistrict choose = launch(ChooseDistrict.class, new Intent());
    // Past ten matches the search answers with a row flagged "moreRow".
    choose.setListAdapter(choose.createAdapter(new JSONArray("[{\"moreRow\": true}]")));
    choose.showResults();
    // Tapping the more-matches row has to open no dialog.
    tap(choose, choose.getString(R.string.more_matches));

    assertNull(ShadowDialog.getLatestDialog());
  }

  @Test
  public void vhPrefixReachesItsHostWithoutASearch() {
    ChooseDistrict choose = search("vh:northhills");
    // The vh: prefix turns the text after it into a host name row, which is reached without any
    // search request.
    tap(choose, "northhills.orgportal.example");

    follow(Login.class);
    assertEquals("northhills.orgportal.example", PLUtil.getVirtualHost());
    assertEquals("North Hills School District", PLUtil.getOrgName());
    assertFalse(searched());
  }

  @Test
  public void backdoorTextGoesStraightToItsHost() {
    PLUtil.backdoorVHs.put("lakeside staff", "test-a.dev.example");
    // The typed text differs from the backdoor key only in case, and it still goes straight to the
    // host.
    search("Lakeside Staff");

    follow(Login.class);
    assertEquals("test-a.dev.example", PLUtil.getVirtualHost());
    assertFalse(searched());
  }

  @Test
  public void oneLetterSendsNoSearch() {
    ChooseDistrict choose = search("l");

    // With one letter, neither the typing timer nor a search task is created, and the flipper
    // stays on its first child.
    assertNull(choose.fastTypingTimer);
    assertNull(choose.schoolSearchTask);
    assertEquals(0, choose.viewFlipper.getDisplayedChild());
    assertFalse(searched());
  }

  @Test
  public void locationSearchListsTheNearestDistrictFirst() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // The device is given location support and the fine location permission so that the local menu
    // item can ask for updates.
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    ChooseDistrict choose = launch(ChooseDistrict.class, new Intent());
    shadowOf(choose).clickMenuItem(R.id.menu_local);

    // Play services delivers the device's position through the PendingIntent LocationUtil gave it.
    Location here = new Location("fused");
    here.setLatitude(43.0805);
    here.setLongitude(-89.3890);
    // FLAG_NO_CREATE returns the existing PendingIntent for the same receiver, action and request
    // code 0 instead of making a new one, so the send below reaches what the app registered.
    PendingIntent updates = PendingIntent.getBroadcast(app, 0, new Intent(app, LocationUtilBroadcastReceiver.class)
      .setAction(LocationUtilBroadcastReceiver.ACTION_NAME), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
    // The location result goes under the extra key that Play services' LocationResult is read
    // from.
    updates.send(app, 0, new Intent().putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT",
      LocationResult.create(Collections.singletonList(here))));

    viewWithText(choose, "Riverbend Charter Academy");
    List<String> shown = texts(choose);
    // Results are ordered by distance from the point, and the third district is not among them.
    assertTrue(shown.indexOf("Lakeside Unified School District") < shown.indexOf("Riverbend Charter Academy"));
    assertFalse(shown.contains("Brookfield Area Schools"));
  }

  @Test
  public void districtWhoseSettingsCannotBeHadShowsTheErrorDialog() {
    ChooseDistrict choose = search("brookfield");
    tap(choose, "Brookfield Area Schools");
    tap(choose, "Brookfield East High School");

    // A school whose district settings cannot be fetched ends in the unable_to_retrieve dialog.
    assertEquals(choose.getString(R.string.unable_to_retrieve, "organization settings"), shadowOf(dialog()).getMessage().toString());
  }
}
