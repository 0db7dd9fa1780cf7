/*
 * Holds the delivery options of one outgoing message, plus static account-wide settings that those
 * options start from. Static getters load languages, permissions, priorities, the default language
 * and the blackout option from SettingsManager on first use and cache them; setters write to both
 * the cache and storage. setDefaultData builds the shared default from JSON and saves it to a
 * private file that getDefaultData reads back. Each new instance copies its starting options from
 * that default, so it should be loaded before instances are created or blackout checks run.
 * getOptions turns an instance into a JSON options object, and BlackoutTime tests a start time
 * against a daily blackout window taken from settings.
 */
package net.dorrilin.common.model;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import net.dorrilin.common.DateUtil;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;

public class SendData implements Serializable, Cloneable {

    /**
     * Static caches shared by every instance; null means not yet loaded from SettingsManager or
     * from the saved default file.
     */
    private static Boolean ignoreBlackoutEnabled = null;
    private static String defaultLanguage = null;
    private static HashMap<String, JSONObject> languageMap = null;
    private static JSONArray languages = null;
    private static JSONObject permissions = null;
    private static SendData defaultData = null;
    private static JSONArray priorityOptions = null;
    /**
     * Boxed fields may stay null when no default exists, because the constructor only fills them
     * from defaultData.
     */
    private Organization organization;
    private DateTime startDateTime;
    private DateTime endDateTime;
    private Boolean sendImmediately;
    private Integer id;
    private String timezone;
    private Boolean sendToParents;
    private Boolean translate;
    private Boolean deliverToAll;
    private HashSet<String> selectedLanguages;
    private Integer priority;
    private boolean isPublic;
    private Integer category = 1;
    private Boolean ignoreBlackout;
    private Boolean emergencyDeliverToAll;
    private Integer emergencyCategory;
    private Integer emergencyPriority;


    /**
     * Without a default, only isPublic, sendToParents, sendImmediately, selectedLanguages,
     * category (1) and id get values. With a default, the new instance holds the same
     * selectedLanguages set as the default, so adding a language to one shows in the other. Only
     * clone gives an instance its own set. ignoreBlackout starts false because sendToParents was
     * just set to false.
     */
    public SendData() {
        isPublic = false;
        selectedLanguages = new HashSet<>();
        sendToParents = sendImmediately = false;

        if (defaultData != null) {
            startDateTime = defaultData.startDateTime;
            endDateTime = defaultData.endDateTime;
            translate = defaultData.translate;
            deliverToAll = defaultData.deliverToAll;
            timezone = defaultData.timezone;
            priority = defaultData.priority;
            category = defaultData.category;
            emergencyDeliverToAll = defaultData.emergencyDeliverToAll;
            emergencyCategory = defaultData.emergencyCategory;
            emergencyPriority = defaultData.emergencyPriority;
            sendImmediately = defaultData.sendImmediately;
            ignoreBlackout = sendToParents;
            selectedLanguages = defaultData.selectedLanguages;
            isPublic = false;
        }
        id = -1;
    }

    /**
     * A copy whose options can be changed without changing this one; it has its own set of
     * selected languages.
     */
    @Override
    public SendData clone() {
        try {
            SendData copy = (SendData) super.clone();
            copy.selectedLanguages = new HashSet<>(selectedLanguages);
            return copy;
        } catch (CloneNotSupportedException e) {
            // Cannot happen, because the class implements Cloneable.
            throw new AssertionError(e);
        }
    }

    /**
     * A fresh BlackoutTime is built on each call, so changed blackout settings apply at once.
     */
    public static boolean dateIsInBlackout(DateTime dateTime) {
        BlackoutTime time = new BlackoutTime(dateTime);
        return time.inBlackout();
    }

    public static int getBlackoutDuration() {
        return SettingsManager.getInteger(Setting.BatchBlackoutDuration, 0);
    }

    public static void setBlackoutDuration(int duration) {
        SettingsManager.setInteger(Setting.BatchBlackoutDuration, duration);
    }

    public static void setEmergencyAlert(boolean a) {
        SettingsManager.setBoolean(Setting.SendMessageAlert, a);
    }

