/*
 * Shows one calendar event as a list of typed rows: a colored heading block (title, date text,
 * location, calendar and organization), then an optional description, actions, notes, and optional
 * account and document lists. onCreate waits for calendars to load, then reads the event by ID
 * from the database. setupEvent builds every row and hands the list to the adapter in one call.
 * Taps go through onItemSelected, which switches on the row type and reads the row's tag: an
 * account ID, a document JSON object or a click listener. The notes editor returns an edited event
 * through onActivityResult, and only the notes row is redrawn.
 */
package net.dorrilin.common;

import android.content.Intent;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.dorrilin.common.model.Cal;
import net.dorrilin.common.model.CalendarEvent;
import net.dorrilin.common.util.FontUtil;
import net.dorrilin.common.widget.PLHeaderItemRecyclerViewHolder;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarEventDetail extends PLRecyclerViewActivity {

    /**
     * Request code passed to startActivityForResult for the notes editor and matched again in
     * onActivityResult.
     */
    private static final int NOTES_RESULT_CODE = 11;

    /**
     * Null until the calendars callback finds the event in the database; replaced by the edited
     * copy when the notes editor returns.
     */
    private CalendarEvent event;
    private String eventID;
    /**
     * Kept in a field so the add-to-device click listener launches the same intent that passed the
     * resolvability check in setupEvent.
     */
    private Intent addToDeviceCalendarIntent;
    private EventDetailAdapter mAdapter;

    /**
     * The ordinal of each constant doubles as the RecyclerView view type, and enabled marks the
     * rows the adapter reports as selectable.
     */
    private enum EventDetailRowType {
        ACTION(true), DESCRIPTION, HEADER, HEADING_TITLE, HEADING_TEXT, MY_EVENTS(true), ACCOUNT(true), DOCUMENT(true), NOTES(true);
        boolean enabled;

        EventDetailRowType(boolean enabled) {
            this.enabled = enabled;
        }

        /**
         * Leaves enabled at false, so description, header and heading rows are not selectable.
         */
        EventDetailRowType() {
        }
    }

    /**
     * Text for the notes row: the add-notes prompt when notes fail validation, otherwise a
     * two-line label over a one-line preview. Example: a 70-character note becomes its first 50
     * characters plus "...", 53 characters in all.
     */
    public CharSequence getNotesText() {

        String notes = event.getNotes();

        if (!PLUtil.validateString(notes)) {
            return getString(R.string.Add_notes);
        }

        // Newlines become spaces so the preview stays on a single line.
        String note = notes.replaceAll("\n", " ");

        if (note.length() > 50) {
            note = note.substring(0, 50) + "...";
        }

        return PLUtil.apply2LineStyle(getString(R.string.My_notes), note);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only RESULT_OK carries an event extra; any other result leaves the current event and the
        // notes row as they were.
        if (resultCode == RESULT_OK) {

            switch (requestCode) {

                case NOTES_RESULT_CODE:

                    // The editor sends back a serialized copy, so the local event is replaced
                    // instead of updated, and then only the notes row is rewritten.
                    event = (CalendarEvent) data.getSerializableExtra("event");
                    mAdapter.setNotesText(getNotesText());

                    break;
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.Event_Details));

        // The ID is used both to load the event and as its key in the my-events set.
        eventID = getIntent().getStringExtra("eventID");
        mAdapter = new EventDetailAdapter();

        setAdapter(mAdapter);

        // The loading state lasts until setupEvent finishes; if the event is not found, showError
        // is called instead.
        showLoading(true);

        // The tag string names this callback so onDestroy can cancel it under the same name. The
        // event is looked up only after calendars load, because setupEvent reads the event's
        // calendar.
        Cal.loadCalendarsWithCompletion("CalendarEventDetail", new Cal.CalendarsLoadedCallback() {
            @Override
            public void calendarsLoaded(List<Cal> calendars) {

                event = DatabaseUtil.queryForId(CalendarEvent.class, eventID);

                if (event != null) {
                    setupEvent();
                } else {
                    showError("Error loading event.");
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        // Must match the tag given in onCreate, so a load that finishes after destruction does not
        // call back into this activity.
        Cal.cancelCalendarsLoadedCallback("CalendarEventDetail");
        super.onDestroy();
    }

    @Override
    protected String getAnalyticsViewTitle() {
        return "Event Details";
    }

    @Override
    public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder holder, int position, long id) {

        // Positions map straight into the adapter's row list, and the row type decides what its
        // tag holds.
        EventDetailRow row = mAdapter.getRow(position);
        View v = holder.itemView;

        switch (row.rowType) {

            case ACCOUNT:
                CharSequence accountName = row.text;
                // ACCOUNT tags come from optInt("accountID"), so the cast unboxes an Integer; it
                // is 0 when the JSON lacked that key.
                int tag = (int) row.tag;
                PLUtil.analyticsTrackEvent(this, "View account", accountName.toString());
                Intent accountInfo = new Intent(this, AccountInfo.class);
                accountInfo.putExtra("accountID", tag);
                accountInfo.putExtra("inDirectory", true);
                startActivity(accountInfo);
                break;
            case DOCUMENT:
                // DOCUMENT tags hold the whole JSON object from the documents array, read here for
                // its name and url.
                JSONObject doc = (JSONObject) row.tag;
                PLUtil.analyticsTrackEvent(this, "View document", doc.optString("name"));
                Intent customLink = new Intent(this, CustomLink.class);
                customLink.putExtra("url", doc.optString("url"));
                customLink.putExtra("title", doc.optString("name"));
                startActivity(customLink);
                break;
            // ACTION rows carry the click listener that setupEvent attached to them.
            case ACTION:
                ((View.OnClickListener) row.tag).onClick(v);
                break;
            case NOTES:
                Intent intent = new Intent(this, CalendarEventNotes.class);
                // The event is sent serialized; the edited copy comes back in onActivityResult
                // under NOTES_RESULT_CODE.
                intent.putExtra("event", event);
                startActivityForResult(intent, NOTES_RESULT_CODE);
                break;
            case MY_EVENTS:

                // Toggles membership. If eventID is already in the set it is removed and the star
                // turns plain; otherwise it is added and the star is highlighted. The whole set is
                // written back and a broadcast announces the change.
                Set<String> myEvents = CalendarEvent.getMyEvents();
                boolean remove = myEvents.contains(eventID);

                if (remove) {
                    PLUtil.analyticsTrackEvent(this, "Remove from my events", event.getSummary());
                    myEvents.remove(eventID);
                } else {
                    PLUtil.analyticsTrackEvent(this, "Add to my events", event.getSummary());
                    myEvents.add(eventID);
                }

                boolean in = !remove;

                CalendarEvent.setMyEvents(myEvents);
                PLUtil.sendBroadcast("BROADCAST_MY_EVENTS_CHANGED");

                // Only the drawable changes; the row text reads "Add to my events" in both states.
                row.drawableRes = in ? R.drawable.star_highlighted : R.drawable.star;
                mAdapter.notifyItemChanged(position);
                break;
        }

    }

    /**
     * Builds the rows in display order: heading rows (title, date text, optional location,
     * optional calendar and organization subtitle), then an optional description, the actions
     * header with its optional actions, the notes row, and optional accounts and documents. The
     * adapter receives the list in one call at the end.
     */
    private void setupEvent() {

        final List<EventDetailRow> rows = new ArrayList<>();
        event.getRrule();

        Cal cal = event.getCalendar();

        // The calendar color tints every heading row; 0 falls back to light gray, because the
        // adapter leaves the layout background alone when a row's color is 0.
        int backgroundColor = cal.getColor();

        if (backgroundColor == 0) {
            backgroundColor = PLUtil.getColor(R.color.pl_light_gray);
        }

        String summary = event.getSummary();

        rows.add(new EventDetailRow(EventDetailRowType.HEADING_TITLE, summary, backgroundColor, 0));

        final String eventText;
        DateTime startDate = event.getStart();
        DateTime endDate = event.getEnd();

        // All-day events are formatted in UTC and timed events in the organization's time zone.
        boolean removeTime = event.isAllDay();
        DateTimeZone dtz;

        if (removeTime) {
            dtz = DateTimeZone.UTC;
        } else {
            dtz = PLUtil.getLoginOrgTimezone();
        }

        // One minute is taken off the end so an event ending exactly at midnight counts as the
        // start day. Example: a timed event from 9:00 PM to midnight is checked against 11:59 PM,
        // so it gets one date line plus "From 9:00 PM to 12:00 AM".
        boolean sameDate = DateUtil.isSameDate(startDate, endDate.minusMinutes(1), dtz);

        if (sameDate) {
            if (removeTime) {
                // Single-day all-day events show one full date followed by "(All Day)".
                eventText = DateUtil.formatDateTime(startDate, "EEEE, MMMM d, yyyy", dtz) + " (All Day)";
            } else {
                // Two lines: the full date, then the start and end times, both in dtz.
                eventText = "" +
                        DateUtil.formatDateTime(startDate, "EEEE, MMMM d, yyyy", dtz) +
                        '\n' +
                        "From " + DateUtil.formatDateTime(startDate, "h:mm a", dtz) +
                        " to " +
                        DateUtil.formatDateTime(endDate, "h:mm a", dtz);
            }
        } else {

            if (removeTime) {
                // Multi-day all-day events show the full start date and end date, each with the
                // same UTC-zoned pattern.
                DateTimeFormatter dtf = DateTimeFormat.forPattern("EEEE, MMMM d, yyyy").withZone(dtz);

                eventText = DateUtil.formatDateTime(startDate, dtf) + " to\n" +
                        DateUtil.formatDateTime(endDate, dtf) + " (All Day)";
            } else {

                // Multi-day timed events show date and time together, start on the first line and
                // end on the second.
                DateTimeFormatter dtf = DateTimeFormat.forPattern("EEEE, MMMM d, yyyy - h:mm a").withZone(dtz);

                eventText =
                        "" +
                                DateUtil.formatDateTime(startDate, dtf) +
                                '\n' +
                                DateUtil.formatDateTime(endDate, dtf);
            }
        }

        rows.add(new EventDetailRow(EventDetailRowType.HEADING_TEXT, eventText, backgroundColor, 0));

        String locationText = event.getLocation();

        if (PLUtil.validateString(locationText)) {
            rows.add(new EventDetailRow(EventDetailRowType.HEADING_TEXT, locationText, backgroundColor, 0));
        }

        // The calendar name is dropped when it fails validation or equals "calendar" in any case.
        // Example: "Calendar" with organization "Lakeside" gives "Lakeside"; "Sports" with
        // "Lakeside" gives "Sports" and "Lakeside" on two lines; with neither there is no subtitle
        // row.
        String firstLine = cal.getName();

        String secondLine = cal.getOrganization() != null ? cal.getOrganization().getName() : "";

        if (!PLUtil.validateString(firstLine) || "calendar".equalsIgnoreCase(firstLine)) {
            firstLine = "";
        }

        final String subtitleText;
        if (PLUtil.validateString(secondLine)) {
            subtitleText = firstLine + (firstLine.isEmpty() ? "" : '\n') + secondLine;
        } else {
            subtitleText = firstLine;
        }

        if (PLUtil.validateString(subtitleText)) {
            rows.add(new EventDetailRow(EventDetailRowType.HEADING_TEXT, subtitleText, backgroundColor, 0));
        }

        String description = event.getDescription();

        if (PLUtil.validateString(description)) {
            rows.add(new EventDetailRow(EventDetailRowType.HEADER, getString(R.string.Description)));
            rows.add(new EventDetailRow(EventDetailRowType.DESCRIPTION, description.trim()));
        }

        // ACTIONS HEADER
        rows.add(new EventDetailRow(EventDetailRowType.HEADER, getString(R.string.Actions)));

        // The my-events row appears only when that setting is true, and the setting counts as
        // false when unset.
        if (SettingsManager.getBoolean(Setting.MyEventsEnabled, false)) {
            boolean inMyEvents = CalendarEvent.getMyEvents().contains(eventID);
            rows.add(new EventDetailRow(EventDetailRowType.MY_EVENTS, getString(R.string.Add_to_my_events), 0, inMyEvents ? R.drawable.star_highlighted : R.drawable.star));
        }

        Intent addToDevice = event.getAddToDeviceIntent();

        // Only add to device calendar intent if it has somewhere to go
        if (!getPackageManager().queryIntentActivities(addToDevice, 0).isEmpty()) {

            // Stored for the click listener below, which runs later, when the row is tapped.
            addToDeviceCalendarIntent = addToDevice;
            PLLog.error("intent: " + addToDevice);

            EventDetailRow addToDeviceRow = new EventDetailRow(EventDetailRowType.ACTION, getString(R.string.Add_to_device_calendar));
            addToDeviceRow.tag = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PLUtil.analyticsTrackEvent(CalendarEventDetail.this, "Add to device calendar", event.getSummary());
                    startActivity(addToDeviceCalendarIntent);
                }

            };

            rows.add(addToDeviceRow);
        }

        // The evaluate action appears only when the calendar has a survey URL. The summary is
        // URL-encoded as UTF-8 and joined with "&" as a further rn query parameter.
        if (PLUtil.validateString(cal.getSurveyUrl())) {
            EventDetailRow evaluate;
            rows.add(evaluate = new EventDetailRow(EventDetailRowType.ACTION, getString(R.string.Evaluate_this_event)));
            evaluate.tag = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    PLUtil.analyticsTrackEvent(CalendarEventDetail.this, "Evaluate", event.getSummary());

                    try {
                        PLUtil.visitWebsite(cal.getSurveyUrl() + "&rn=" + URLEncoder.encode(event.getSummary(), "utf8"), CalendarEventDetail.this);
                    } catch (UnsupportedEncodingException e) {
                        // If encoding fails, a short error toast is shown and no page opens.
                        Toast.makeText(CalendarEventDetail.this, getString(R.string.error_occurred_short), Toast.LENGTH_SHORT).show();
                        PLLog.printStackTrace(e);
                    }
                }
            };
        }


        // The event URL action opens it in the in-app CustomLink screen, titled with the event
        // summary.
        String urlString = event.getEventUrl();

        if (PLUtil.validateString(urlString)) {

            EventDetailRow visitUrl;

            rows.add(visitUrl = new EventDetailRow(EventDetailRowType.ACTION, getString(R.string.visit_event_url)));
            visitUrl.tag = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent customLink = new Intent(CalendarEventDetail.this, CustomLink.class);
                    customLink.putExtra("url", event.getEventUrl());
                    customLink.putExtra("title", event.getSummary());
                    startActivity(customLink);
                }
            };
        }

        // The notes row is always added, showing the add-notes prompt when notes are empty;
        // setNotesText later finds it by its type.
        rows.add(new EventDetailRow(EventDetailRowType.NOTES, getNotesText()));

        String affectedAccounts = event.getAccounts();

        // The accounts string is parsed as a JSON array. The header comes first and only when the
        // array is non-empty. Entries that are not objects are skipped. A parse error is logged
        // and no account rows are added.
        if (PLUtil.validateString(affectedAccounts)) {

            try {

                JSONArray jArray = new JSONArray(affectedAccounts);

                if (jArray.length() != 0) {

                    // The header label comes from a setting, with the localized "Accounts" string
                    // as default.
                    String accountLabelText = SettingsManager.getString(Setting.CalendarEventLabelsAccounts, getString(R.string.Accounts));
                    rows.add(new EventDetailRow(EventDetailRowType.HEADER, accountLabelText));

                    for (int x = 0; x < jArray.length(); x++) {

                        JSONObject jo = jArray.optJSONObject(x);

                        if (jo != null) {
                            EventDetailRow account;
                            rows.add(account = new EventDetailRow(EventDetailRowType.ACCOUNT, jo.optString("name")));
                            account.tag = jo.optInt("accountID");
                        }
                    }
                }
            } catch (JSONException ex) {
                PLLog.error(ex);
            }


        }

        String docs = event.getDocuments();

        // Documents are shown only when the calendar allows it, with the same parsing rules as
        // accounts.
        if (PLUtil.validateString(docs) && cal.getShowDocuments()) {

            JSONArray jArray;

            try {

                jArray = new JSONArray(docs);

                if (jArray.length() != 0) {

                    String documentsLabelText = SettingsManager.getString(Setting.CalendarEventLabelsDocuments, getString(R.string.Documents));
                    rows.add(new EventDetailRow(EventDetailRowType.HEADER, documentsLabelText));

                    for (int x = 0; x < jArray.length(); x++) {

                        JSONObject jo = jArray.optJSONObject(x);

                        if (jo != null) {
                            EventDetailRow document;
                            rows.add(document = new EventDetailRow(EventDetailRowType.DOCUMENT, jo.optString("name")));
                            document.tag = jo;
                        }
                    }
                }
            } catch (JSONException e) {
                PLLog.printStackTrace(e);
            }
        }

        // Rows are set in a single call once everything is built, and only then is loading hidden.
        mAdapter.setRows(rows);
        showLoading(false);
    }

    /**
     * One list entry. Its type picks the layout and the tap behavior, and text is what is shown.
     * drawableRes is used only by MY_EVENTS rows, a backgroundColor of 0 leaves the layout
     * background unchanged, and tag holds the payload for each type.
     */
    private class EventDetailRow {

        private final EventDetailRowType rowType;
        private CharSequence text;
        private int drawableRes;
        private int backgroundColor;
        private Object tag;

        EventDetailRow(EventDetailRowType type, CharSequence text) {
            this(type, text, 0, 0);
        }

        EventDetailRow(EventDetailRowType type, CharSequence text, int backgroundColor, int drawableRes) {
            this.rowType = type;
            this.text = text;
            this.drawableRes = drawableRes;
            this.backgroundColor = backgroundColor;
        }

        public EventDetailRow setTag(Object tag) {
            this.tag = tag;
            return this;
        }
    }

    /**
     * Which views the holder finds depends on the row type: the MY_EVENTS layout has separate text
     * and image views, while for every other type the layout root itself is the TextView. Heading
     * rows also get white text and 5 dp vertical padding.
     */
    private class EventDetailViewHolder extends PLHeaderItemRecyclerViewHolder<EventDetailRow> {

        private TextView textView;
        private ImageView imageView;
        private final EventDetailRowType rowType;

        EventDetailViewHolder(View itemView, EventDetailRowType rowType) {

            super(itemView);

            this.rowType = rowType;

            switch (rowType) {

                case MY_EVENTS:
                    textView = (TextView) itemView.findViewById(android.R.id.text1);
                    imageView = (ImageView) itemView.findViewById(R.id.image);
                    break;
                default:
                    // This cast requires the root of each layout other than MY_EVENTS to be a
                    // TextView.
                    textView = (TextView) itemView;
                    break;
            }

            // Converts 5 dp to pixels for the device density.
            int padding = PLUtil.dipsToPixels(itemView.getContext(), 5);

            switch (rowType) {

                case HEADING_TEXT:
                    PLUtil.setTextAppearance(textView, R.style.TextAppearance_ParentLink_Medium);
                    textView.setTextColor(PLUtil.getColor(android.R.color.white));
                    textView.setPadding(textView.getPaddingLeft(), padding, textView.getPaddingRight(), padding);
                    break;
                case HEADING_TITLE:
                    PLUtil.setTextAppearance(textView, R.style.TextAppearance_ParentLink_Large);
                    textView.setTypeface(FontUtil.mainFont(1));
                    textView.setTextColor(PLUtil.getColor(android.R.color.white));
                    textView.setPadding(textView.getPaddingLeft(), padding, textView.getPaddingRight(), padding);
                    break;
            }
        }

        @Override
        protected PLRecyclerViewAdapter<EventDetailRow, ?> getAdapter() {
            return mAdapter;
        }

        @Override
        protected boolean rowIsHeader(EventDetailRow row) {

            return row.rowType == EventDetailRowType.HEADER ||
                    row.rowType == EventDetailRowType.HEADING_TEXT ||
                    row.rowType == EventDetailRowType.HEADING_TITLE;
        }
    }

    /**
     * Backs the list with EventDetailRow objects. The view type is the row type's ordinal, and
     * onCreateViewHolder turns it back into a type to pick the layout.
     */
    private class EventDetailAdapter extends PLRecyclerViewAdapter<EventDetailRow, EventDetailViewHolder> {

        @Override
        public int getItemViewType(int position) {

            EventDetailRow row = getRow(position);
            return row.rowType.ordinal();
        }

        @Override
        public boolean isRowEnabled(int position) {

            EventDetailRow row = getRow(position);
            // A row is selectable exactly when its type's enabled flag is true.
            return row.rowType.enabled;
        }

        @Override
        public void onBindViewHolder(EventDetailViewHolder holder, int position) {

            EventDetailRow row = getRow(position);

            if (row.rowType == EventDetailRowType.MY_EVENTS) {
                holder.textView.setText(row.text);
                holder.imageView.setImageResource(row.drawableRes);
            } else {
                holder.textView.setText(row.text);
            }

            switch (row.rowType) {

                case DESCRIPTION:
                    // Only description rows get web and email links, applied after the text is set
                    // because Linkify scans the current text.
                    Linkify.addLinks(holder.textView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
                    break;
            }

            // View type equals row type, so a recycled holder only ever shows rows of the same
            // type. A color set on a heading view therefore never reaches another kind of row.
            if (row.backgroundColor != 0) {
                holder.itemView.setBackgroundColor(row.backgroundColor);
            }
        }

        @Override
        public EventDetailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Turns the view type back into a row type through PLUtil.enumFromOrdinal.
            EventDetailRowType rowType = PLUtil.enumFromOrdinal(viewType, EventDetailRowType.class);

            switch (rowType) {

                case ACCOUNT:
                    return new EventDetailViewHolder(inflater.inflate(R.layout.new_list_row_oneline, parent, false), rowType);
                case NOTES:
                case DESCRIPTION:
                    return new EventDetailViewHolder(inflater.inflate(R.layout.new_list_row_wrap, parent, false), rowType);
                case DOCUMENT:
                case ACTION:
                    return new EventDetailViewHolder(inflater.inflate(R.layout.new_list_row_oneline, parent, false), rowType);
                case MY_EVENTS:
                    return new EventDetailViewHolder(inflater.inflate(R.layout.new_list_row_drawable, parent, false), rowType);
                case HEADER:
                    return new EventDetailViewHolder(inflater.inflate(R.layout.new_list_header_light, parent, false), rowType);
                case HEADING_TEXT:
                case HEADING_TITLE:
                    return new EventDetailViewHolder(inflater.inflate(R.layout.new_list_row_wrap_compact, parent, false), rowType);
            }

            return null;
        }

        /**
         * Rewrites the text of the first NOTES row and redraws only that position; if there is no
         * NOTES row, nothing changes.
         */
        public void setNotesText(CharSequence notesText) {
            for (int x = 0; x < rows.size(); x++) {
                EventDetailRow row = rows.get(x);
                if (row.rowType == EventDetailRowType.NOTES) {
                    row.text = notesText;
                    notifyItemChanged(x);
                    break;
                }
            }
        }
    }
}
