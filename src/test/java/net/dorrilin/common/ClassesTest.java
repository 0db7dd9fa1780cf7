/*
 * Robolectric tests of a student's classes, run with the h1200dp qualifier against the test server
 * set up before each test. samsClasses() opens the class list for account 1002 with standards
 * shown, and lifeScience() taps through to one class's detail; the assignment, attendance and help
 * screens are reached from there by taps and follows. Dates come from date(), which formats today
 * plus an offset in Joda's medium date style to match the server's relative dates. One test moves
 * Joda's clock forward, so the After method puts it back on the system clock.
 */
package net.dorrilin.common;

import static net.dorrilin.common.Screens.dialog;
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

import android.content.Intent;

import java.util.Arrays;
import java.util.List;

import net.dorrilin.common.model.Account;

import org.joda.time.DateTimeUtils;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ClassesTest {

  @Before
  public void signedInAsDana() {
    Server.signedInAsDana();
  }

  @After
  public void realClock() {
    // Without this, the 16-minute offset set in one test would carry into later ones.
    DateTimeUtils.setCurrentMillisSystem();
  }

  private static AccountClasses samsClasses() {
    // With showStandards true, the standards and their ratings appear under each class in the
    // list.
    AccountClasses classes = launch(AccountClasses.class, new Intent().putExtra("accountID", 1002).putExtra("showStandards", true));
    viewWithText(classes, "Life Science");
    return classes;
  }

  private static AccountClass lifeScience(AccountClasses classes) {
    tap(classes, "Life Science");
    AccountClass detail = follow(AccountClass.class);
    viewWithText(detail, "Assignments");
    return detail;
  }

  private static String date(int days) {
    // Today plus days in Joda's medium date style, so date(4) is the due date four days ahead.
    return DateTimeFormat.mediumDate().print(LocalDate.now().plusDays(days));
  }

  @Test
  public void aStudentsClassesAreListedUnderTheirTermsWithGrades() {
    List<String> shown = texts(samsClasses());
    // A term heading joins its name, a newline and its start and end dates; semester 2 starts the
    // day after semester 1 ends.
    String semester1 = "Semester 1\n" + date(-60) + " - " + date(60);
    String semester2 = "Semester 2\n" + date(61) + " - " + date(180);

    // The slice runs from the first term heading to the last teacher line, so order counts: class
    // name, teacher with room, grade with percent, then each standard followed by its rating.
    assertEquals(Arrays.asList(semester1, "Life Science", "Alex Chen (B12)", "A- (91.5%)", "Scientific inquiry", "E", "Cells and systems", "M",
      "Pre-Algebra", "Marcus Webb (C4)", "B+ (88.0%)", semester2, "World History", "Marcus Webb (C6)"),
      shown.subList(shown.indexOf(semester1), shown.indexOf("Marcus Webb (C6)") + 1));
  }

  @Test
  public void aClassShowsItsTeacherAndGrade() {
    AccountClass detail = lifeScience(samsClasses());

    // One header text holds the name, teacher, room, overall grade and the score with its percent
    // in parentheses.
    assertTrue(texts(detail).containsAll(Arrays.asList("Life Science\nAlex Chen\nRoom B12\nOverall Grade: A-\nScore: 183/200 (91.5)",
      "Attendance", "Class Website", "Scientific inquiry")));
  }

  @Test
  public void aClassWithAScoreButNoPercentShowsTheScore() {
    tap(samsClasses(), "World History");

    // Without a percent, the header shows no overall grade and the score has no parentheses.
    viewWithText(follow(AccountClass.class), "World History\nMarcus Webb\nRoom C6\nScore: 45/50");
  }

  @Test
  public void aClassWhoseDataCannotBeReadShowsAnError() {
    // The class extra is cut-off JSON, so reading it fails and the error dialog shows.
    AccountClass detail = launch(AccountClass.class, new Intent().putExtra("accountID", 1002).putExtra("class", "{\"classID\": 4101,"));

    assertEquals(detail.getString(R.string.unable_to_retrieve, "class information"), shadowOf(dialog()).getMessage().toString());
  }

  @Test
  public void aClassesAssignmentsAreListedAndOneOpensWithDueDateScoreAndComments() {
    tap(lifeScience(samsClasses()), "Assignments");
    AccountAssignments assignments = follow(AccountAssignments.class);
    viewWithText(assignments, "Cell diagram");
    assertTrue(texts(assignments).containsAll(Arrays.asList("Ecosystem report", "Due " + date(4), "Lab safety quiz")));

    tap(assignments, "Cell diagram");
    List<String> shown = texts(follow(AccountAssignment.class));
    // The assignment detail lists labels and values as separate texts: a due date five days ago, a
    // score of 18 and the comment.
    assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Due", date(-5), "Score", "18", "Comments", "Clear labels.")));
  }

  @Test
  public void aClassesAttendanceIsListed() {
    tap(lifeScience(samsClasses()), "Attendance");
    AccountAttendance attendance = follow(AccountAttendance.class);

    viewWithText(attendance, "Absent");
    assertTrue(texts(attendance).containsAll(Arrays.asList(date(-10), "Illness")));
  }

  @Test
  public void theStandardsHelpListsTheStudentsRatingGroups() {
    shadowOf(samsClasses()).clickMenuItem(R.id.menu_help);
    StandardsBasedGradesHelpActivity help = follow(StandardsBasedGradesHelpActivity.class);

    viewWithText(help, "Middle School Standards");
    assertTrue(texts(help).containsAll(Arrays.asList("E", "Exceeds", "Work goes beyond the standard.", "Beginning")));
    // Only the student's own rating groups are listed.
    assertFalse(texts(help).contains("Elementary Progress"));
  }

  @Test
  public void aClassTheServerNoLongerHasKeepsItsStoredDetail() throws Exception {
    AccountClasses classes = samsClasses();
    Server.call("dropClass", "test-a.dev.example", 1002, 4101);
    // The server drops class 4101, and moving Joda's clock 16 minutes ahead makes opening the
    // class send a new request, as the request log check shows.
    DateTimeUtils.setCurrentMillisOffset(16 * 60 * 1000L);

    AccountClass detail = lifeScience(classes);

    // The request carries term 301, the term under which the class is stored.
    assertTrue(Server.<List<String>>call("requests").contains("GET test-a.dev.example /api/v1/accounts/1002/classes/4101?termID=301"));
    assertTrue(texts(detail).contains("Life Science\nAlex Chen\nRoom B12\nOverall Grade: A-\nScore: 183/200 (91.5)"));
    // The stored account still holds the class under term 301 after the server stopped returning
    // it.
    JSONObject stored = new JSONObject(DatabaseUtil.queryForId(Account.class, 1002).getClasses());
    assertEquals("Life Science", stored.getJSONObject("classes").getJSONArray("301").getJSONObject(0).getString("courseName"));
  }
}
