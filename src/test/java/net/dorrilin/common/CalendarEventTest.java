/*
 * Robolectric tests of calendar events reached from a staff member's directory card, and of the
 * calendar loader, with the tall h1200dp qualifier and ShadowPackageMonitor set for every test.
 * openFromStaffCard() loads the organizations first, launches AccountInfo in directory view,
 * follows it to OrganizationAccountInfo, taps the event row and follows on to CalendarEventDetail.
 * Row and date texts are built by day() from today's date, so they match events that the server
 * places relative to today.
 */
package net.dorrilin.common;

import static net.dorrilin.common.Screens.follow;
import static net.dorrilin.common.Screens.launch;
import static net.dorrilin.common.Screens.tap;
import static net.dorrilin.common.Screens.texts;
import static net.dorrilin.common.Screens.viewWithText;
import static net.dorrilin.common.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.dorrilin.common.model.Cal;
import net.dorrilin.common.model.CalendarEvent;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.shadows.ShadowPackageMonitor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp", shadows = ShadowPackageMonitor.class)
public class CalendarEventTest {

  @Before
  public void signedIn() {
    Server.signedInAsDana();
  }

  /** "Friday, March 6, 2026" for the day the server's {today+days} names. */
  private static String day(int days) {
    // Locale.US fixes the English day and month names whatever the default locale is.
    return LocalDate.now().plusDays(days).format(DateTimeFormatter.ofPattern("EEEE, MMMM d, yyyy", Locale.US));
  }

  /**
   * Opens a person's directory card as the directory does (its organizations loaded, then
   * AccountInfo in directory view) and taps the event row (summary and start).
   */
  private static CalendarEventDetail openFromStaffCard(int accountID, String eventRow) {
    // The organizations have to be loaded before the directory view opens; the wait ends once the
    // completion has added a list.
    List<List<Organization>> loaded = new ArrayList<>();
    Organization.loadOrganizationsWithCompletion("test", loaded::add);
    waitUntil("organizations", () -> !loaded.isEmpty());
    launch(AccountInfo.class, new Intent().putExtra("accountID", accountID).putExtra("inDirectory", true));
    tap(follow(OrganizationAccountInfo.class), eventRow);
    return follow(CalendarEventDetail.class);
  }

  private static CalendarEventDetail openScienceFair() {
    // The row text is the summary, a newline, the date two days ahead and the start time.
    return openFromStaffCard(2001, "Science Fair\n" + day(2) + " - 6:00 PM");
  }

  @Test
  public void eventFromStaffCardShowsTitleDateRangeAndLocation() {
    CalendarEventDetail detail = openScienceFair();
    viewWithText(detail, "Science Fair");
    List<String> shown = texts(detail);
    // Passing shown.toString() as the message prints every text on failure.
    assertTrue(shown.toString(), shown.contains(day(2) + "\nFrom 6:00 PM to 7:30 PM"));
    assertTrue(shown.toString(), shown.contains("LMS Gym"));
    assertTrue(shown.toString(), shown.contains("Lakeside Middle Events\nLakeside Middle School"));
  }

  @Test
  public void starringTheEventAddsItToMyEvents() {
    SettingsManager.setBoolean(Setting.MyEventsEnabled, true);
    CalendarEventDetail detail = openScienceFair();
    tap(detail, detail.getString(R.string.Add_to_my_events));
    // My events hold the science fair under the key "601-1".
    assertTrue(CalendarEvent.getMyEvents().contains("601-1"));
  }

  @Test
  public void savedNotesComeBackWhenTheEventIsReopened() {
    CalendarEventDetail detail = openScienceFair();
    tap(detail, detail.getString(R.string.Add_notes));
    CalendarEventNotes notes = follow(CalendarEventNotes.class);
    ((EditText) notes.findViewById(R.id.notes)).setText("Bring the poster board");
    notes.onBackPressed();
    // Robolectric does not pass results between activities, so the notes screen's result is handed
    // to the detail screen with receiveResult after back is pressed.
    shadowOf(detail).receiveResult(notes.getIntent(), Activity.RESULT_OK, shadowOf(notes).getResultIntent());
    String preview = detail.getString(R.string.My_notes) + "\nBring the poster board";
    viewWithText(detail, preview);
    detail.finish();

    // Finishing the detail screen and opening the event again shows that the notes were stored,
    // not just held by the first screen.
    CalendarEventDetail reopened = openScienceFair();
    tap(reopened, preview);
    assertEquals("Bring the poster board", ((EditText) follow(CalendarEventNotes.class).findViewById(R.id.notes)).getText().toString());
  }

  private static List<Integer> ids(List<Cal> calendars) {
    List<Integer> ids = new ArrayList<>();
    for (Cal calendar : calendars) {
      ids.add(calendar.getId());
    }
    return ids;
  }

  @Test
  public void calendarsLoadForACallbackThatAsksAgainAndFromStoreWhenOffline() {
    List<List<Cal>> loaded = new ArrayList<>();
    // a screen whose callback asks for the calendars again under its own key
    Cal.loadCalendarsWithCompletion("first", calendars -> Cal.loadCalendarsWithCompletion("second", loaded::add));
    // Only the inner load adds to the list, so this waits for the nested request.
    waitUntil("the second load", () -> !loaded.isEmpty());
    assertFalse(loaded.get(0).isEmpty());

    // stale once the one-second cache lapses, and the server out of reach
    long loadedAt = System.currentTimeMillis();
    waitUntil("the cache to lapse", () -> System.currentTimeMillis() > loadedAt + 1000);
    // Clearing the calendars' update time makes the next load go to the server, and the offline
    // host makes that request fail, so the list has to come from the store.
    PLUtil.clearUpdatedTime(PLUtil.Resource.CALENDARS);
    PLUtil.setVirtualHost("offline.dev.example");
    Cal.loadCalendarsWithCompletion("third", loaded::add);
    waitUntil("the offline load", () -> loaded.size() == 2);
    // Every calendar from the online load has to come back from the store.
    assertTrue(ids(loaded.get(1)).containsAll(ids(loaded.get(0))));
  }

  @Test
  public void allDayEventShowsNoTimes() {
    CalendarEventDetail detail = openFromStaffCard(2002, "No School - Staff Development\n" + day(7) + " - 12:00 AM");
    viewWithText(detail, day(7) + " (All Day)");
    // No text on the detail may hold an AM or PM time, even though the row on the card showed
    // 12:00 AM.
    assertFalse(texts(detail).toString(), texts(detail).stream().anyMatch(t -> t.contains(" AM") || t.contains(" PM")));
  }
}
