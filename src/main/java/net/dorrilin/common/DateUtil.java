package net.dorrilin.common;

import android.content.Context;
import android.text.format.DateFormat;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * DateUtil is used throughout the app to perform certain operations on dates, times, and
 * date formatting.
 */
public final class DateUtil {

    /**
     * Pattern for API timestamps that carry an offset, for example "2020-01-31 14:05:00 -0600".
     */
    public static final String apiDateTimeTimezoneFormat = "yyyy-MM-dd HH:mm:ss Z";
    public static final String apiDateFormat = "yyyy-MM-dd";
    public static final String apiDateTimeFormat = "yyyy-MM-dd HH:mm:ss";

    private DateUtil() {
        // noop
    }

    public static String formatDateTime(DateTime date, String pattern) {
        return formatDateTime(date, pattern, PLUtil.getLoginOrgTimezone());
    }

    public static String formatDateTime(DateTime date,
                                        DateTimeFormatter formatter) {
        return date.toString(formatter);
    }

    public static String formatDateTime(DateTime date, String pattern,
                                        DateTimeZone timezone) {
        return formatDateTime(date,
                DateTimeFormat.forPattern(pattern).withZone(timezone));
    }

    /**
     * An unset or invalid setting falls back to the device's default zone.
     */
    public static DateTimeZone getLoginOrgTimezone() {
        String timezoneId = SettingsManager.getString(Setting.Timezone, "");
        if (PLUtil.validateString(timezoneId)) {
            return DateTimeZone.forID(timezoneId);
        }
        return DateTimeZone.getDefault();
    }

    /**
     * Determines whether or not {@code date1} and {@code date2} fall on the same day
     * in the specified {@code timezone}.
     *
     * @param date1    The first date
     * @param date2    The second date
     * @param timezone The timezone to check in, or null to keep the dates' own zones
     * @return True if the two dates occur on the same day, false otherwise
     */
    public static boolean isSameDate(DateTime date1, DateTime date2,
                                     DateTimeZone timezone) {
        if (timezone != null) {
            date1 = date1.withZone(timezone);
            date2 = date2.withZone(timezone);
        }
        // Comparing the starts of the two days means 23:59 and 00:01 of the next day are different
        // dates, while any two times within the same day match.
        return date1.withTimeAtStartOfDay().isEqual(
                date2.withTimeAtStartOfDay());
    }

    /**
     * Parses a date string with a given pattern using the timezone set for the current
     * logged in organization
     *
     * @param date    The date to parse
     * @param pattern Pattern of the date string
     */
    public static DateTime parseDateTime(String date, String pattern) {
        return parseDateTime(date, pattern, PLUtil.getLoginOrgTimezone());
    }

    public static DateTime parseDateTime(String date, DateTimeZone timezone) {
        return parseDateTime(date, apiDateTimeFormat, timezone);
    }

    /**
     * The parsed instant is returned in UTC, so callers must re-zone it for display.
     */
    public static DateTime parseDateTime(String date, String format,
                                         DateTimeZone timezone) {
        try {
            return DateTimeFormat.forPattern(format).withZone(timezone)
                    .parseDateTime(date).withZone(DateTimeZone.UTC);
        } catch (Exception e) {
            // If the full pattern does not parse, only the text before the first space is read as
            // yyyy-MM-dd and the result is midnight in the given zone, for example "2020-01-31
            // bad" becomes 2020-01-31T00:00 in that zone. This fallback may still throw.
            return DateTimeFormat.forPattern(apiDateFormat).withZone(timezone)
                    .parseLocalDate(date.split(" ")[0])
                    .toDateTimeAtStartOfDay(timezone);
        }
    }

    /**
     * Parses a DateTime using the timezone of the user's loggedin org
     */
    public static DateTime parseDateTime(String date) {
        return parseDateTime(date, apiDateTimeFormat, PLUtil.getLoginOrgTimezone());
    }

    /**
     * The fallback format is tried only if the first attempt still throws IllegalArgumentException
     * after parseDateTime's own date-only retry.
     */
    public static DateTime parseDateTimeFallback(String date, String format1,
                                                 DateTimeZone timezone, String fallbackFormat) {
        try {
            return parseDateTime(date, format1, timezone);
        } catch (IllegalArgumentException e) {
            return parseDateTime(date, fallbackFormat, timezone);
        }
    }

    public static boolean shouldUse24HourFormat() {
        return shouldUse24HourFormat(PLApplication.getContext());
    }

    public static boolean shouldUse24HourFormat(Context context) {
        return DateFormat.is24HourFormat(context);
    }

}