    /**
     * Read from settings once, then served from the cache; setBlackoutEnabledOption updates both.
     */
    public static boolean getBlackoutEnabledOption() {
        if (ignoreBlackoutEnabled == null) {
            ignoreBlackoutEnabled = SettingsManager.getBoolean(Setting.BatchIgnoreBlackoutEnabled, false);
        }
        return ignoreBlackoutEnabled;
    }

    public static void setBlackoutEnabledOption(boolean setting) {
        ignoreBlackoutEnabled = setting;
        SettingsManager.setBoolean(Setting.BatchIgnoreBlackoutEnabled, ignoreBlackoutEnabled);
    }

    /**
     * The window is anchored on the current moment and both ends are printed in tz as short times.
     */
    public static String getBlackoutRangeString(DateTimeZone tz) {
        BlackoutTime time = new BlackoutTime();
        DateTimeFormatter formatter = DateTimeFormat.shortTime().withZone(tz);

        return DateUtil.formatDateTime(time.blackoutStart, formatter) + " - " + DateUtil.formatDateTime(time.blackoutEnd, formatter);
    }

    public static String getBlackoutStart() {
        return SettingsManager.getString(Setting.BatchBlackoutStartTime, "");
    }

    public static void setBlackoutStart(String start) {
        SettingsManager.setString(Setting.BatchBlackoutStartTime, start);
    }

    /**
     * Reads the file written by setDefaultData. If the file is missing or unreadable, this returns
     * null and tries the read again on the next call.
     */
    public static SendData getDefaultData() {
        if (defaultData == null) {
            try {
                ObjectInputStream inputStream = new ObjectInputStream(PLApplication.getContext().openFileInput("defaultData.obj"));
                defaultData = (SendData) inputStream.readObject();
            } catch (IOException w) {
                // Do nothing
            } catch (ClassNotFoundException e) {
                // Do nothing
            }
        }

        return defaultData;
    }

    public static String getDefaultLanguage() {
        if (defaultLanguage == null) {
            defaultLanguage = SettingsManager.getString(Setting.BatchDefaultLanguage, "en-US");
        }

        return defaultLanguage;
    }

    public static void setDefaultLanguage(String tmpDefaultLanguage) {
        if (tmpDefaultLanguage == null)
            return;

        SettingsManager.setString(Setting.BatchDefaultLanguage, tmpDefaultLanguage);
        defaultLanguage = tmpDefaultLanguage;
    }

    /**
     * Entries are keyed by each language's "id". The map is built once from getLanguages and
     * rebuilt only after setLanguages clears it.
     */
    public static HashMap<String, JSONObject> getLanguageMap() {
        if (languageMap == null) {
            JSONArray languages = SendData.getLanguages();
            languageMap = new HashMap<>();

            for (int i = 0; i < languages.length(); ++i) {
                JSONObject lang = languages.optJSONObject(i);
                languageMap.put(lang.optString("id"), lang);
            }
        }

        return languageMap;
    }

    /**
     * If no language matches, the result is the id itself; "English" is returned only when
     * PLUtil.validateString rejects that result.
     */
    public static String getLanguageName(String languageID) {
        PLLog.debug("Fetching language name for id: " + languageID);

        PLLog.debug("Language map keys: " + SendData.getLanguageMap().keySet());

        JSONObject obj = SendData.getLanguageMap().get(languageID);

        if (obj != null) {
            languageID = obj.optString("name");
        }

        return PLUtil.validateString(languageID) ? languageID : "English";
    }

    public static JSONArray getLanguages() {
        if (languages == null) {
            languages = SettingsManager.getJsonArray(Setting.BatchLanguages);
        }

        return languages;
    }

    /**
     * Null is ignored. Clearing languageMap makes the next getLanguageMap index the new list.
     */
    public static void setLanguages(JSONArray tmpLanguages) {
        if (tmpLanguages == null)
            return;

        languageMap = null;
        SettingsManager.setJsonArray(Setting.BatchLanguages, tmpLanguages);
        languages = tmpLanguages;
    }

