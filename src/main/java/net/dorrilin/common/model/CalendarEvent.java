/*
 * Models one event instance of a calendar, built from server JSON by updateFromJSON, with start
 * and end kept as UTC milliseconds. All-day events are read in UTC and have their end moved one
 * second earlier, so an exclusive midnight end stays on the last day. Timed events are read in the
 * login organization's zone. populateEventMap spreads an event over every local day it touches,
 * adding display-date copies made by withDisplayDate. The static helpers format date and time
 * strings for share text and stream rows. getAddToDeviceIntent turns the same times into an insert
 * request for the device calendar.
 */
package net.dorrilin.common.model;

import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.DateUtil;
import net.dorrilin.common.PLFilter;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.R;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.util.ComparisonChain;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONObject;

@DatabaseTable(tableName = "CalendarEvent")
public class CalendarEvent implements PLFilter.PLFilterable, Comparable<CalendarEvent>, Serializable {
    /**
     * Matches trailing whitespace, which is stripped from the timestamp strings before parsing.
     */
    private static String REGEX_SPACE = "\\s+$";
    @DatabaseField
    private String accounts;
    @DatabaseField
    private boolean allDay;
    @DatabaseField(columnName = "calendarID", foreign = true, foreignAutoRefresh = true)
    private Cal calendar;
    @DatabaseField
    private String description;
    @DatabaseField
    private String documents;
    /**
     * UTC milliseconds; for all-day events this is one second before the exclusive end.
     */
    @DatabaseField
    private long end;
    @DatabaseField
    private String eventUrl;
    /**
     * Taken from "eventInstanceID"; equals and hashCode use only this value.
     */
    @DatabaseField(columnName = "_id", id = true)
    private String id;
    @DatabaseField
    private String location;
    @DatabaseField
    private String notes;
    @DatabaseField
    private String rrule;
    @DatabaseField
    private long start;
    @DatabaseField
    private String summary;

    // Day this copy is shown on; null for the event's own start date
    public LocalDate displayDate;

    /**
     * Orders by local start date-time (UTC for all-day, organization zone otherwise), then by
     * summary.
     */
    @Override
    public int compareTo(CalendarEvent event) {
        return ComparisonChain.start()
                .compare(this.getLocalStartDateTime(), event.getLocalStartDateTime())
                .compare(this.getSummary(), event.getSummary())
                .result();
    }

