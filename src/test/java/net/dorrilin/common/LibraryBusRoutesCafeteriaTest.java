/*
 * Runs the library, bus-route and cafeteria screens under Robolectric, each reached the way a user
 * would, by tapping a row on a student's AccountInfo screen. fromStudentsHome does that launch,
 * check and tap, then returns the screen that was started. Each test then reads the shown texts or
 * the intent the screen started. The bus-route tests get the GoogleMap through getMapAsync and
 * read its markers and camera. ShadowGoogleApiAvailability lets a test run without Play services,
 * and the @After step resets it so the next test has them again.
 */
package net.dorrilin.common;

import static net.dorrilin.common.Screens.follow;
import static net.dorrilin.common.Screens.launch;
import static net.dorrilin.common.Screens.nextStartedActivity;
import static net.dorrilin.common.Screens.tap;
import static net.dorrilin.common.Screens.texts;
import static net.dorrilin.common.Screens.viewWithText;
import static net.dorrilin.common.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.Arrays;
import java.util.List;

import net.dorrilin.common.shadows.ShadowGoogleApiAvailability;

import org.joda.time.LocalDate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Every test runs in a configuration 1200dp tall, so the screens lay out at that height.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class LibraryBusRoutesCafeteriaTest {

  /**
   * Each test starts from the server state that Server.signedInAsDana sets up.
   */
  @Before
  public void signedInAsDana() {
    Server.signedInAsDana();
  }

  /**
   * A test that sets SERVICE_MISSING would otherwise leave Play services missing for the tests
   * after it.
   */
  @After
  public void restorePlayServices() {
    ShadowGoogleApiAvailability.reset();
  }

  /** Opens the row of a student's home (AccountInfo) and follows it to its screen. */
  private static <T extends android.app.Activity> T fromStudentsHome(int accountID, String name, String row, Class<T> screen) {
    // Launches the home screen of the account, checks that its name is shown, taps the row's text
    // and returns the screen that tap started.
    AccountInfo home = launch(AccountInfo.class, new Intent().putExtra("accountID", accountID));
    viewWithText(home, name);
    tap(home, row);
    return follow(screen);
  }

  @Test
  public void theLibraryListsTheBooksWithDueDatesAndBalanceAndABookOpensItsLink() {
    Library library = fromStudentsHome(1002, "Sam Rivera", "Library", Library.class);

    viewWithText(library, "Hatchet");
    // The due date is today plus nine days, in the same "MMM d, yyyy" form as the screen, so the
    // expected text holds on whatever day the test runs.
    assertTrue(texts(library).containsAll(Arrays.asList("Library Balance: $2.50", "Gary Paulsen",
      "Due: " + LocalDate.now().plusDays(9).toString("MMM d, yyyy"), "The Wild Robot")));
    tap(library, "Hatchet");
    assertEquals("http://books.example/hatchet", nextStartedActivity().getDataString());
  }

  @Test
  public void theBusRoutesListEachStopAndMapItsMarkersGeocodingAStopWithoutCoordinates() {
    // The location permission is granted before the screen opens; the next test leaves it out.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    AccountBusRoutes routes = fromStudentsHome(1002, "Sam Rivera", "Bus Routes", AccountBusRoutes.class);
    // The one-element array lets the lambda store the map that getMapAsync hands back.
    GoogleMap[] map = new GoogleMap[1];
    ((SupportMapFragment) routes.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);

    // Waits until the map has arrived and has two markers, one for each stop address.
    waitUntil("a marker per stop", () -> map[0] != null && map[0].getMarkers().size() == 2);
    assertTrue(texts(routes).containsAll(Arrays.asList("Pick Up\n7:05 AM", "Drop Off\n3:10 PM", "Drop Off\n5:30 PM",
      "Maple Street & 3rd Avenue, Lakeside, WI", "100 Harbor Road, Lakeside, WI 53701")));
    List<Marker> markers = map[0].getMarkers();
    // The float literals are widened to double and keep their float rounding, so this marker must
    // sit exactly on those rounded values, while the second one uses double literals.
    assertEquals(new LatLng(43.0786f, -89.3961f), markers.get(0).getPosition());
    assertEquals(new LatLng(43.0731, -89.4012), markers.get(1).getPosition());

    // Tapping an address moves the camera onto that stop's marker, at zoom 14 or more.
    tap(routes, "100 Harbor Road, Lakeside, WI 53701");
    assertEquals(markers.get(1).getPosition(), map[0].getCameraPosition().target);
    assertTrue(map[0].getCameraPosition().zoom >= 14);
    map[0].getOnInfoWindowClickListener().onInfoWindowClick(markers.get(1));
    // Uri.decode undoes the encoding of the spaces and the ampersand before the geo query is
    // compared.
    assertEquals("geo:0,0?q=100 Harbor Road, Lakeside, WI 53701", Uri.decode(nextStartedActivity().getDataString()));
  }

  @Test
  public void withoutTheLocationPermissionTheBusRoutesStillListTheirStops() {
    AccountBusRoutes routes = fromStudentsHome(1002, "Sam Rivera", "Bus Routes", AccountBusRoutes.class);

    viewWithText(routes, "Maple Street & 3rd Avenue, Lakeside, WI");
    assertTrue(texts(routes).contains("100 Harbor Road, Lakeside, WI 53701"));
  }

  @Test
  public void withoutPlayServicesAStopOpensItsAddress() {
    // With Play services reported missing, a tapped stop starts an ACTION_VIEW intent with a geo:
    // query of its address.
    ShadowGoogleApiAvailability.setAvailabilityCode(ConnectionResult.SERVICE_MISSING);
    AccountBusRoutes routes = fromStudentsHome(1003, "Maya Rivera", "Bus Routes", AccountBusRoutes.class);

    tap(routes, "Orchard Lane & Elm Street, Lakeside, WI");
    Intent maps = nextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, maps.getAction());
    assertEquals("geo:0,0?q=Orchard Lane & Elm Street, Lakeside, WI", Uri.decode(maps.getDataString()));
  }

  @Test
  public void aCafeteriaAppThatIsNotInstalledOpensItsStorePage() {
    AccountInfo maya = launch(AccountInfo.class, new Intent().putExtra("accountID", 1003));
    viewWithText(maya, "Maya Rivera");

    // The Cafeteria row starts the store's details page for the app's package, because that app is
    // not installed here.
    tap(maya, "Cafeteria");
    assertEquals("market://details?id=com.lunchpay.example", nextStartedActivity().getDataString());
  }
}