    public static JSONObject getPermissions() {
        if (permissions == null) {
            permissions = SettingsManager.getJsonObject(Setting.BatchPermissions);
        }

        return permissions;
    }

    public static void setPermissions(JSONObject tmpPermissions) {
        if (tmpPermissions == null)
            return;

        SettingsManager.setJsonObject(Setting.BatchPermissions, tmpPermissions);
        permissions = tmpPermissions;
    }

    /**
     * Nothing in this class resets this cache, so the first list loaded is kept.
     */
    public static JSONArray getPriorityOptions() {
        if (priorityOptions == null) {
            priorityOptions = SettingsManager.getJsonArray(Setting.BatchPriorities);
        }

        return priorityOptions;
    }

    /**
     * A null permission counts as granted; a name absent from the permissions object reads as
     * false through optBoolean.
     */
    public static boolean hasPermission(String permission) {
        if (permission == null)
            return true;

        return SendData.getPermissions().optBoolean(permission);
    }

    /**
     * @return true if the default was set successfully
     */
    public static boolean setDefaultData(JSONObject jData) {
        // new SendData() first copies any previous default, so fields not set below, such as
        // selectedLanguages, carry over from it.
        defaultData = new SendData();
        defaultData.priority = jData.optInt("priority");
        defaultData.emergencyPriority = jData.optInt("emergencyPriority");
        defaultData.translate = jData.optBoolean("autoTranslate");
        defaultData.ignoreBlackout = false;
        defaultData.deliverToAll = jData.optBoolean("deliverToAll");
        defaultData.emergencyDeliverToAll = jData.optBoolean("emergencyDeliverToAll");
        defaultData.timezone = jData.optString("timezoneID");
        defaultData.category = jData.optInt("category");
        defaultData.emergencyCategory = jData.optInt("emergencyCategory");

        DateTimeZone zone = DateTimeZone.forID(defaultData.timezone);
        DateTime now = DateTime.now(zone);
        DateTime startDateTime = DateUtil.parseDateTime(jData.optString("startDateTime"), zone).withZone(zone);

        // For example, a saved start of 08:00 tomorrow with hasDefaultBatchStartTime true is kept,
        // with sendImmediately false. A start that has already passed, or a false flag, becomes
        // now with sendImmediately true.
        if (jData.optBoolean("hasDefaultBatchStartTime") && startDateTime.isAfter(now)) {
            defaultData.startDateTime = startDateTime;
            defaultData.sendImmediately = false;
        } else {
            defaultData.startDateTime = now;
            defaultData.sendImmediately = true;
        }

        defaultData.endDateTime = DateUtil.parseDateTime(jData.optString("endDateTime"), zone).withZone(zone);


        // defaultData has already been replaced in memory, so a false return means only the saved
        // file is out of date.
        try {
            ObjectOutputStream out = new ObjectOutputStream(PLApplication.getContext().openFileOutput("defaultData.obj", Context.MODE_PRIVATE));
            out.writeObject(defaultData);
            out.close();
            return true;
        } catch (IOException e) {
            // Do nothing
        }

        return false;
    }

    public Integer getCategory() {
        return category;
    }

    public void setCategory(Integer category) {
        this.category = category;
    }

    /**
     * java.util.TimeZone turns an unknown id into GMT before the Joda conversion.
     */
    public DateTimeZone getDateTimeZone() {
        return DateTimeZone.forTimeZone(this.getTimezone());
    }

    public DateTime getEndDateTime() {
        return endDateTime;
    }