    /**
     * Because only id is compared, display copies made by withDisplayDate equal the original;
     * populateEventMap relies on this to skip days that already hold the event.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof CalendarEvent) {
            CalendarEvent event = (CalendarEvent) o;
            return id.equals(event.id);
        }

        return false;
    }

    public String getAccounts() {
        return accounts;
    }

    /**
     * For all-day events the stored end, already trimmed by a second, loses one more second and is
     * floored to its day. It is pushed a day later only if that day differs from the start day.
     * Example: an event starting at midnight on day D and stored to end at D 23:59:59 gets both
     * begin and end at midnight of D. A two-day event ending at D+1 23:59:59 gets its end at
     * midnight of D+2.
     */
    public Intent getAddToDeviceIntent() {
        DateTime utcStart = getStart().withZone(DateTimeZone.UTC);
        DateTime utcEnd = getEnd().withZone(DateTimeZone.UTC);
        long startMillis;
        long endMillis;
        if (isAllDay()) {
            DateTime allDayStart = utcStart.withTimeAtStartOfDay();
            DateTime allDayEnd = utcEnd.minusSeconds(1).withTimeAtStartOfDay();
            if (!allDayStart.isEqual(allDayEnd)) {
                allDayEnd = allDayEnd.plusDays(1);
            }
            // Keeps the midnight wall-clock fields but reinterprets them in the device zone, so
            // the all-day dates match what the server sent.
            startMillis = allDayStart.withZoneRetainFields(DateTimeZone.getDefault()).getMillis();
            endMillis = allDayEnd.withZoneRetainFields(DateTimeZone.getDefault()).getMillis();
        } else {
            startMillis = utcStart.getMillis();
            endMillis = utcEnd.getMillis();
        }

        // The organization's zone is always passed as the event zone, even for all-day events.
        DateTimeZone eventTimezone = DateUtil.getLoginOrgTimezone();

        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setData(CalendarContract.Events.CONTENT_URI);
        intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, isAllDay());
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startMillis);
        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endMillis);
        intent.putExtra(CalendarContract.Events.TITLE, getSummary());
        intent.putExtra(CalendarContract.Events.DESCRIPTION, getDescription());
        intent.putExtra(CalendarContract.Events.EVENT_LOCATION, getLocation());
        intent.putExtra(CalendarContract.Events.EVENT_TIMEZONE, eventTimezone.getID());
        if (PLUtil.validateString(rrule)) {
            intent.putExtra(CalendarContract.Events.RRULE, rrule);
        }

        return intent;
    }

    public Cal getCalendar() {
        return calendar;
    }

    public void setCalendar(Cal calendar) {
        this.calendar = calendar;
    }

    public int getCalendarColor() {
        return calendar.getColor();
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Without a display date, the event is shown on its own local start date.
     */
    public LocalDate getDisplayDate() {
        return displayDate == null ? getLocalStartDate() : displayDate;
    }

    public String getDocuments() {
        return documents;
    }

    public DateTime getEnd() {
        return new DateTime(end, DateTimeZone.UTC);
    }

    public String getEventUrl() {
        return eventUrl;
    }

    public void setEventUrl(String eventUrl) {
        this.eventUrl = eventUrl;
    }

    @Override
    public String getFilterString() {
        return summary;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public LocalDate getLocalEndDate() {
        return getLocalEndDateTime().toLocalDate();
    }

    /**
     * Uses the same zone rule as getLocalStartDateTime, so both ends of an event are read in one
     * zone.
     */
    public LocalDateTime getLocalEndDateTime() {
        DateTimeZone dtz = isAllDay() ? DateTimeZone.UTC : DateUtil.getLoginOrgTimezone();
        return getEnd().withZone(dtz).toLocalDateTime();
    }

    public LocalDate getLocalStartDate() {
        return getLocalStartDateTime().toLocalDate();
    }

    public LocalDateTime getLocalStartDateTime() {
        DateTimeZone dtz = isAllDay() ? DateTimeZone.UTC : DateUtil.getLoginOrgTimezone();
        return getStart().withZone(dtz).toLocalDateTime();
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    /**
     * Builds the summary line, a line with the date and time strings, a blank line, then the
     * notes. Notes that fail PLUtil.validateString become empty.
     */
    public String getNotesShareString(Context context, String notes) {
        String dateString = getStreamDateString(context, getStart(), getEnd(), isAllDay());
        String timeString = getStreamTimeString(context, getStart(), getEnd(), isAllDay());

        if (!PLUtil.validateString(notes)) {
            notes = "";
        }

        return String.format(Locale.US, "%1$s\n%2$s %3$s\n\n%4$s", getSummary(), dateString, timeString, notes);
    }

    public String getNotesShareString(Context context) {
        return getNotesShareString(context, this.notes);
    }

    public String getRrule() {
        return rrule;
    }

    public void setRrule(String rrule) {
        this.rrule = rrule;
    }

    public DateTime getStart() {
        return new DateTime(start, DateTimeZone.UTC);
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    public boolean isAllDay() {
        return allDay;
    }

    public void setAllDay(boolean allDay) {
        this.allDay = allDay;
    }

    /**
     * Walks local dates from start to end inclusive; the do-while adds at least the start day even
     * if the end precedes it. Example: a timed event from D 22:00 to D+2 01:00 goes into D as this
     * object, and into D+1 and D+2 as copies. A one-day all-day event, thanks to its trimmed end,
     * lands only on D.
     */
    public void populateEventMap(final Map<LocalDate, List<CalendarEvent>> map) {
        LocalDate startDate = getLocalStartDate();
        LocalDate endDate = getLocalEndDate();

        LocalDate date = startDate;
        do {
            if (!map.containsKey(date)) {
                map.put(date, new ArrayList<CalendarEvent>());
            }

            // skip days that already hold this event
            if (!map.get(date).contains(this)) {
                // The start day holds this object, with its display date reset, so it reports its
                // own start date; every other day gets a separate copy.
                if (startDate.isEqual(date)) {
                    // we want the start date to be this class with no display date.
                    displayDate = null;
                    map.get(date).add(this);
                } else {
                    map.get(date).add(withDisplayDate(date));
                }
            }

            date = date.plusDays(1);
        } while (!date.isAfter(endDate));
    }

    @Override
    public String toString() {
        return String.format("<CalendarEvent:%s>", this.id);
    }

    public void updateFromJSON(final JSONObject json) {
        updateFromJSON(json, null);
    }

    /**
     * A calendar passed in is used as is. Otherwise it is looked up by "calendarID", and if absent
     * a Cal carrying only that id is created in the database so the foreign key resolves.
     */
    public void updateFromJSON(final JSONObject json, Cal calendar) {
        id = json.optString("eventInstanceID");

        if (calendar == null) {
            this.calendar = DatabaseUtil.queryForId(Cal.class, json.optInt("calendarID"));

            if (this.calendar == null) {
                this.calendar = new Cal();
                this.calendar.setId(json.optInt("calendarID"));
                DatabaseUtil.create(this.calendar);
            }
        } else {
            this.calendar = calendar;
        }

        allDay = json.optBoolean("allDay");

        DateTime startDateTime;
        DateTime endDateTime;

        // All-day times are parsed in UTC and timed ones in the organization's zone. Any
        // IllegalArgumentException from either parse switches both values to the fixed "yyyy-MM-dd
        // HH:mm:ss Z" pattern.
        try {
            DateTimeZone tz = allDay ? DateTimeZone.UTC : PLUtil.getLoginOrgTimezone();
            startDateTime = DateUtil.parseDateTime(json.optString("startDateTime").replaceAll(REGEX_SPACE, ""), tz);
            endDateTime = DateUtil.parseDateTime(json.optString("endDateTime").replaceAll(REGEX_SPACE, ""), tz);
            // Moves an exclusive midnight end back into the last day, so local end dates and
            // populateEventMap do not include the following day.
            if (allDay) {
                endDateTime = endDateTime.minusSeconds(1);
            }
        } catch (IllegalArgumentException e) {
            startDateTime = DateUtil.parseDateTime(json.optString("startDateTime").replaceAll(REGEX_SPACE, ""), "yyyy-MM-dd HH:mm:ss Z", DateTimeZone.UTC);
            endDateTime = DateUtil.parseDateTime(json.optString("endDateTime").replaceAll(REGEX_SPACE, ""), "yyyy-MM-dd HH:mm:ss Z", DateTimeZone.UTC);

            // In the fallback format, an all-day start that is not at midnight UTC is taken as a
            // midnight in the organization's zone. Its local fields are moved onto UTC so the date
            // matches the first path. Every all-day end gets the same one-second trim.
            if (allDay && startDateTime.getHourOfDay() != 0) {
                startDateTime = startDateTime
                        .withZone(PLUtil.getLoginOrgTimezone())
                        .withZoneRetainFields(DateTimeZone.UTC);
                endDateTime = endDateTime
                        .withZone(PLUtil.getLoginOrgTimezone())
                        .withZoneRetainFields(DateTimeZone.UTC);
            }
            if (allDay) {
                endDateTime = endDateTime.minusSeconds(1);
            }
        }

        start = startDateTime.getMillis();
        end = endDateTime.getMillis();

        summary = json.optString("summary");
        description = json.optString("description");
        location = json.optString("location");
        rrule = json.optString("rrule");
        accounts = json.optString("accounts");
        documents = json.optString("documents");
        eventUrl = json.optString("eventUrl");
    }

    /**
     * Returns a new object copying every stored field plus the given display date, so the original
     * and the copies in other days' lists stay independent.
     */
    public CalendarEvent withDisplayDate(LocalDate localStartDate) {
        CalendarEvent event = new CalendarEvent();
        event.id = this.id;
        event.calendar = this.calendar;
        event.start = this.start;
        event.end = this.end;
        event.allDay = this.allDay;
        event.summary = this.summary;
        event.description = this.description;
        event.location = this.location;
        event.eventUrl = this.eventUrl;
        event.rrule = this.rrule;
        event.accounts = this.accounts;
        event.documents = this.documents;
        event.notes = this.notes;
        event.displayDate = localStartDate;

        return event;
    }

    public static CalendarEvent fromJSON(final JSONObject json) {
        return fromJSON(json, null);
    }

    public static CalendarEvent fromJSON(final JSONObject json, Cal calendar) {
        CalendarEvent event = new CalendarEvent();
        event.updateFromJSON(json, calendar);

        return event;
    }

    /**
     * Event ids kept in the MyEvents setting.
     */
    public static Set<String> getMyEvents() {
        return SettingsManager.getStringSet(Setting.MyEvents);
    }

    public static void setMyEvents(Set<String> events) {
        SettingsManager.setStringSet(Setting.MyEvents, events);
    }

    /**
     * The end minus one minute decides whether the event fits in one day, so a timed event from
     * 22:00 to midnight counts as a single date. One-day events get one full date. Multi-day
     * all-day events get a range of dates, and multi-day timed events a range of dates with times.
     */
    public static String getStreamDateString(Context context, DateTime utcStart, DateTime utcEnd, boolean allDay) {
        DateTimeZone dtz = allDay ? DateTimeZone.UTC : PLUtil.getLoginOrgTimezone();
        String dateStr;
        if (DateUtil.isSameDate(utcStart, utcEnd.minusMinutes(1), dtz)) {
            dateStr = DateUtil.formatDateTime(utcStart, "EEEE, MMMM d, yyyy", dtz);
        } else if (allDay) {
            DateTimeFormatter fmt = DateTimeFormat.forPattern("EEEE, MMMM d, yyyy").withZone(dtz);
            String startDateStr = DateUtil.formatDateTime(utcStart, fmt);
            String endDateStr = DateUtil.formatDateTime(utcEnd, fmt);
            dateStr = context.getString(R.string.time_range, startDateStr, endDateStr);
        } else {
            DateTimeFormatter fmt = DateTimeFormat.forPattern("EEEE, MMMM d, yyyy - h:mm a").withZone(dtz);
            String startDateStr = DateUtil.formatDateTime(utcStart, fmt);
            String endDateStr = DateUtil.formatDateTime(utcEnd, fmt);
            dateStr = context.getString(R.string.time_range, startDateStr, endDateStr);
        }

        return dateStr;
    }

    /**
     * Every branch yields the start's day of month in the chosen zone; the end only decides which
     * branch runs.
     */
    public static String getStreamStartDateNumberString(DateTime utcStart, DateTime utcEnd, boolean allDay) {
        DateTimeZone dtz = allDay ? DateTimeZone.UTC : PLUtil.getLoginOrgTimezone();
        utcEnd = utcEnd.minusMinutes(1);
        if (DateUtil.isSameDate(utcStart, utcEnd, dtz)) {
            return DateUtil.formatDateTime(utcStart, "d", dtz);
        } else if (allDay) {
            return DateUtil.formatDateTime(utcStart, "d", dtz);
        } else {
            return DateUtil.formatDateTime(utcStart, "d", dtz);
        }
    }

    /**
     * Same-day rule as getStreamDateString. A one-day all-day event gives the all-day string. A
     * timed event gives one time when start equals end, otherwise a time range. Multi-day all-day
     * events also give the all-day string, and multi-day timed events give a range of dates
     * without times.
     */
    public static String getStreamTimeString(Context context, DateTime utcStart, DateTime utcEnd, boolean allDay) {
        DateTimeZone dtz = allDay ? DateTimeZone.UTC : PLUtil.getLoginOrgTimezone();
        String timeStr;
        if (DateUtil.isSameDate(utcStart, utcEnd.minusMinutes(1), dtz)) {
            if (allDay) {
                timeStr = context.getString(R.string.all_day);
            } else {
                DateTimeFormatter fmt = DateTimeFormat.forPattern("h:mm a").withZone(dtz);
                String startTimeStr = DateUtil.formatDateTime(utcStart, fmt);
                if (utcStart.getMillis() == utcEnd.getMillis()) {
                    timeStr = startTimeStr;
                } else {
                    String endTimeStr = DateUtil.formatDateTime(utcEnd, fmt);
                    timeStr = context.getString(R.string.time_range, startTimeStr, endTimeStr);
                }
            }
        } else if (allDay) {
            timeStr = context.getString(R.string.all_day);
        } else {
            DateTimeFormatter fmt = DateTimeFormat.forPattern("EEEE, MMMM d, yyyy").withZone(dtz);
            String startDateStr = DateUtil.formatDateTime(utcStart, fmt);
            String endDateStr = DateUtil.formatDateTime(utcEnd, fmt);
            timeStr = context.getString(R.string.time_range, startDateStr, endDateStr);
        }

        return timeStr;
    }
}
