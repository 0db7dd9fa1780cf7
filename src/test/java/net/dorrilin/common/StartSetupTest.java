/*
 * Tests what the app sets up at start: a chosen language, which must go to the server as a request
 * header and become the locale on the next start, and an older database schema, which start-up
 * upgrades while keeping its rows. Both tests replace process-wide state, the Languages current
 * locale and the ORMLite helper. So the @Before saves them and the @After puts them back for the
 * tests that follow.
 */
package net.dorrilin.common;

import static net.dorrilin.common.Screens.launch;
import static net.dorrilin.common.Screens.nextStartedActivity;
import static net.dorrilin.common.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.dorrilin.common.model.Account;
import net.dorrilin.common.util.VolleyFuture;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartSetupTest {

  private Locale language;
  private OrmLiteSqliteOpenHelper database;

  @Before
  public void freshInstall() {
    Server.freshInstall();
    language = Languages.getCurrent();
    database = PLApplication.getHelper();
  }

  @After
  public void restoreLanguageAndDatabase() {
    ReflectionHelpers.setStaticField(Languages.class, "current", language);
    OpenHelperManager.setHelper(database);
  }

  @Test
  public void aChosenLanguageIsTheLocaleSentToTheServerAndSetAtStart() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Languages.setup();
    assertEquals("en", PLUtil.getLanguageID());
    // An empty cached home screen file with a fresh update time: the language change must delete
    // the file and mark the resource stale.
    app.openFileOutput("home_screen.json", 0).close();
    PLUtil.setUpdatedTime(PLUtil.Resource.HOME_SCREEN);
    List<String> broadcasts = new ArrayList<>();
    PLUtil.registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        broadcasts.add(intent.getAction());
      }
    }, "PL_LOCALE_CHANGE");

    Languages.setCurrentLocale("Spanish");

    assertEquals("es", Languages.getCurrent().getLanguage());
    assertFalse(new File(app.getFilesDir(), "home_screen.json").exists());
    assertTrue(PLUtil.isResourceStale(PLUtil.Resource.HOME_SCREEN));
    // The broadcast may arrive only when the main looper runs, which waitUntil does between
    // checks.
    waitUntil("the locale change broadcast", () -> !broadcasts.isEmpty());
    PLUtil.setVirtualHost("test-a.dev.example");
    VolleyFuture<JSONObject> request = new VolleyFuture<>();
    Api.UserGet(request);
    waitUntil("the request", request::isDone);
    // The server records the values of the PL_TRANSLATION_LANGUAGE header; a single es shows that
    // the new language went with the request.
    assertEquals("[es]", Server.call("headers", "PL_TRANSLATION_LANGUAGE").toString());

    // The next start sets the saved language as the app's locale.
    ReflectionHelpers.setStaticField(Languages.class, "current", null);
    // With the current locale cleared, the splash screen must read the saved language; waiting for
    // its next activity means its start-up work has run.
    launch(SplashScreen.class, new Intent());
    nextStartedActivity();
    assertEquals("es", app.getResources().getConfiguration().locale.getLanguage());
  }

  /** As a new start of the app: a new database helper, then the application's own start. */
  private static void restartApp() {
    // Dropping the helper makes the next getHelper build a new one, which opens the database
    // afresh and so runs any upgrade.
    OpenHelperManager.setHelper(null);
    ((PLApplication) RuntimeEnvironment.getApplication()).onCreate();
  }

  private static boolean hasTable(SQLiteDatabase db, String name) {
    // sqlite_master holds one row per table, so a count of 1 means the table exists.
    return DatabaseUtils.queryNumEntries(db, "sqlite_master", "type = 'table' AND name = ?", new String[] {name}) == 1;
  }

  @Test
  public void anOlderDatabaseIsUpgradedAtStartWithItsRows() throws Exception {
    restartApp();
    Account.saveAccount(new JSONObject("{id: 7, name: 'Pat Parent', organizations: []}"));
    // Back to the database as version 9 and an earlier build left it.
    SQLiteDatabase old = PLApplication.getHelper().getWritableDatabase();
    for (String table : new String[] {"RecipientPerson", "RecipientParent", "RecipientCourse", "RecipientCourseMember"}) {
      old.execSQL("DROP TABLE " + table);
    }
    old.execSQL("ALTER TABLE Account DROP COLUMN uploadedStudentInfoStr");
    old.execSQL("ALTER TABLE InboxMessage DROP COLUMN orgName");
    // Lowering the stored version to 9 and closing the helper makes the next open upgrade from 9;
    // the test expects it to end at version 12 with the dropped table back.
    old.setVersion(9);
    PLApplication.getHelper().close();
    // The reset flag of an earlier build is written as already set; after start the flag under the
    // current build's key must be set too, with the saved account row still there.
    RuntimeEnvironment.getApplication().getSharedPreferences("databaseReset", 0).edit().putBoolean("build_1000000", true).commit();
    restartApp();

    launch(SplashScreen.class, new Intent());
    nextStartedActivity();

    SQLiteDatabase db = PLApplication.getHelper().getWritableDatabase();
    assertEquals(12, db.getVersion());
    assertTrue(hasTable(db, "RecipientCourseMember"));
    assertEquals("Pat Parent", DatabaseUtil.queryForId(Account.class, 7).getName());
    assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("databaseReset", 0).getBoolean("build_1904000", false));
  }
}
