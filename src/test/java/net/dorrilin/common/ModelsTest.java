/*
 * Builds each model from JSON shaped as the server sends it, stores it through DatabaseUtil, loads
 * it back and checks what its getters return. Other tests cover parcel and Intent round trips,
 * merges, defaults, copies, sorting and the filter of PLArrayAdapter. setUp starts from a fresh
 * install and an empty database, with the "America/Chicago" time zone that the date fields are
 * read in. It also stores the organization 12 that most models point to through organizationID,
 * orgID or a passed Organization. Work the models do off the main thread, through
 * StreamItem.CreateOrUpdateTask, an adapter filter or a local broadcast, is awaited with
 * waitUntil. The helpers sorted, filtered and json keep each check short.
 */
package net.dorrilin.common;

import static net.dorrilin.common.Screens.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Parcel;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.dorrilin.common.model.Account;
import net.dorrilin.common.model.ActiveNotification;
import net.dorrilin.common.model.AlertTrigger;
import net.dorrilin.common.model.Article;
import net.dorrilin.common.model.CafeteriaMenu;
import net.dorrilin.common.model.CafeteriaMenuDay;
import net.dorrilin.common.model.Cal;
import net.dorrilin.common.model.CalendarEvent;
import net.dorrilin.common.model.DeliveryAddress;
import net.dorrilin.common.model.Directory;
import net.dorrilin.common.model.DistrictResource;
import net.dorrilin.common.model.ExternalApp;
import net.dorrilin.common.model.Feed;
import net.dorrilin.common.model.InboxMessage;
import net.dorrilin.common.model.Link;
import net.dorrilin.common.model.MediaSource;
import net.dorrilin.common.model.Message;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.model.RecipientCourse;
import net.dorrilin.common.model.RecipientCourseMember;
import net.dorrilin.common.model.RecipientGroup;
import net.dorrilin.common.model.RecipientParent;
import net.dorrilin.common.model.RecipientPerson;
import net.dorrilin.common.model.SendData;
import net.dorrilin.common.model.StreamItem;
import net.dorrilin.common.util.HeaderItemRow;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The models of model/, by family: each built from server-shaped JSON keeps what its code reads
 * through a store and load (DatabaseUtil), sorts and filters as its code says.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelsTest {

  /**
   * Organization 12, built and stored in setUp; models tied to it load its name and short name
   * back.
   */
  private Organization school;

  @Before
  public void setUp() throws Exception {
    Server.freshInstall();
    DatabaseUtil.clearDatabase();
    // The server's date strings carry no zone; the tests expect them read in this zone, as the
    // DateTime assertions below show.
    SettingsManager.setString(Setting.Timezone, "America/Chicago");
    school = new Organization(json("{id: 12, name: 'Lakeside Middle School', shortName: 'LMS', type: 'MIDDLE',"
      + " addressLine1: '500 Maple Street', city: 'Lakeside', state: 'WI', postCode: '53703', principals: [{name: 'Jordan Park'}]}"));
    DatabaseUtil.createOrUpdate(school);
  }

  @After
  public void tearDown() {
    // the database outlives a test (the helper stays open): leave no rows to the next one
    DatabaseUtil.clearDatabase();
  }

  @Test
  public void contentModelsKeepTheirFieldsThroughStoreAndLoad() throws Exception {
    // The feed is stored before its article, so the article can load it and its organization back.
    DatabaseUtil.create(Feed.fromJSON(json("{feedID: 21, name: 'LMS News', url: 'http://lms.example/rss', type: 'RSS', mashID: 4, organizationID: 12}")));
    DatabaseUtil.create(Article.fromJSON(json("{feedEntryID: 501, feedID: 21, title: 'Science Fair Winners', summary: '<p>Congratulations<img src=\"fair.png\"></p>',"
      + " link: 'http://lms.example/news/501', dateTime: '2026-03-10 08:00:00', lastModified: '2026-03-10 09:30:00'}")));
    DatabaseUtil.create(Link.fromJson(json("{customLinkID: 31, name: 'Lunch Menu', url: 'http://lms.example/lunch', type: 'WEB', orgID: 12}"), null));
    DatabaseUtil.create(DistrictResource.fromJSON(json("{customLinkID: 41, name: 'Band Concert Recording', url: 'http://lms.example/files/concert.mp3',"
      + " iconID: 'WEB', originalIconID: 'PDF', orgID: 12, thumbnail: 'http://lms.example/files/concert.png'}")));
    DatabaseUtil.create(MediaSource.fromJSON(json("{id: 51, name: 'LMS TV', type: 'YOUTUBE', organizationID: 12}")));

    Article article = DatabaseUtil.queryForId(Article.class, 501);
    assertEquals("Science Fair Winners", article.getTitle());
    // The summary comes back with a style="max-width:100%" attribute added to its img tag.
    assertEquals("<p>Congratulations<img style=\"max-width:100%\" src=\"fair.png\"></p>", article.getSummary());
    // "2026-03-10 08:00:00" is read as 8:00 in Chicago, not in UTC or in the machine's zone.
    assertEquals(new DateTime(2026, 3, 10, 8, 0, DateTimeZone.forID("America/Chicago")).getMillis(), article.getPosted().getMillis());
    assertEquals("LMS News", article.getFeed().getName());
    assertEquals("Lakeside Middle School", article.getFeed().getOrganization().getName());
    assertEquals("http://lms.example/news/501", article.getShareLink());
    assertEquals(R.drawable.ic_rss, Feed.getTypeImageResource(article.getFeed().getType()));
    Link link = DatabaseUtil.queryForId(Link.class, 31);
    assertEquals("http://lms.example/lunch", link.getUrl());
    assertEquals("LMS", link.getOrganization().getShortName());
    DistrictResource recording = DatabaseUtil.queryForId(DistrictResource.class, 41);
    // The icon comes back as AUDIO although the JSON says WEB, with the audio drawable as its
    // default, and isA still matches the original PDF id.
    assertEquals("AUDIO", recording.getIcon());
    assertEquals(R.drawable.resourceicon_audio, recording.getDefaultIcon());
    assertTrue(recording.isA("PDF"));
    assertEquals("http://lms.example/files/concert.png", recording.getImageUrl(true));
    assertEquals("Lakeside Middle School", recording.getOrganization().getName());
    assertEquals("LMS TV", DatabaseUtil.queryForId(MediaSource.class, 51).getName());
    // An organization id with no stored row (99) gives null rather than a MediaSource.
    assertNull(MediaSource.fromJSON(json("{id: 52, name: 'Elsewhere TV', organizationID: 99}")));

    ExternalApp.lookupOrCreate("{externalAppID: 61, name: 'Lunch Pay', androidIntent: 'com.example.lunchpay'}");
    // launch with the same id updates the stored name; the package is not installed, so it starts
    // the store's details page instead.
    ExternalApp.launch("{externalAppID: 61, name: 'Lunch Pay Plus', androidIntent: 'com.example.lunchpay'}", RuntimeEnvironment.getApplication());
    assertEquals("Lunch Pay Plus", DatabaseUtil.queryForId(ExternalApp.class, 61).getName());
    assertEquals("market://details?id=com.example.lunchpay",
      shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
  }

  @Test
  public void messagesKeepTheirFieldsThroughStoreParcelAndDefaults() throws Exception {
    InboxMessage message = InboxMessage.fromJSON(json("{messageID: 71, subject: 'Snow day', date: '2026-03-10 06:00:00', new: 0,"
      + " plaintext: 'Schools are closed', attachments: [{name: 'notice.pdf'}], organizationName: 'Lakeside USD'}"));
    Parcel parcel = Parcel.obtain();
    // setDataPosition(0) rewinds the parcel; without it createFromParcel would read from the end
    // of what was written.
    message.writeToParcel(parcel, 0);
    parcel.setDataPosition(0);
    InboxMessage parceled = InboxMessage.CREATOR.createFromParcel(parcel);
    assertEquals("Snow day", parceled.getSubject());
    assertEquals(message.getDate().getMillis(), parceled.getDate().getMillis());
    assertEquals("notice.pdf", parceled.getAttachments().getJSONObject(0).getString("name"));
    // "new: 0" comes back as read.
    assertTrue(parceled.getRead());

    DatabaseUtil.create(message);
    // The merge takes the subject and date from the update JSON and keeps the plain text and
    // organization name it lacks; the message stays read although the update says new: 1.
    InboxMessage merged = InboxMessage.mergeWithJson(PLApplication.getHelper().getInboxMessages(),
      json("{messageID: 71, subject: 'Snow day (updated)', date: '2026-03-10 06:30:00', new: 1}"));
    assertEquals("Schools are closed", merged.getPlainText());
    assertEquals("Lakeside USD", merged.getOrgName());
    assertTrue(merged.getRead());
    DatabaseUtil.update(merged);
    // not anonymous: shown only to a signed-in user, until deleted
    assertTrue(DatabaseUtil.getInboxMessages().isEmpty());
    PLUtil.setAuthToken("token");
    assertEquals("Snow day (updated)", DatabaseUtil.getInboxMessages().get(0).getSubject());
    // After the delete, the list is empty again even with a token.
    DatabaseUtil.deleteInboxMessages(71);
    assertTrue(DatabaseUtil.getInboxMessages().isEmpty());
    // one the server marks not anonymous is not shown once signed out either
    DatabaseUtil.create(InboxMessage.fromJSON(json("{messageID: 72, subject: 'Report cards', date: '2026-03-11 06:00:00', anonymous: false}")));
    PLUtil.setAuthToken(null);
    assertTrue(DatabaseUtil.getInboxMessages().isEmpty());

    Message draft = new Message(json("{id: 81, title: 'Field trip', hasText: true, draft: true}"));
    // The stored long message has its leading and trailing spaces trimmed.
    draft.setLongMessage("  Bring a lunch.  ");
    assertTrue(draft.addAttachment(new File("permission-slip.pdf")));
    // Adding the same file a second time returns false, so the draft keeps one attachment.
    assertFalse(draft.addAttachment(new File("permission-slip.pdf")));
    DatabaseUtil.create(draft);
    Message stored = DatabaseUtil.queryForId(Message.class, 81);
    assertEquals("Bring a lunch.", stored.getLongMessage());
    assertEquals(Arrays.asList(new File("permission-slip.pdf")), stored.getAttachments());
    assertTrue(stored.isDraft() && stored.getSent() && stored.getCanCopy() && stored.isReadyToSend());

    // setDefaultData returns true for this JSON; new SendData objects then take these values.
    assertTrue(SendData.setDefaultData(json("{priority: 2, emergencyPriority: 1, autoTranslate: true, deliverToAll: false,"
      + " emergencyDeliverToAll: true, timezoneID: 'America/Chicago', category: 3, emergencyCategory: 9,"
      + " startDateTime: '2020-01-01 08:00:00', endDateTime: '2020-01-02 08:00:00', hasDefaultBatchStartTime: true}")));
    SendData send = new SendData();
    assertTrue(send.isDefault());
    JSONObject options = send.getOptions();
    assertEquals(2, options.getInt("priority"));
    assertEquals(3, options.getInt("category"));
    assertTrue(options.getBoolean("autoTranslate"));
    assertTrue(send.getSendImmediately());
    // The clone is changed while the original is not: with emergency settings its category becomes
    // 9, and switching them off gives back 3.
    SendData emergency = send.clone();
    emergency.useEmergencySettings(true);
    assertTrue(emergency.isEmergency());
    assertFalse(emergency.isDefault());
    assertEquals(9, (int) emergency.getCategory());
    assertFalse(send.isEmergency());
    emergency.useEmergencySettings(false);
    assertEquals(3, (int) emergency.getCategory());
  }

  @Test
  public void messageAudioRecordedOnAnotherDiskKeepsItsBytesWhenMoved() throws Exception {
    // /dev/shm is another filesystem, so the move to the files directory copies the recording
    File chime = new File("stubs/server/files/chime.wav");
    // Needs a /dev/shm directory; createTempFile throws IOException where there is none.
    File recorded = File.createTempFile("recording", ".wav", new File("/dev/shm"));
    Files.write(recorded.toPath(), Files.readAllBytes(chime.toPath()));
    Message message = new Message(json("{id: 82, title: 'Bell schedule'}"));
    message.setAudio(recorded);
    assertArrayEquals(Files.readAllBytes(chime.toPath()), Files.readAllBytes(message.getAudio().toPath()));
    // The recording was moved, not copied, so the temporary file no longer exists.
    assertFalse(recorded.exists());
  }

  @Test
  public void draftsKeepTheirAudioThroughStoreAndCopy() throws Exception {
    // Both files are created in the app's files directory before the draft points at them.
    File files = RuntimeEnvironment.getApplication().getFilesDir();
    File recording = new File(files, "recording.wav");
    assertTrue(recording.createNewFile());
    File sample = new File(files, "sample-82.wav");
    assertTrue(sample.createNewFile());
    Message draft = new Message();
    draft.setId(82);
    draft.setTitle("Voice note");
    draft.setAudio(recording);
    draft.setSampleAudio(sample);
    DatabaseUtil.create(draft);

    Message stored = DatabaseUtil.queryForId(Message.class, 82);
    // The loaded draft still finds its recording and its sample on disk.
    assertTrue(stored.checkContent());
    assertTrue(stored.checkSampleContent());
    // a new draft copied from it, with its own attachment and without the recording
    Message copy = new Message(stored);
    copy.addAttachment(new File("agenda.pdf"));
    // The copy's attachment does not show in the draft it was copied from.
    assertTrue(stored.getAttachments().isEmpty());
    copy.setAudio(null);
    // Without audio, the copy is neither ready to send nor has content.
    assertFalse(copy.isReadyToSend());
    assertFalse(copy.checkContent());
  }

  @Test
  public void accountsAndTheirAddressesKeepTheirFieldsThroughStoreAndLoad() throws Exception {
    // as the server sends a student: no organizations, and a home address with its coordinates
    Account sam = Account.saveAccount(json("{id: 1002, name: 'Sam Rivera', deliveryAddresses: {Addresses: [{id: 70010, addressType: 'Address',"
      + " addressLine1: '12 Lake Road', city: 'Lakeside', latitude: '43.07', longitude: '-89.40', permissions: {}, labels: ['Home']}]}}"));
    assertEquals("Sam Rivera", sam.getName());
    assertTrue(sam.getOrganizationIDs().isEmpty());
    DeliveryAddress home = DatabaseUtil.getDeliveryAddress(70010L);
    // The coordinates are kept as the strings sent, so "-89.40" keeps its trailing zero.
    assertEquals("-89.40", home.getLongitude());
    assertTrue(home.hasLabel("Home"));
    // Reading the address again replaces its labels instead of adding to them.
    home.fromJSON(json("{id: 70010, addressType: 'Address', addressLine1: '12 Lake Road', permissions: {}, labels: ['Work']}"), sam);
    assertEquals(Arrays.asList("Work"), home.getLabels());

    // one the user is adding: no id and no labels yet
    DeliveryAddress added = new DeliveryAddress(sam, DeliveryAddress.Type.EMAIL);
    assertFalse(added.hasLabel("Home"));
    // A new address has no labels yet, so toJSON writes an empty labels array.
    assertEquals(0, added.toJSON().getJSONArray("labels").length());
    assertFalse(added.equals(home));
  }

  @Test
  public void calendarModelsKeepTheirFieldsThroughStoreAndLoad() throws Exception {
    // Organization 12 is marked as the user's own before the calendars arrive.
    SettingsManager.setIntegerSet(Setting.MyOrgs, new HashSet<>(Arrays.asList(12)));
    // The first calendar is given red and added to the selected calendars.
    Cal events = Cal.insertOrUpdate(json("{calendarID: 601, name: 'Lakeside Middle Events', calendarType: 'NATIVE', organizationID: 12}"),
      PLApplication.getHelper().getCalendars());
    assertEquals(PLUtil.getColor(R.color.calendar_red), events.getColor());
    assertTrue(SettingsManager.getIntegerSetV(Setting.SelectedCalendars, "").contains(601));

    CalendarEvent fair = CalendarEvent.fromJSON(json("{eventInstanceID: '601-1', calendarID: 601, allDay: false,"
      + " startDateTime: '2026-03-11 18:00:00', endDateTime: '2026-03-11 19:30:00', summary: 'Science Fair'}"));
    CalendarEvent break_ = CalendarEvent.fromJSON(json("{eventInstanceID: '602-1', calendarID: 602, allDay: true,"
      + " startDateTime: '2026-03-16 00:00:00', endDateTime: '2026-03-21 00:00:00', summary: 'Spring Break'}"));
    DatabaseUtil.create(fair);
    DatabaseUtil.create(break_);
    // the second calendar was unknown: the event made its row, which the calendar sync then fills in
    Cal district = Cal.insertOrUpdate(json("{calendarID: 602, name: 'District Calendar', calendarType: 'NATIVE', organizationID: 12}"),
      PLApplication.getHelper().getCalendars());
    assertEquals(PLUtil.getColor(R.color.calendar_orange), district.getColor());
    Cal renamed = Cal.insertOrUpdate(json("{calendarID: 601, name: 'LMS Events', calendarType: 'NATIVE', organizationID: 12}"),
      PLApplication.getHelper().getCalendars());
    assertEquals(PLUtil.getColor(R.color.calendar_red), renamed.getColor());

    CalendarEvent storedFair = DatabaseUtil.queryForId(CalendarEvent.class, "601-1");
    assertEquals("Science Fair", storedFair.getSummary());
    assertEquals(new LocalDateTime(2026, 3, 11, 18, 0), storedFair.getLocalStartDateTime());
    assertEquals("LMS Events", storedFair.getCalendar().getName());
    assertEquals(PLUtil.getColor(R.color.calendar_red), storedFair.getCalendarColor());
    CalendarEvent storedBreak = DatabaseUtil.queryForId(CalendarEvent.class, "602-1");
    assertEquals("District Calendar", storedBreak.getCalendar().getName());
    // The all-day break ends at midnight on the 21st, and its local end date is the 20th, the last
    // day it covers.
    assertEquals(new LocalDate(2026, 3, 20), storedBreak.getLocalEndDate());
    Map<LocalDate, List<CalendarEvent>> days = new HashMap<>();
    storedBreak.populateEventMap(days);
    storedFair.populateEventMap(days);
    // The break fills five days, the 16th to the 20th, and the fair one more, the 11th, so six
    // dates hold events.
    assertEquals(6, days.size());
    // Each day's entry shows that day as its date, not the start date of the event.
    assertEquals(new LocalDate(2026, 3, 18), days.get(new LocalDate(2026, 3, 18)).get(0).getDisplayDate());
  }

  @Test
  public void menusAndStreamItemsKeepTheirFieldsThroughStoreAndLoad() throws Exception {
    // The sources object carries the menu and feed that the stream items name by menuID and
    // feedID.
    JSONObject stream = json("{sources: {cafeteriaMenus: {'14': {id: 14, type: 'NUTRISLICE', name: 'Lunch', organizationID: 12,"
      + " lastUpdate: '2026-03-01 07:30:00.00', extraInfo: {domain: 'lakeside.nutrislice.example', location_slug: 'lms', menu_slug: 'lunch'}}},"
      + " feeds: {'21': {feedID: 21, name: 'LMS News', type: 'RSS', organizationID: 12}}}}");
    List<StreamItem> items = new ArrayList<>(Arrays.asList(
      StreamItem.fromJson(json("{group: 'cafeteriaMenuDays', menuID: 14, date: '2026-03-11', time: '2026-03-11 12:00:00 +0000',"
        + " items: {menu_items: ['Pizza', 'Garden salad'], images: ['', 'http://img.example/pizza.png']}}"), stream),
      StreamItem.fromJson(json("{group: 'feedEntries', id: 501, feedEntryID: 501, feedID: 21, title: 'Science Fair Winners',"
        + " dateTime: '2026-03-10 08:00:00', lastModified: '2026-03-10 08:00:00', time: '2026-03-10 14:00:00 +0000'}"), stream)));
    AsyncTask<StreamItem, Void, Void> save = new StreamItem.CreateOrUpdateTask(items, stream).execute();
    // The save runs as an AsyncTask, so the checks wait until it has finished.
    waitUntil("the stream saved", () -> save.getStatus() == AsyncTask.Status.FINISHED);

    CafeteriaMenu menu = DatabaseUtil.queryForId(CafeteriaMenu.class, 14);
    assertEquals("lakeside.nutrislice.example", menu.getExtraInfo().getString("domain"));
    assertEquals("Lakeside Middle School", menu.getOrgName());
    // The lastUpdate string, with its two-digit fraction, is read as 7:30 in Chicago.
    assertEquals(new DateTime(2026, 3, 1, 7, 30, DateTimeZone.forID("America/Chicago")).getMillis(), menu.getLastUpdated().getMillis());
    // A menu day's id is the menu id and the date joined by a hyphen.
    CafeteriaMenuDay day = DatabaseUtil.queryForId(CafeteriaMenuDay.class, "14-2026-03-11");
    assertEquals("Pizza\nGarden salad", day.getItemsText());
    // The empty image string is dropped, so only the one URL is left.
    assertEquals(Arrays.asList("http://img.example/pizza.png"), day.getImages());
    assertEquals("Lunch", day.getMenu().getName());
    // handed to a screen as serializable extras
    Parcel parcel = Parcel.obtain();
    // The Intent is written to a parcel and read back, so both models must survive Java
    // serialization.
    new Intent().putExtra("menu", menu).putExtra("day", day).writeToParcel(parcel, 0);
    parcel.setDataPosition(0);
    Intent received = Intent.CREATOR.createFromParcel(parcel);
    assertEquals("lakeside.nutrislice.example", ((CafeteriaMenu) received.getSerializableExtra("menu")).getExtraInfo().getString("domain"));
    assertEquals("Pizza\nGarden salad", ((CafeteriaMenuDay) received.getSerializableExtra("day")).getItemsText());
    assertEquals("Science Fair Winners", DatabaseUtil.queryForId(Article.class, 501).getTitle());

    // A stream item's id is its group, " - " and its key.
    StreamItem storedDay = DatabaseUtil.queryForId(StreamItem.class, "cafeteriaMenuDays - 14-2026-03-11");
    assertEquals("14-2026-03-11", storedDay.getKey());
    assertEquals(StreamItem.Type.CAFETERIA_MENU_DAY, storedDay.getType());
    assertEquals("Lakeside Middle School", storedDay.getOrganization().getName());
    assertEquals("Pizza", storedDay.getDetail().getJSONObject("items").getJSONArray("menu_items").getString(0));
  }

  @Test
  public void cafeteriaMenuDayBuildsItsMenuUrl() throws Exception {
    JSONObject day = json("{date: '2026-03-11'}");
    CafeteriaMenu nutrislice = CafeteriaMenu.fromJSON(json("{id: 14, type: 'NUTRISLICE', name: 'Lunch', lastUpdate: '2026-03-01 07:30:00.00',"
      + " extraInfo: {domain: 'lakeside.nutrislice.example', location_slug: 'lms', menu_slug: 'lunch'}}"), school);
    assertEquals("http://lakeside.nutrislice.example/mobile/lms/lunch/2026-03-11", CafeteriaMenuDay.fromJSON(day, nutrislice).fullMenuUrl());

    CafeteriaMenu templated = CafeteriaMenu.fromJSON(json("{id: 15, type: 'NUTRISLICE', name: 'Breakfast', lastUpdate: '2026-03-01 07:30:00.00',"
      + " extraInfo: {domain: 'lakeside.nutrislice.example', urls: {mobile_menu_by_date_url_template: '/m/breakfast/{year}/{month}/{day}'}}}"), school);
    // The template's {year}, {month} and {day} become 2026, 03 and 11, keeping the zero padding.
    assertEquals("http://lakeside.nutrislice.example/m/breakfast/2026/03/11", CafeteriaMenuDay.fromJSON(day, templated).fullMenuUrl());

    CafeteriaMenu other = CafeteriaMenu.fromJSON(json("{id: 16, type: 'SCHOOLCAFE', name: 'Snacks', lastUpdate: '2026-03-01 07:30:00.00'}"), school);
    // A menu of another type gives no URL.
    assertNull(CafeteriaMenuDay.fromJSON(day, other).fullMenuUrl());
  }

  @Test
  public void recipientPersonQueryReturnsAPersonWithTheirCourses() throws Exception {
    RecipientPerson sam = RecipientPerson.fromJSON(json("{personID: 'p1002', name: 'Sam Rivera', firstName: 'Sam', lastName: 'Rivera',"
      + " role: 'STUDENT', pictureURL: 'http://pics.example/sam.png'}"));
    RecipientPerson maya = RecipientPerson.fromJSON(json("{personID: 'p1003', name: 'Maya Rivera', firstName: 'Maya', lastName: 'Rivera', role: 'STUDENT'}"));
    RecipientPerson lee = RecipientPerson.fromJSON(json("{personID: 'p1004', name: 'Lee Park', firstName: 'Lee', lastName: 'Park', role: 'STUDENT'}"));
    RecipientPerson dana = RecipientPerson.fromJSON(json("{personID: 'p1001', name: 'Dana Rivera', firstName: 'Dana', lastName: 'Rivera', role: 'PARENT'}"));
    for (RecipientPerson person : Arrays.asList(sam, maya, lee, dana)) {
      DatabaseUtil.create(person);
    }
    DatabaseUtil.create(RecipientCourse.fromJSON(json("{uniqueID: 'c-band', sectionID: 's-7', displayName: 'Band', courseName: 'Band', period: '2'}"), school));
    DatabaseUtil.create(RecipientCourse.fromJSON(json("{uniqueID: 'c-math', sectionID: 's-3', displayName: 'Math 7', courseName: 'Math', period: '1'}"), school));
    // Students 1002 and 1003 and parent 1001 are in courses; student 1004 is in none.
    DatabaseUtil.create(new RecipientCourseMember("c-band", "p1002"));
    DatabaseUtil.create(new RecipientCourseMember("c-math", "p1002"));
    DatabaseUtil.create(new RecipientCourseMember("c-band", "p1003"));
    DatabaseUtil.create(new RecipientCourseMember("c-band", "p1001"));

    // students in a course, by last then first name, each with their courses
    List<HeaderItemRow<RecipientPerson>> students = RecipientPerson.getAllStudents();
    // Only the two students in a course are listed: the parent is left out by role, 1004 for
    // having no course.
    assertEquals(2, students.size());
    // Both share the last name Rivera, so the first names set the order: Maya before Sam.
    assertEquals("Maya Rivera", students.get(0).getItem().getName());
    RecipientPerson storedSam = students.get(1).getItem();
    assertEquals("p1002", storedSam.getId());
    assertEquals("http://pics.example/sam.png", storedSam.getPictureUrl());
    assertEquals(new HashSet<>(Arrays.asList("c-band", "c-math")), new HashSet<>(Arrays.asList(storedSam.getCourses())));
    assertEquals(Arrays.asList("c-band"), Arrays.asList(students.get(0).getItem().getCourses()));

    DatabaseUtil.create(RecipientParent.fromJSON(json("{personID: 'p1001', studentIDs: 'p1002,p1003'}"), dana));
    RecipientParent parent = RecipientParent.getAllParents().get(0).getItem();
    assertEquals("Dana Rivera", parent.getName());
    // The comma-separated studentIDs string is split into an array.
    assertEquals(Arrays.asList("p1002", "p1003"), Arrays.asList(parent.getStudentIDs()));
    DatabaseUtil.create(RecipientGroup.fromJSON(json("{groupID: 5, name: 'Band Parents', count: '12', type: 'CUSTOM', roleID: 4}"), school, 1));
    RecipientGroup group = RecipientGroup.getGroupsForOrg(school).get(0).getItem();
    // toString writes the name, the count in brackets and the organization's name.
    assertEquals("Band Parents(12) - Lakeside Middle School", group.toString());
    assertEquals(4, (int) group.getRoleID());
  }

  @Test
  public void organizationAndDirectoryModelsKeepTheirFieldsThroughStoreAndLoad() throws Exception {
    Organization stored = Organization.get(12);
    // getAddress(true) joins the address line, then the city with the state and the postcode.
    assertEquals("500 Maple Street, Lakeside WI 53703", stored.getAddress(true));
    assertEquals("Jordan Park", stored.getPrincipals().getJSONObject(0).getString("name"));

    DatabaseUtil.create(Directory.fromJSON(json("{id: 701, name: 'Lakeside Staff Directory', type: 'ORG',"
      + " orgGroups: [{name: 'Schools', organizationIDs: [11, 12]}],"
      + " roleGroups: [{name: 'Administration', roleIDs: [4, 6]}, {name: 'Teachers', roleIDs: [3, 4]}],"
      + " orgDetails: {'12': {roleGroupHasAccounts: [false, true]}}, vips: {'12': ['2002']}, vipDetails: {'2002': {name: 'Jordan Park'}}}")));
    Directory directory = DatabaseUtil.queryForId(Directory.class, 701);
    assertTrue(directory.isOrgDirectory());
    // Organization 12 has the flags [false, true], so only the second role group, Teachers, is
    // kept.
    assertEquals(1, directory.getRoleGroups(12).size());
    assertEquals("Teachers", directory.getRoleGroups(12).get(0).getString("name"));
    assertEquals("Jordan Park", directory.getVips(12).get(0).getString("name"));
    // Role ids 4, 6, 3 and 4 give three distinct ids; organization ids 11 and 12 give two.
    assertEquals(3, directory.getAllRoleIDs().length());
    assertEquals(2, directory.getAllOrganizationIDs().length());

    DatabaseUtil.create(new AlertTrigger("NewMessage", "New message", "A new message arrives", true, null));
    assertTrue(DatabaseUtil.queryForId(AlertTrigger.class, "NewMessage").getEnabled());
    // An unknown name maps to Other instead of throwing.
    assertEquals(AlertTrigger.AlertType.Other, AlertTrigger.AlertType.fromString("Unheard"));
    for (AlertTrigger.AlertType type : Arrays.asList(AlertTrigger.AlertType.NewMessage, AlertTrigger.AlertType.CafeteriaBalance)) {
      ActiveNotification notification = new ActiveNotification();
      notification.setAlertType(type.name());
      notification.setNotificationID(type.notificationID());
      notification.setAlertBody(type.name());
      DatabaseUtil.create(notification);
    }
    // One NewMessage row is deleted; the row left is the CafeteriaBalance one, which has
    // notification id 107.
    assertEquals(1, (int) ActiveNotification.deleteNotificationsWithType(AlertTrigger.AlertType.NewMessage));
    assertEquals(107, DatabaseUtil.queryForAll(ActiveNotification.class).get(0).getNotificationID());
  }

  @Test
  public void comparisonsOrderItemsAsTheirCodeSays() throws Exception {
    Article older = Article.fromJSON(json("{feedEntryID: 1, title: 'Older', dateTime: '2026-03-01 08:00:00', lastModified: '2026-03-01 08:00:00'}"));
    Article newer = Article.fromJSON(json("{feedEntryID: 2, title: 'Newer', dateTime: '2026-03-02 08:00:00', lastModified: '2026-03-02 08:00:00'}"));
    // Articles sort newest first.
    assertEquals(Arrays.asList(newer, older), sorted(older, newer));

    JSONObject stream = json("{sources: {}}");
    StreamItem status = StreamItem.fromJson(json("{group: 'status', displayOrgID: 12, time: '2026-03-01 08:00:00 +0000'}"), stream);
    StreamItem oldFlyer = StreamItem.fromJson(json("{group: 'flyers', id: 1, orgID: 12, time: '2026-03-02 08:00:00 +0000'}"), stream);
    StreamItem newFlyer = StreamItem.fromJson(json("{group: 'flyers', id: 2, orgID: 12, time: '2026-03-03 08:00:00 +0000'}"), stream);
    // The status item comes before the flyers, which sort newest first.
    assertEquals(Arrays.asList(status, newFlyer, oldFlyer), sorted(oldFlyer, newFlyer, status));

    Organization high = new Organization(json("{id: 11, name: 'Lakeside High School', type: 'HIGH'}"));
    Organization district = new Organization(json("{id: 10, name: 'Lakeside Unified School District', type: 'DISTRICT'}"));
    CafeteriaMenu lunchHigh = CafeteriaMenu.fromJSON(json("{id: 1, name: 'Lunch', lastUpdate: '2026-03-01 07:30:00.00'}"), high);
    CafeteriaMenu lunchMiddle = CafeteriaMenu.fromJSON(json("{id: 2, name: 'Lunch', lastUpdate: '2026-03-01 07:30:00.00'}"), school);
    CafeteriaMenu breakfast = CafeteriaMenu.fromJSON(json("{id: 3, name: 'Breakfast', lastUpdate: '2026-03-01 07:30:00.00'}"), school);
    // Menus sort by name, then by their organization: Breakfast first, then the two lunches, the
    // high school's before the middle school's.
    assertEquals(Arrays.asList(breakfast, lunchHigh, lunchMiddle), sorted(lunchMiddle, lunchHigh, breakfast));
    CafeteriaMenuDay lunchTuesday = CafeteriaMenuDay.fromJSON(json("{date: '2026-03-10'}"), lunchMiddle);
    CafeteriaMenuDay breakfastWednesday = CafeteriaMenuDay.fromJSON(json("{date: '2026-03-11'}"), breakfast);
    CafeteriaMenuDay lunchWednesday = CafeteriaMenuDay.fromJSON(json("{date: '2026-03-11'}"), lunchMiddle);
    // Menu days sort by date, then by menu name, so Breakfast comes before Lunch on the 11th.
    assertEquals(Arrays.asList(lunchTuesday, breakfastWednesday, lunchWednesday), sorted(lunchWednesday, breakfastWednesday, lunchTuesday));

    Cal cal = new Cal();
    CalendarEvent evening = CalendarEvent.fromJSON(json("{eventInstanceID: 'a', allDay: false, startDateTime: '2026-03-11 18:00:00', endDateTime: '2026-03-11 19:00:00', summary: 'Concert'}"), cal);
    CalendarEvent allDay = CalendarEvent.fromJSON(json("{eventInstanceID: 'b', allDay: true, startDateTime: '2026-03-11 00:00:00', endDateTime: '2026-03-12 00:00:00', summary: 'Spirit Day'}"), cal);
    CalendarEvent artShow = CalendarEvent.fromJSON(json("{eventInstanceID: 'c', allDay: false, startDateTime: '2026-03-11 18:00:00', endDateTime: '2026-03-11 19:00:00', summary: 'Art Show'}"), cal);
    // The all-day event comes first; two events at the same time sort by summary, so Art Show
    // before Concert.
    assertEquals(Arrays.asList(allDay, artShow, evening), sorted(evening, artShow, allDay));

    ActiveNotification first = notification(new DateTime(2026, 3, 1, 8, 0), "Grade posted");
    ActiveNotification second = notification(new DateTime(2026, 3, 1, 9, 0), "A new message");
    // Notifications sort by time, oldest first.
    assertEquals(Arrays.asList(first, second), sorted(second, first));

    // Organizations sort by name.
    assertEquals(Arrays.asList(high, school, district), sorted(district, school, high));
    PLUtil.setLoginOrgID(10);
    List<Organization> loginFirst = new ArrayList<>(Arrays.asList(high, school, district));
    // With login organization 10 set, the district moves to the front and the rest stay sorted by
    // name.
    Organization.sortOrganizationsByNameLoginOrgFirst(loginFirst);
    assertEquals(Arrays.asList(district, high, school), loginFirst);

    DatabaseUtil.create(RecipientCourse.fromJSON(json("{uniqueID: 'c-hr', sectionID: 's-1', displayName: 'Homeroom', period: ''}"), school));
    DatabaseUtil.create(RecipientCourse.fromJSON(json("{uniqueID: 'c-band', sectionID: 's-7', displayName: 'Band', period: '2'}"), school));
    DatabaseUtil.create(RecipientCourse.fromJSON(json("{uniqueID: 'c-math', sectionID: 's-3', displayName: 'Math 7', period: '1'}"), school));
    List<String> courses = new ArrayList<>();
    for (HeaderItemRow<RecipientCourse> row : RecipientCourse.getAllCourses()) {
      courses.add(row.getItem().getDisplayName());
    }
    // Courses sort by period, with the one that has an empty period last.
    assertEquals(Arrays.asList("Math 7", "Band", "Homeroom"), courses);
  }

  @Test
  public void plFilterMatchesTheStartOfAWordOfTheFilterStrings() throws Exception {
    List<Object> rows = new ArrayList<>(Arrays.asList("News",
      Article.fromJSON(json("{feedEntryID: 1, title: 'Science Fair Winners', dateTime: '2026-03-01 08:00:00', lastModified: '2026-03-01 08:00:00'}")),
      Article.fromJSON(json("{feedEntryID: 2, title: 'Board Meeting Recap', dateTime: '2026-03-02 08:00:00', lastModified: '2026-03-02 08:00:00'}")),
      "Events",
      Article.fromJSON(json("{feedEntryID: 3, title: 'Spring Concert', dateTime: '2026-03-03 08:00:00', lastModified: '2026-03-03 08:00:00'}")),
      "Links"));
    // The anonymous subclass makes a concrete adapter whose String rows are headers and whose
    // Article rows are items.
    PLArrayAdapter<String, Article> adapter = new PLArrayAdapter<String, Article>(rows, String.class, Article.class) { };

    // The query is trimmed and matched without case against the start of a word: "  CON " finds
    // Concert, shown under its header Events.
    assertEquals(Arrays.asList("Events", "Spring Concert"), filtered(adapter, "  CON "));
    // all the items, whatever the filter shows
    assertEquals(3, adapter.getAllItems().size());
    // "s" finds Science and Spring, so their headers stay; Board Meeting Recap goes, and so does
    // Links, which has no items.
    assertEquals(Arrays.asList("News", "Science Fair Winners", "Events", "Spring Concert"), filtered(adapter, "s"));
    // "air" is inside Fair but starts no word, so nothing is shown, headers included.
    assertEquals(Collections.emptyList(), filtered(adapter, "air"));
    // An empty query shows all six rows, headers included.
    assertEquals(6, filtered(adapter, "").size());
  }

  @Test
  public void deletingAlertStreamItemsBroadcastsTheirIds() throws Exception {
    JSONObject stream = json("{sources: {}}");
    List<StreamItem> items = new ArrayList<>(Arrays.asList(
      StreamItem.fromJson(json("{group: 'alerts', id: 91, organizationID: 12, alertType: 'LowAssignmentScore', time: '2026-03-10 14:00:00 +0000'}"), stream),
      StreamItem.fromJson(json("{group: 'alerts', id: 92, organizationID: 12, alertType: 'CafeteriaBalance', time: '2026-03-10 15:00:00 +0000'}"), stream)));
    AsyncTask<StreamItem, Void, Void> save = new StreamItem.CreateOrUpdateTask(items, stream).execute();
    waitUntil("the stream saved", () -> save.getStatus() == AsyncTask.Status.FINISHED);
    List<String> deleted = new ArrayList<>();
    // The receiver is registered after the save, so it only sees the deletion broadcast.
    LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        deleted.addAll(intent.getStringArrayListExtra("streamItemIDs"));
      }
    }, new IntentFilter("BROADCAST_STREAM_ITEMS_DELETED"));

    assertEquals(1, (int) StreamItem.deleteItemsForAlertType("LowAssignmentScore"));
    // The broadcast may arrive after the delete returns, so the test waits for it.
    waitUntil("the deletion broadcast", () -> !deleted.isEmpty());
    assertEquals(Arrays.asList("alerts - 91"), deleted);
    // The item with the other alert type is still stored.
    assertEquals(Arrays.asList("alerts - 92"), Arrays.asList(DatabaseUtil.queryForAll(StreamItem.class).get(0).getId()));
  }

  private static List<String> filtered(PLArrayAdapter<String, Article> adapter, String query) {
    boolean[] done = {false};
    // The filter finishes asynchronously; its listener sets the flag the test waits on.
    adapter.getFilter().filter(query, count -> done[0] = true);
    waitUntil("the filter", () -> done[0]);
    List<String> shown = new ArrayList<>();
    for (int i = 0; i < adapter.getCount(); i++) {
      Object row = adapter.getItem(i);
      // Header rows are strings and items are articles, shown by their title.
      shown.add(row instanceof Article ? ((Article) row).getTitle() : (String) row);
    }
    return shown;
  }

  private static ActiveNotification notification(DateTime when, String body) {
    ActiveNotification notification = new ActiveNotification();
    notification.setWhen(when);
    notification.setAlertBody(body);
    return notification;
  }

  @SafeVarargs
  private static <T extends Comparable<? super T>> List<T> sorted(T... items) {
    // The array is copied into an ArrayList so the sort works on a copy, in the order each class's
    // compareTo defines.
    List<T> list = new ArrayList<>(Arrays.asList(items));
    Collections.sort(list);
    return list;
  }

  private static JSONObject json(String text) throws Exception {
    // org.json accepts the unquoted keys and single-quoted strings the tests use.
    return new JSONObject(text);
  }
}