    public void setEndDateTime(DateTime endDateTime) {
        // Converts to this message's zone and drops seconds and milliseconds; for example,
        // 14:37:52.300 becomes 14:37:00.
        this.endDateTime = endDateTime.withZone(DateTimeZone.forID(this.timezone)).withSecondOfMinute(0).withMillisOfSecond(0);
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Boolean getIgnoreBlackout() {
        return this.ignoreBlackout;
    }

    public void setIgnoreBlackout(Boolean ignore) {
        this.ignoreBlackout = ignore;
    }

    public JSONObject getOptions() {
        Map<String, Object> options = this.getOptionMap();
        return new JSONObject(options);
    }

    protected Map<String, Object> getOptionMap() {
        Map<String, Object> options = new HashMap<>();

        options.put("autoTranslate", translate);
        options.put("deliverToParents", sendToParents);
        // Formats the stored field rather than getStartDateTime, so a start in the past is sent as
        // stored, in this instance's zone.
        options.put("startDateTime", DateUtil.formatDateTime(startDateTime, "yyyy-MM-dd HH:mm:ss", getDateTimeZone()));
        options.put("priority", priority);
        options.put("ignoreBlackouts", ignoreBlackout);
        options.put("category", category);
        options.put("deliverToAll", deliverToAll);
        options.put("sendImmediately", sendImmediately);

        // The language list key is left out entirely when nothing is selected.
        if (!selectedLanguages.isEmpty()) {
            options.put("autoTranslateLanguageIDs", selectedLanguages);
        }

        return options;
    }

    public Organization getOrganization() {
        return organization;
    }

    public void setOrganization(Organization organization) {
        this.organization = organization;
    }

    public String getPriorityName() {
        JSONObject obj;
        String name = null;

        // Loads the cache if needed; the loop then scans for the entry whose id equals priority
        // and leaves name null when none matches.
        SendData.getPriorityOptions();

        if (SendData.priorityOptions != null) {
            for (int i = 0; i < SendData.priorityOptions.length(); i++) {
                obj = SendData.priorityOptions.optJSONObject(i);

                if (this.priority == obj.optInt("id")) {
                    name = obj.optString("name");
                    break;
                }
            }
        }

        return name;
    }

    public Boolean getSendImmediately() {
        // True either when the flag is set or when the stored start has already passed.
        return sendImmediately || startDateTime.isBeforeNow();
    }

    public DateTime getStartDateTime() {
        // A start in the past is reported as the current moment in the message's zone; the stored
        // value is left unchanged.
        DateTime now = DateTime.now(DateTimeZone.forID(timezone));

        // If the start date for the message is in the past, default to the current date and time
        if (startDateTime.isBeforeNow()) {
            return now;
        }

        return startDateTime;
    }

    public void setStartDateTime(DateTime startDateTime) {
        // Truncates to the minute, then sets the flag from the result. For example, with now at
        // 10:15:30, an input of 10:15:45 becomes 10:15:00, which is not after now, so
        // sendImmediately becomes true; 10:16:10 becomes 10:16:00, giving false.
        this.startDateTime = startDateTime.withZone(DateTimeZone.forID(this.timezone)).withSecondOfMinute(0).withMillisOfSecond(0);
        sendImmediately = !this.startDateTime.isAfterNow();
    }

    public TimeZone getTimezone() {
        return TimeZone.getTimeZone(this.timezone);
    }

    public Boolean getTranslate() {
        return this.translate;
    }

    public void setTranslate(Boolean translate) {
        this.translate = translate;
    }

    public boolean inBlackout() {
        // Goes through getStartDateTime, so a past start is checked as the current moment.
        return dateIsInBlackout(this.getStartDateTime());
    }

    public boolean isDefault() {
        // Every declared field, private ones included, is compared with the saved defaults.
        Field[] fields = this.getClass().getDeclaredFields();
        boolean isDefault = true;

        for (Field current : fields) {
            for (Field other : defaultData.getClass().getDeclaredFields()) {
                try {
                    current.setAccessible(true);
                    other.setAccessible(true);
                    Object a = current.get(this);
                    Object b = other.get(defaultData);

                    if (current.getName() == (other.getName())) {
                        PLLog.debug(String.format(Locale.US, "SendData.isDefault(): Comparing \"%s\" to \"%s\".", a, b));

                        isDefault = a == null ? b == null : a.equals(b);
                        break;
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }

            if (!isDefault)
                break;
        }

        return isDefault;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public void setPublic(boolean bPublic) {
        this.isPublic = bPublic;
    }

    public void setPriority(Integer priorityIndex) {
        // The argument is a position in getPriorityOptions, not a priority id; index 2 stores the
        // id of the third option.
        this.priority = SendData.getPriorityOptions().optJSONObject(priorityIndex).optInt("id");
    }

    public boolean isEmergency() {
        // True when priority equals emergencyPriority, and also when both are null.
        return priority == null ? emergencyPriority == null : priority.equals(emergencyPriority);
    }

    public void useEmergencySettings(Boolean emergency) {
        // The alert flag is saved first either way. Turning emergency on copies the emergency
        // fields, starts now and sets ignoreBlackout only when the blackout option is enabled;
        // otherwise ignoreBlackout keeps its value. Turning it off restores from defaultData,
        // which must be set, and leaves translate, timezone and the languages untouched.
        SendData.setEmergencyAlert(emergency);

        if (emergency) {
            priority = emergencyPriority;
            deliverToAll = emergencyDeliverToAll;
            category = emergencyCategory;
            if (SendData.getBlackoutEnabledOption()) {
                ignoreBlackout = true;
            }
            sendImmediately = true;
            startDateTime = DateTime.now(DateTimeZone.forID(timezone));
        } else {
            startDateTime = defaultData.startDateTime;
            priority = defaultData.priority;
            deliverToAll = defaultData.deliverToAll;
            category = defaultData.category;
            ignoreBlackout = false;
            sendImmediately = defaultData.sendImmediately;
        }
    }

    /**
     * A daily window that begins at the configured start time and lasts getBlackoutDuration
     * minutes. It is anchored on the latest start at or before dateTime.
     */
    private static class BlackoutTime {
        private DateTime dateTime;
        private DateTime blackoutStart;
        private DateTime blackoutEnd;

        public BlackoutTime() {
            dateTime = DateTime.now();
            populateBlackoutTimes();
        }

        public BlackoutTime(DateTime dateTime) {
            this.dateTime = dateTime;
            populateBlackoutTimes();
        }

        /**
         * populateBlackoutTimes puts blackoutStart within the day before dateTime, so the loop
         * runs at most once. Example: checking 01:00 with a 22:00 start and 120 minutes gives the
         * window 22:00 to 00:00 of the previous night, so the result is false; with 240 minutes
         * the window ends at 02:00, so the result is true. A dateTime exactly at the start gives
         * false because isBefore is strict. The loop moves the window forward, so a second call on
         * the same instance returns false.
         */
        public boolean inBlackout() {
            boolean inBlackout = false;

            if (blackoutStart != null && blackoutEnd != null) {
                while (blackoutStart.isBefore(dateTime) && !inBlackout) {
                    inBlackout = blackoutStart.isBefore(dateTime) && blackoutEnd.isAfter(dateTime);
                    blackoutStart = blackoutStart.plusDays(1);
                    blackoutEnd = blackoutEnd.plusDays(1);
                }
            }

            return inBlackout;
        }

        private void populateBlackoutTimes() {
            // Setting values that are not numbers make Integer.parseInt throw. The zone comes from
            // defaultData, which must already be set.
            List<String> dateTimeArray = Arrays.asList(SendData.getBlackoutStart().split(":"));

            // Start time is stored as "HH:mm:ss"; anything else means no blackout is configured
            if (dateTimeArray.size() >= 3) {
                // Takes the calendar date from dateTime but builds the start in the default's
                // zone.
                blackoutStart = new DateTime((new DateTime(dateTime)).getYear(), (new DateTime(dateTime)).getMonthOfYear(), (new DateTime(dateTime)).getDayOfMonth(), Integer.parseInt(dateTimeArray.get(0)), Integer.parseInt(dateTimeArray.get(1)), Integer.parseInt(dateTimeArray.get(2)), DateTimeZone.forID(defaultData.timezone));

                if (blackoutStart.isAfter(dateTime)) {
                    // Moves the start back a day when today's start is still ahead; checking at
                    // 01:00 with a 22:00 start gives the previous day's 22:00.
                    blackoutStart = blackoutStart.minusDays(1);
                }

                // With the default duration of 0, the end equals the start, so no time falls
                // inside the window.
                blackoutEnd = blackoutStart.plusMinutes(SendData.getBlackoutDuration());
            }
        }
    }
}
