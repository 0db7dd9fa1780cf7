/*
 * Robolectric tests drive organization loading, the organization list and info screens, group
 * account lists, the organization picker and admin account search against the test server, always
 * signed in first. Each test loads or launches a screen, acts through the Screens helpers (tap,
 * follow, launch) and polls with waitUntil for asynchronous results before asserting on the
 * visible texts. Several tests need organizations loaded before a screen opens, so they call
 * loadOrganizations first. Lists are hosted by show, which puts a real PLRecyclerViewFragment
 * around the adapter under test.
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

import android.content.Intent;
import android.widget.SearchView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.dorrilin.common.model.Organization;
import net.dorrilin.common.shadows.ShadowRealFilter;
import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRealFilter.class)
public class OrganizationsTest {

  /**
   * Runs before every test, so each one starts signed in as the same user on the test server.
   */
  @Before
  public void signedIn() {
    Server.signedInAsDana();
  }

  /** The app's part: a list screen (PLRecyclerViewFragment) showing the adapter, which takes the taps. */
  private static <T extends RecyclerView.Adapter<?> & OnRecyclerViewItemSelectedListener> FragmentActivity show(T adapter) {
    // The adapter is both the fragment's adapter and its tap listener, which is why the type bound
    // requires both interfaces.
    FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    PLRecyclerViewFragment list = new PLRecyclerViewFragment();
    list.setAdapter(adapter);
    list.setListener(adapter);
    // commitNow rather than commit, so the fragment and its rows are attached when show returns; a
    // pending commit could leave the first viewWithText or tap with nothing to find.
    host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, list).commitNow();
    return host;
  }

  private static List<Organization> loadOrganizations() {
    // A list serves as a holder because the lambda cannot assign a local; only the first delivered
    // result is returned.
    final List<List<Organization>> loaded = new ArrayList<>();
    Organization.loadOrganizationsWithCompletion("test", loaded::add);
    waitUntil("organizations", () -> !loaded.isEmpty());
    return loaded.get(0);
  }

  @Test
  public void organizationsLoadForACallbackThatAsksAgainAndFromStoreWhenOffline() {
    List<List<Organization>> loaded = new ArrayList<>();
    // a screen whose callback asks for the organizations again under its own key
    Organization.loadOrganizationsWithCompletion("first", organizations -> Organization.loadOrganizationsWithCompletion("second", loaded::add));
    // Only the nested second load is waited on, so this proves a request started from inside a
    // completion callback still completes.
    waitUntil("the second load", () -> !loaded.isEmpty());
    assertFalse(loaded.get(0).isEmpty());

    // stale once the one-second cache lapses, and the server out of reach
    long loadedAt = System.currentTimeMillis();
    // Polls the clock, e.g. loadedAt 5000 waits until a reading of 5001 or more, so the next load
    // cannot be answered from the cache.
    waitUntil("the cache to lapse", () -> System.currentTimeMillis() > loadedAt + 1000);
    // Points requests at an unreachable host, so the third load must fall back to stored
    // organizations.
    PLUtil.setVirtualHost("offline.dev.example");
    Organization.loadOrganizationsWithCompletion("third", loaded::add);
    waitUntil("the offline load", () -> loaded.size() == 2);
    // containsAll lets the offline result hold extra organizations but not lose any from the
    // online load.
    assertTrue(loaded.get(1).containsAll(loaded.get(0)));
  }

  @Test
  public void organizationsListShowsEachSchoolsStatusAndOpensOneWithPhoneAndAddress() {
    OrganizationRecyclerViewAdapter adapter = new OrganizationRecyclerViewAdapter();
    adapter.addRows(OrganizationAdapterRow.statusRows(loadOrganizations()), 0);
    FragmentActivity list = show(adapter);

    viewWithText(list, "Lakeside High School");
    List<String> shown = texts(list);
    // Each status is expected as the text right after its school's name; if a name is missing,
    // indexOf gives -1 and the check reads index 0 instead, and the whole text list is printed as
    // the failure message.
    assertEquals(shown.toString(), "\u25cf Early Dismissal", shown.get(shown.indexOf("Lakeside Middle School") + 1));
    assertEquals(shown.toString(), "\u25cf Open", shown.get(shown.indexOf("Lakeside High School") + 1));
    assertEquals(shown.toString(), "\u25cf Open", shown.get(shown.indexOf("Birchwood Elementary School") + 1));

    tap(list, "Lakeside Middle School");
    OrganizationInfo info = follow(OrganizationInfo.class);
    viewWithText(info, "555-010-1200");
    viewWithText(info, "250 Birch Avenue\nLakeside, WI 53703");
  }

  @Test
  public void aBusinessTheDatabaseLacksIsFetchedOnRefreshAndKeptWhenOrganizationsUpdate() {
    // Organization 501 flagged as a business first shows the retrieval error, meaning the opening
    // load found nothing for it.
    OrganizationInfo info = launch(OrganizationInfo.class, new Intent().putExtra("orgID", 501).putExtra("isBusiness", true));
    String error = info.getString(R.string.unable_to_retrieve, "organization information");
    viewWithText(info, error);

    // The refresh menu item must fetch the business, replacing the error with its phone number.
    shadowOf(info).clickMenuItem(R.id.menu_refresh);
    viewWithText(info, "555-010-5010");
    // An organizations update plus a fresh load must not discard the business fetched on refresh
    // or bring the error back.
    PLUtil.sendBroadcast("ORGS_UPDATED");
    loadOrganizations();
    assertTrue(texts(info).contains("555-010-5010"));
    assertFalse(texts(info).contains(error));
  }

  @Test
  public void allGroupsOfASchoolWithoutStaffShowNoAccounts() {
    loadOrganizations();
    // Organization 11 with directory 701 is expected to show the no-accounts message once
    // organizations are loaded.
    OrganizationAccountList people = launch(OrganizationAccountList.class, new Intent().putExtra("orgID", 11).putExtra("directoryID", 701));

    viewWithText(people, people.getString(R.string.No_accounts_found));
  }

  @Test
  public void selectOrganizationsGroupsThemAndReturnsTheTickedIds() {
    SelectOrganizations select = launch(SelectOrganizations.class, new Intent().putExtra("allowSelectAll", true)
      .putIntegerArrayListExtra("selectedOrgIDs", new ArrayList<>(Arrays.asList(12))));
    viewWithText(select, "Middle School");
    // Tapping All ticks IDs 10 to 13; untapping Lakeside High School then drops 11, which ties
    // that school to ID 11 in the result.
    tap(select, select.getString(R.string.All));
    assertEquals(new HashSet<>(Arrays.asList(10, 11, 12, 13)), selected(select));
    tap(select, "Lakeside High School");
    assertEquals(new HashSet<>(Arrays.asList(10, 12, 13)), selected(select));
  }

  private static Set<Integer> selected(SelectOrganizations select) {
    // A set ignores the order of the returned IDs and collapses duplicates.
    return new HashSet<>(shadowOf(select).getResultIntent().getIntegerArrayListExtra("selectedOrgIDs"));
  }

  @Test
  public void directoryRoleGroupListsItsPeopleAndSearchNarrowsThem() {
    OrganizationRecyclerViewAdapter adapter = new OrganizationRecyclerViewAdapter();
    // directoryID is set before rows are added, so the info screen opened from a row shows that
    // directory's groups.
    adapter.directoryID = 701;
    adapter.addRows(OrganizationAdapterRow.statusRows(loadOrganizations()), 0);
    tap(show(adapter), "Lakeside Middle School");
    OrganizationInfo info = follow(OrganizationInfo.class);
    viewWithText(info, "Priya Natarajan");

    tap(info, "Teachers");
    OrganizationAccountList people = follow(OrganizationAccountList.class);
    viewWithText(people, "Chen, Alex");
    assertTrue(texts(people).contains("Webb, Marcus"));
    // The Teachers group lists Chen and Webb but not Natarajan, who appears on the info screen
    // itself.
    assertFalse(texts(people).contains("Natarajan, Priya"));

    SearchView search = (SearchView) shadowOf(people).getOptionsMenu().findItem(R.id.menu_search).getActionView();
    // Submit is false, so narrowing must follow the typed text; lowercase "webb" matching "Webb,
    // Marcus" expects case-insensitive search.
    search.setQuery("webb", false);
    waitUntil("the search to narrow the list", () -> !texts(people).contains("Chen, Alex"));
    assertTrue(texts(people).contains("Webb, Marcus"));
  }

  @Test
  public void staffCardShowsEmailPhoneAndClasses() {
    // AccountInfo opened for a directory account hands over to OrganizationAccountInfo and
    // finishes itself, as checked at the end.
    AccountInfo account = launch(AccountInfo.class,
      new Intent().putExtra("accountID", 2001).putExtra("inDirectory", true));
    OrganizationAccountInfo card = follow(OrganizationAccountInfo.class);
    viewWithText(card, "achen@lakeside-usd.example");
    List<String> shown = texts(card);
    assertTrue(shown.toString(), shown.contains("555-010-1212"));
    assertTrue(shown.toString(), shown.contains("Life Science - Period 2"));
    assertTrue(shown.toString(), shown.contains("Life Science - Period 5"));
    assertTrue(account.isFinishing());
  }

  @Test
  public void accountSearchOfOneLetterSendsNothingAndOfTwoListsMatchesByOrganization() {
    AdminAccountRecyclerViewAdapter adapter = new AdminAccountRecyclerViewAdapter("STUDENT");
    FragmentActivity list = show(adapter);

    // A one-letter query must leave the list empty and send no search request, checked against the
    // server's request log.
    adapter.filter("r");
    waitUntil("the one-letter search", () -> !adapter.isCurrentlyFiltering());
    assertEquals(0, adapter.getItemCount());
    assertFalse(((List<?>) Server.call("requests")).toString().contains("/accounts/search"));

    adapter.filter("ri");
    waitUntil("the two-letter search", () -> !adapter.isCurrentlyFiltering());
    viewWithText(list, "Sam Rivera");
    // Results are grouped by organization, each header followed by name and student ID, with
    // Birchwood Elementary ahead of Lakeside Middle.
    assertEquals(texts(list).toString(), Arrays.asList("Birchwood Elementary School", "Maya Rivera", "S-31552",
      "Lakeside Middle School", "Sam Rivera", "S-20417"), texts(list).subList(0, 6));
  }

  @Test
  public void accountSearchClearedWhileTheServerAnswersLeavesTheListUnfiltered() throws Exception {
    List<CharSequence> answers = new ArrayList<>();
    AdminAccountRecyclerViewAdapter adapter = new AdminAccountRecyclerViewAdapter("STUDENT") {
      @Override
      public void setFilterResults(CharSequence constraint, List<Row> rows) {
        // Records the constraint of every answer delivered, so the test can wait for both searches
        // to come back.
        answers.add(constraint);
        super.setFilterResults(constraint, rows);
      }
    };
    show(adapter);

    // the user types on while the first search waits for the server's answer, then clears the search
    adapter.filter("ri");
    // Polls up to 2000 times at 10 ms (about 20 seconds) until the first search reaches the
    // server, so the next query overlaps it; the loop ends quietly if it never appears.
    for (int i = 0; i < 2000 && !((List<?>) Server.call("requests")).toString().contains("/accounts/search"); i++) {
      Thread.sleep(10);
    }
    adapter.filter("riv");
    adapter.resetFilter();
    waitUntil("both answers", () -> answers.size() == 2);
    // After reset, both late answers must leave the adapter unfiltered and empty rather than
    // reapplying their results.
    assertFalse(adapter.filtered);
    assertEquals(0, adapter.getItemCount());
  }
}
