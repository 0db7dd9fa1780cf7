/*
 * Shows a directory account's email, phone, bio, photo, classes and calendar events. The header is
 * built first from intent extras. The account is read from the local database, or fetched on a
 * background task that updates and saves it when it is missing or stale, and then showInfo fills
 * the views. Each section appears only when its data is present, and the empty view shows when
 * nothing counted as data. Tapping an event saves its calendar and the event locally, then opens
 * the event detail screen.
 */
package net.dorrilin.common;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import net.dorrilin.common.model.Cal;
import net.dorrilin.common.model.CalendarEvent;
import net.dorrilin.common.model.DirectoryAccount;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.VolleyFuture;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;

public class OrganizationAccountInfo extends PLActivity {
    protected Organization organization;
    /**
     * Null until read from the database or fetched; LoadAccountTask sets it on its background
     * thread.
     */
    protected DirectoryAccount person;

    private String orgName;

    private int accountID;
    /**
     * Holds the trimmed account title followed by a newline, or is empty, so title + orgName puts
     * the title on its own line above the organization.
     */
    private String title;
    private AsyncTask loadAccountTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_directory_view);
        setTitle(R.string.Account_Info);

        Bundle extras = getIntent().getExtras();
        // Example: an accountTitle of "  Principal " gives "Principal\n". With no valid title the
        // header subtitle is the organization name alone.
        title = (PLUtil.validateString(extras.getString("accountTitle")) ? extras.getString("accountTitle", "").trim() + "\n" : "");
        orgName = getIntent().getStringExtra("orgName");
        ((TextView) findViewById(R.id.headerText)).setText(PLUtil.apply2LineStyle(extras.getString("name"), title + orgName));

        accountID = extras.getInt("id");
        person = DatabaseUtil.queryForId(DirectoryAccount.class, accountID);

        // A missing record, or one that PLUtil.isResourceStale flags for this account, is fetched
        // behind the loading overlay. Otherwise the stored copy is shown at once.
        if (person == null || PLUtil.isResourceStale(PLUtil.Resource.ACCOUNT, accountID, "directory")) {
            findViewById(R.id.loading_overlay).setVisibility(View.VISIBLE);
            loadAccountTask = new LoadAccountTask().execute();
        } else {
            showInfo();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadAccountTask != null) {
            // Cancelling means onPostExecute is skipped, so no result is applied to the destroyed
            // screen.
            loadAccountTask.cancel(true);
        }
    }

    public void callPhone(View v) {
        PLUtil.analyticsTrackEvent(this, "Call");
        // Call and email use person with no null check, so they need the record to be loaded.
        PLUtil.callPhone(person.getPhone(), this);
    }

    public void sendEmail(View v) {
        PLUtil.analyticsTrackEvent(this, "Email");
        PLUtil.sendEmail(person.getEmail(), this);
    }

    public void viewImage(View v) {
        if (person != null) {
            PLUtil.viewImage(this, PLUtil.getCachedFile(person.getImage()));
        }
    }

    protected void showInfo() {
        findViewById(R.id.loading_overlay).setVisibility(View.GONE);

        // The header is rebuilt only when the extras lacked a title or organization that the
        // record has. The title is then taken from the record alone, and orgName keeps the extras
        // value if the record has none.
        if (
            (!PLUtil.validateString(title) && PLUtil.validateString(person.getTitle())) ||
            (!PLUtil.validateString(orgName) && PLUtil.validateString(person.getOrgName()))
        ) {
            title = PLUtil.validateString(person.getTitle()) ? person.getTitle().trim() + "\n" : "";
            orgName = PLUtil.validateString(person.getOrgName()) ? person.getOrgName() : orgName;
            ((TextView) findViewById(R.id.headerText)).setText(PLUtil.apply2LineStyle(person.getName(), title + orgName));
        }

        // Set by email, phone, bio, sections and events. The photo does not count, so an account
        // with only a picture still shows the empty view.
        boolean hasData = false;

        if (PLUtil.validateString(person.getEmail())) {
            hasData = true;
            findViewById(R.id.email).setVisibility(View.VISIBLE);
            findViewById(R.id.email_header).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.email)).setText(person.getEmail());
        }

        if (PLUtil.validateString(person.getPhone())) {
            hasData = true;
            findViewById(R.id.phone).setVisibility(View.VISIBLE);
            findViewById(R.id.phone_header).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.phone)).setText(person.getPhone());
        }

        if (PLUtil.validateString(person.getBio())) {
            hasData = true;
            ((TextView) findViewById(R.id.bio_content)).setText(person.getBio());
            findViewById(R.id.bio_header).setVisibility(View.VISIBLE);
            findViewById(R.id.bio_content).setVisibility(View.VISIBLE);
        }

        if (PLUtil.validateString(person.getImage())) {
            ((NetworkImageView) findViewById(R.id.profileImage)).setImageUrl(person.getImage(), NetworkUtil.getSharedImageLoader());
        }

        if (PLUtil.validateString(person.getSections())) {
            // Set as soon as the sections string is valid, even if it parses to nothing.
            hasData = true;
            JSONArray sections = PLUtil.parseJsonArray(person.getSections());
            if (sections != null && sections.length() != 0) {
                ViewGroup classesView = (ViewGroup) findViewById(R.id.classes);
                LayoutInflater layoutInflater = LayoutInflater.from(classesView.getContext());

                for (int i = 0; i < sections.length(); i++) {
                    TextView classNameView = (TextView) layoutInflater.inflate(R.layout.new_list_row_oneline, classesView, false);
                    classNameView.setText(sections.optJSONObject(i).optString("name"));
                    classesView.addView(classNameView);
                    // Dividers go only between rows: three sections give three rows and two
                    // dividers.
                    if (i < sections.length() -1) {
                        classesView.addView(layoutInflater.inflate(R.layout.list_divider_manual, classesView, false));
                    }
                }

                classesView.setVisibility(View.VISIBLE);
                findViewById(R.id.classes_header).setVisibility(View.VISIBLE);
            }
        }

        if (PLUtil.validateString(person.getCalendarEvents())) {
            hasData = true;
            JSONArray events = PLUtil.parseJsonArray(person.getCalendarEvents());
            // An unparseable string becomes an empty list, so the events header still shows with
            // no rows.
            if (events == null) {
                events = new JSONArray();
            }

            ViewGroup eventsView = (ViewGroup) findViewById(R.id.events);
            // Shows weekday, month name, day and year, then 12-hour time, in the login
            // organization's time zone.
            DateTimeFormatter formatter = DateTimeFormat.forPattern("EEEE, MMMM d, yyyy - h:mm a").withZone(PLUtil.getLoginOrgTimezone());
            LayoutInflater layoutInflater = LayoutInflater.from(eventsView.getContext());

            for (int i = 0; i < events.length(); i++) {
                final JSONObject event = events.optJSONObject(i);
                if (event != null) {
                    TextView eventSummaryView = (TextView) layoutInflater.inflate(R.layout.new_list_row_wrap, eventsView, false);

                    String date = DateUtil.formatDateTime(DateUtil.parseDateTime(event.optString("startDateTime")), formatter);
                    eventSummaryView.setText(PLUtil.apply2LineStyle(event.optString("summary"), date));

                    eventSummaryView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Calendars are parsed when the row is tapped. If they do not parse,
                            // the tap does nothing.
                            JSONObject calendars = PLUtil.parseJsonObject(person.getCalendars());
                            if (calendars != null) {
                                PLUtil.analyticsTrackEvent(OrganizationAccountInfo.this, "View event");

                                Cal cal = Cal.fromJSON(calendars.optJSONObject(event.optString("calendarID")));
                                // The calendar is saved before the event is built against it.
                                cal.insertOrUpdate();
                                CalendarEvent eventObj = CalendarEvent.fromJSON(event, cal);
                                // The server's event has no notes: the user's notes on the stored
                                // copy are kept rather than overwritten.
                                CalendarEvent stored = DatabaseUtil.queryForId(CalendarEvent.class, eventObj.getId());
                                if (stored != null) {
                                    eventObj.setNotes(stored.getNotes());
                                }
                                // Saved before the detail screen opens, because that screen
                                // receives only the event id.
                                DatabaseUtil.createOrUpdate(eventObj);

                                Intent intent = new Intent(OrganizationAccountInfo.this, CalendarEventDetail.class);
                                intent.putExtra("eventID", eventObj.getId());
                                startActivity(intent);
                            }
                        }
                    });

                    eventsView.addView(eventSummaryView);
                    if (i < events.length() -1) {
                        eventsView.addView(layoutInflater.inflate(R.layout.list_divider_manual, eventsView, false));
                    }
                }
            }

            eventsView.setVisibility(View.VISIBLE);
            findViewById(R.id.events_header).setVisibility(View.VISIBLE);
        }

        if (!hasData) {
            findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getAnalyticsViewTitle() {
        return "Directory - Account Info";
    }

    private class LoadAccountTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... unused) {
            // Blocks this background thread until the reply arrives. A null reply leaves person as
            // it was.
            JSONObject response = Api.DirectoryStaffInfoGet(accountID, new VolleyFuture<JSONObject>()).getOrNull();

            if (response != null) {
                if (person != null) {
                    person.updateFromJson(response);
                } else {
                    person = new DirectoryAccount(response);
                }

                // The refresh time is recorded only when the save succeeds, so after a failed save
                // the record stays stale and is fetched again next time.
                if (DatabaseUtil.createOrUpdate(person)) {
                    PLUtil.setUpdatedTime(PLUtil.Resource.ACCOUNT, accountID, "directory");
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            // person is null only when nothing was stored and the fetch failed. A failed refresh
            // of a stored record still shows the stored copy.
            if (person == null) {
                PLUtil.getAlertDialogBuilder(OrganizationAccountInfo.this)
                    .setMessage(R.string.error_occurred)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .show();
            } else {
                showInfo();
            }
        }
    }
}
