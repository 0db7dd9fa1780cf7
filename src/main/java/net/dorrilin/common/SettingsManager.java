/*
 * Stores typed application settings in a private SharedPreferences file named "common", with each
 * value kept under the key that the Setting's _getKey builds from an optional suffix. Apart from
 * clearAllSettings, each public method forwards to a private underscore method, passing null as
 * the suffix or, for the V forms and the three-argument get and put, the caller's variable. The
 * typed accessors call _verifyClass, and _verifySecondaryClass for element types, before touching
 * the key. Lists and sets are stored as one JSON array of strings built by the static encoder
 * functions and read back through the matching decoders. Every write uses apply, so it reaches
 * memory at once and disk later.
 */
package net.dorrilin.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.dorrilin.common.util.Function;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsManager
{
    /**
     * Encodes Integer list and set elements for storage; a null element is written as "0", so it
     * reads back as 0 rather than null.
     */
    private static final Function<Integer, String> INT_TO_STRING = new Function<Integer, String>()
    {
        @Override
        public String apply(Integer input)
        {
            return (input != null) ? input.toString() : "0";
        }
    };

    /**
     * Long counterpart of INT_TO_STRING, with the same null-to-"0" rule.
     */
    private static final Function<Long, String> LONG_TO_STRING = new Function<Long, String>()
    {
        @Override
        public String apply(Long input)
        {
            return (input != null) ? input.toString() : "0";
        }
    };

    /**
     * Serves as both encoder and decoder for string collections, so string elements are stored and
     * returned unchanged.
     */
    private static final Function<String, String> STRING_IDENTITY = new Function<String, String>()
    {
        @Override
        public String apply(String input)
        {
            return input;
        }
    };

    private static final Function<String, Integer> STRING_TO_INT = new Function<String, Integer>()
    {
        @Override
        public Integer apply(String input)
        {
            return (input != null) ? Integer.parseInt(input) : 0;
        }
    };

    private static final Function<String, Long> STRING_TO_LONG = new Function<String, Long>()
    {
        @Override
        public Long apply(String input)
        {
            // The int literal 0 is widened to long by the conditional, so both branches box to a
            // Long.
            return (input != null) ? Long.parseLong(input) : 0;
        }
    };

    /**
     * Initialised when the class is first loaded, so PLApplication.getContext() must already
     * return a usable Context before any method here runs; every method shares this one instance.
     */
    private static final SharedPreferences settings = PLApplication.getContext().getSharedPreferences("common", Context.MODE_PRIVATE);

    /**
     * Keeps a most-recently-used list of at most five entries: the update moves to the front, any
     * earlier copy is dropped, and the oldest entries fall off the end. For example, stored [3, 7,
     * 9] plus update 7 becomes [7, 3, 9], and [1, 2, 3, 4, 5] plus 6 becomes [6, 1, 2, 3, 4].
     */
    private static void _addRecentInteger(Setting setting, Object suffix, Integer update)
    {
        LinkedList<Integer> values = PLUtil.newLinkedList(_getIntegerList(setting, suffix));

        if (values.contains(update))
        {
            // update is an Integer, so this calls remove(Object) and removes by value, not by
            // index.
            values.remove(update);
        }

        values.addFirst(update);

        while (values.size() > 5)
        {
            values.removeLast();
        }

        // Writes through _setList directly; the _verifyClass and _verifySecondaryClass calls
        // already ran inside _getIntegerList during the read.
        _setList(setting, suffix, values, INT_TO_STRING);
    }

    /**
     * Same most-recently-used logic as _addRecentInteger for Long values, also capped at five
     * entries.
     */
    private static void _addRecentLong(Setting setting, Object suffix, Long update)
    {
        LinkedList<Long> values = PLUtil.newLinkedList(_getLongList(setting, suffix));

        if (values.contains(update))
        {
            values.remove(update);
        }

        values.addFirst(update);

        while (values.size() > 5)
        {
            values.removeLast();
        }

        _setList(setting, suffix, values, LONG_TO_STRING);
    }

    private static void _delete(Setting setting, Object suffix)
    {
        // Removes only this one key; apply updates the in-memory map at once and writes to disk in
        // the background.
        settings.edit().remove(setting._getKey(suffix)).apply();
    }

    private static boolean _exists(Setting setting, Object suffix)
    {
        // True when the key holds a value of any type; no class check is made here.
        return settings.contains(setting._getKey(suffix));
    }

    /**
     * Untyped read used by the public get methods: only Boolean and Integer settings are handled,
     * returning false or 0 when the key is absent, and any other class throws
     * IllegalArgumentException.
     */
    private static Object _get(Setting setting, Object suffix)
    {
        if (setting.klass.equals(Boolean.class))
        {
            return _getBoolean(setting, suffix, false);
        }
        else if (setting.klass.equals(Integer.class))
        {
            return _getInteger(setting, suffix, 0);
        }
        else
        {
            throw new IllegalArgumentException(String.format(Locale.US, "Unimplemented setting class: %s", setting.klass.getSimpleName()));
        }
    }

    private static boolean _getBoolean(Setting setting, Object suffix, boolean deflt)
    {
        setting._verifyClass(Boolean.class);
        return settings.getBoolean(setting._getKey(suffix), deflt);
    }

    private static DateTime _getDateTime(Setting setting, Object suffix, DateTime deflt)
    {
        setting._verifyClass(DateTime.class);
        // A stored 0 is treated as unset, so a DateTime at exactly the epoch (millis 0) reads back
        // as deflt, as does an absent key.
        Long millis = settings.getLong(setting._getKey(suffix), 0);
        // Joda's DateTime(long) constructor places the instant in the default time zone.
        return ((millis == 0) ? deflt : new DateTime(millis));
    }

    private static int _getInteger(Setting setting, Object suffix, int deflt)
    {
        setting._verifyClass(Integer.class);
        // SharedPreferences.getInt throws ClassCastException if the key holds a value of another
        // type.
        return settings.getInt(setting._getKey(suffix), deflt);
    }

    private static List<Integer> _getIntegerList(Setting setting, Object suffix)
    {
        setting._verifyClass(List.class);
        setting._verifySecondaryClass(Integer.class);
        return _getList(setting, suffix, STRING_TO_INT);
    }

    private static Set<Integer> _getIntegerSet(Setting setting, Object suffix)
    {
        setting._verifyClass(Set.class);
        setting._verifySecondaryClass(Integer.class);
        return _getSet(setting, suffix, STRING_TO_INT);
    }

    private static JSONArray _getJsonArray(Setting setting, Object suffix)
    {
        setting._verifyClass(JSONArray.class);
        // An absent key gives null here.
        String raw = settings.getString(setting._getKey(suffix), null);

        // Only text accepted by PLUtil.validateString is parsed; anything else, and any text that
        // is not a JSON array, returns null rather than throwing.
        if (PLUtil.validateString(raw))
        {
            try
            {
                return new JSONArray(raw);
            }
            catch (JSONException je)
            {
                return null;
            }
        }
        else
        {
            return null;
        }
    }

    /**
     * Mirrors _getJsonArray for JSON objects: absent or rejected text and parse failures all give
     * null.
     */
    private static JSONObject _getJsonObject(Setting setting, Object suffix)
    {
        setting._verifyClass(JSONObject.class);
        String raw = settings.getString(setting._getKey(suffix), null);

        if (PLUtil.validateString(raw))
        {
            try
            {
                return new JSONObject(raw);
            }
            catch (JSONException je)
            {
                return null;
            }
        }
        else
        {
            return null;
        }
    }

    /**
     * Reads the text written by _setList or _setSet; for example the stored text ["3","7"] yields
     * the strings "3" and "7", which STRING_TO_INT turns into [3, 7].
     */
    private static <T> List<T> _getList(Setting setting, Object suffix, Function<String, T> decoder)
    {
        // An absent key yields "", which is not a valid JSON array, so that case takes the
        // fallback branch below.
        String value = settings.getString(setting._getKey(suffix), "");
        List<String> result;

        try
        {
            // Stored as a JSON array of strings
            result = PLUtil.stringListFromJSONArray(new JSONArray(value));
        }
        catch (JSONException e)
        {
            // Not JSON: fall back to splitting the plain string
            result = PLUtil.split(value);
        }

        // Each element goes through the decoder. STRING_TO_INT and STRING_TO_LONG throw
        // NumberFormatException on a non-numeric element and turn a null element into 0.
        return PLUtil.map(result, decoder);
    }

    private static long _getLong(Setting setting, Object suffix, long deflt)
    {
        setting._verifyClass(Long.class);

        try
        {
            // getLong throws ClassCastException when the key was written with putInt; the catch
            // then reads it as an int and widens it, so a stored int 42 comes back as 42L.
            return settings.getLong(setting._getKey(suffix), deflt);
        }
        catch (Exception e)
        {
            // This branch runs only when a value of a non-long type is present, so for an int
            // getInt returns the stored value; if the value is not an int either, getInt throws
            // and the exception leaves this method.
            return settings.getInt(setting._getKey(suffix), 0);
        }
    }

    private static List<Long> _getLongList(Setting setting, Object suffix)
    {
        setting._verifyClass(List.class);
        setting._verifySecondaryClass(Long.class);
        return _getList(setting, suffix, STRING_TO_LONG);
    }

    private static Set<Long> _getLongSet(Setting setting, Object suffix)
    {
        setting._verifyClass(Set.class);
        setting._verifySecondaryClass(Long.class);
        return _getSet(setting, suffix, STRING_TO_LONG);
    }

    /**
     * Decodes through _getList and collects the result into a set, so duplicate stored elements
     * collapse into one.
     */
    private static <T> Set<T> _getSet(Setting setting, Object suffix, Function<String, T> decoder)
    {
        return PLUtil.newHashSet(_getList(setting, suffix, decoder));
    }

    private static String _getString(Setting setting, Object suffix, String deflt)
    {
        setting._verifyClass(String.class);
        return settings.getString(setting._getKey(suffix), deflt);
    }

    private static List<String> _getStringList(Setting setting, Object suffix)
    {
        setting._verifyClass(List.class);
        setting._verifySecondaryClass(String.class);
        return _getList(setting, suffix, STRING_IDENTITY);
    }

    private static Set<String> _getStringSet(Setting setting, Object suffix)
    {
        setting._verifyClass(Set.class);
        setting._verifySecondaryClass(String.class);
        return _getSet(setting, suffix, STRING_IDENTITY);
    }

    /**
     * Untyped write paired with _get: val is cast by the setting's class, so a value of another
     * type throws ClassCastException and a null val throws NullPointerException when unboxed;
     * other setting classes throw IllegalArgumentException.
     */
    private static void _put(Setting setting, Object suffix, Object val)
    {
        if (setting.klass.equals(Boolean.class))
        {
            _setBoolean(setting, suffix, (Boolean) val);
        }
        else if (setting.klass.equals(Integer.class))
        {
            _setInteger(setting, suffix, (Integer) val);
        }
        else
        {
            throw new IllegalArgumentException(String.format(Locale.US, "Unimplemented setting class: %s", setting.klass.getSimpleName()));
        }
    }

    private static void _setBoolean(Setting setting, Object suffix, boolean value)
    {
        setting._verifyClass(Boolean.class);
        settings.edit().putBoolean(setting._getKey(suffix), value).apply();
    }

    private static void _setDateTime(Setting setting, Object suffix, DateTime value)
    {
        setting._verifyClass(DateTime.class);
        // Stored as epoch milliseconds; value must not be null because getMillis is called on it,
        // and the epoch instant itself later reads back as the default in _getDateTime.
        settings.edit().putLong(setting._getKey(suffix), value.getMillis()).apply();
    }

    private static void _setInteger(Setting setting, Object suffix, int value)
    {
        setting._verifyClass(Integer.class);
        settings.edit().putInt(setting._getKey(suffix), value).apply();
    }

    private static void _setIntegerList(Setting setting, Object suffix, List<Integer> value)
    {
        setting._verifyClass(List.class);
        setting._verifySecondaryClass(Integer.class);
        _setList(setting, suffix, value, INT_TO_STRING);
    }

    private static void _setIntegerSet(Setting setting, Object suffix, Set<Integer> value)
    {
        setting._verifyClass(Set.class);
        setting._verifySecondaryClass(Integer.class);
        _setSet(setting, suffix, value, INT_TO_STRING);
    }

    private static void _setJsonArray(Setting setting, Object suffix, JSONArray value)
    {
        setting._verifyClass(JSONArray.class);
        // A null array is stored as an empty string rather than removing the key, so exists still
        // reports true afterwards.
        if (value != null)
        {
            settings.edit().putString(setting._getKey(suffix), value.toString()).apply();
        }
        else
        {
            settings.edit().putString(setting._getKey(suffix), "").apply();
        }
    }

    private static void _setJsonObject(Setting setting, Object suffix, JSONObject value)
    {
        setting._verifyClass(JSONObject.class);
        // Same null handling as _setJsonArray: the key is kept and holds an empty string.
        if (value != null)
        {
            settings.edit().putString(setting._getKey(suffix), value.toString()).apply();
        }
        else
        {
            settings.edit().putString(setting._getKey(suffix), "").apply();
        }
    }

    /**
     * Each element is turned into a string by encoder and the strings are stored as one JSON
     * array; for example [3, 7] with INT_TO_STRING is stored as ["3","7"].
     */
    private static <T> void _setList(Setting setting, Object suffix, List<T> values, Function<T, String> encoder)
    {
        List<String> encoded = PLUtil.map(values, encoder);
        JSONArray jsonArray = new JSONArray(encoded);
        String encodedString = jsonArray.toString();

        settings.edit().putString(setting._getKey(suffix), encodedString).apply();
    }

    private static void _setLong(Setting setting, Object suffix, long value)
    {
        setting._verifyClass(Long.class);
        // Written with putLong, so _getLong reads it directly without the int fallback.
        settings.edit().putLong(setting._getKey(suffix), value).apply();
    }

    private static void _setLongList(Setting setting, Object suffix, List<Long> value)
    {
        setting._verifyClass(List.class);
        setting._verifySecondaryClass(Long.class);
        _setList(setting, suffix, value, LONG_TO_STRING);
    }

    private static void _setLongSet(Setting setting, Object suffix, Set<Long> value)
    {
        setting._verifyClass(Set.class);
        setting._verifySecondaryClass(Long.class);
        _setSet(setting, suffix, value, LONG_TO_STRING);
    }

    private static <T> void _setSet(Setting setting, Object suffix, Set<T> values, Function<T, String> encoder)
    {
        // Encoded like _setList, with the array in the iteration order of the set returned by
        // PLUtil.map; _getSet reads it back as a set.
        Set<String> encoded = PLUtil.map(values, encoder);
        JSONArray jsonArray = new JSONArray(encoded);
        String encodedString = jsonArray.toString();

        settings.edit().putString(setting._getKey(suffix), encodedString).apply();
    }

    private static void _setString(Setting setting, Object suffix, String value)
    {
        setting._verifyClass(String.class);
        // SharedPreferences treats putString with a null value as removing the key, so a null
        // string leaves exists false and getString returning deflt.
        settings.edit().putString(setting._getKey(suffix), value).apply();
    }

    private static void _setStringList(Setting setting, Object suffix, List<String> value)
    {
        setting._verifyClass(List.class);
        setting._verifySecondaryClass(String.class);
        _setList(setting, suffix, value, STRING_IDENTITY);
    }

    private static void _setStringSet(Setting setting, Object suffix, Set<String> value)
    {
        setting._verifyClass(Set.class);
        setting._verifySecondaryClass(String.class);
        _setSet(setting, suffix, value, STRING_IDENTITY);
    }

    /**
     * The public methods without a V suffix pass null as the suffix to the private helpers; the V
     * forms pass the caller's variable on to Setting._getKey, whose result is the stored key.
     */
    public static void addRecentInteger(Setting setting, Integer update)
    {
        _addRecentInteger(setting, null, update);
    }

    public static void addRecentIntegerV(Setting setting, Object variable, Integer update)
    {
        _addRecentInteger(setting, variable, update);
    }

    public static void addRecentLong(Setting setting, Long update)
    {
        _addRecentLong(setting, null, update);
    }

    public static void addRecentLongV(Setting setting, Object variable, Long update)
    {
        _addRecentLong(setting, variable, update);
    }

    public static void clearAllSettings()
    {
        // Removes every key in the "common" preferences file, whichever Setting or suffix wrote
        // it.
        settings.edit().clear().apply();
    }

    public static void delete(Setting setting)
    {
        _delete(setting, null);
    }

    public static void deleteV(Setting setting, Object variable)
    {
        _delete(setting, variable);
    }

    public static boolean exists(Setting setting)
    {
        return _exists(setting, null);
    }

    public static boolean existsV(Setting setting, Object variable)
    {
        return _exists(setting, variable);
    }

    /**
     * Returns a boxed Boolean or Integer, so callers must cast the result.
     */
    public static Object get(Setting setting)
    {
        return _get(setting, null);
    }

    public static Object get(Setting setting, Object variable)
    {
        return _get(setting, variable);
    }

    public static boolean getBoolean(Setting setting, boolean deflt)
    {
        return _getBoolean(setting, null, deflt);
    }

    public static boolean getBooleanV(Setting setting, Object variable, boolean deflt)
    {
        return _getBoolean(setting, variable, deflt);
    }

    public static DateTime getDateTime(Setting setting, DateTime deflt)
    {
        return _getDateTime(setting, null, deflt);
    }

    public static DateTime getDateTimeV(Setting setting, Object variable, DateTime deflt)
    {
        return _getDateTime(setting, variable, deflt);
    }

    public static int getInteger(Setting setting, int deflt)
    {
        return _getInteger(setting, null, deflt);
    }

    public static List<Integer> getIntegerList(Setting setting)
    {
        return _getIntegerList(setting, null);
    }

    public static List<Integer> getIntegerListV(Setting setting, Object variable)
    {
        return _getIntegerList(setting, variable);
    }

    public static Set<Integer> getIntegerSet(Setting setting)
    {
        return _getIntegerSet(setting, null);
    }

    public static Set<Integer> getIntegerSetV(Setting setting, Object variable)
    {
        return _getIntegerSet(setting, variable);
    }

    public static int getIntegerV(Setting setting, Object variable, int deflt)
    {
        return _getInteger(setting, variable, deflt);
    }

    public static JSONArray getJsonArray(Setting setting)
    {
        return _getJsonArray(setting, null);
    }

    public static JSONArray getJsonArrayV(Setting setting, Object variable)
    {
        return _getJsonArray(setting, variable);
    }

    public static JSONObject getJsonObject(Setting setting)
    {
        return _getJsonObject(setting, null);
    }

    public static JSONObject getJsonObjectV(Setting setting, Object variable)
    {
        return _getJsonObject(setting, variable);
    }

    /**
     * Also returns values that were stored as int, through the fallback in _getLong.
     */
    public static long getLong(Setting setting, long deflt)
    {
        return _getLong(setting, null, deflt);
    }

    public static List<Long> getLongList(Setting setting)
    {
        return _getLongList(setting, null);
    }

    public static List<Long> getLongListV(Setting setting, Object variable)
    {
        return _getLongList(setting, variable);
    }

    public static Set<Long> getLongSet(Setting setting)
    {
        return _getLongSet(setting, null);
    }

    public static Set<Long> getLongSetV(Setting setting, Object variable)
    {
        return _getLongSet(setting, variable);
    }

    public static long getLongV(Setting setting, Object variable, long deflt)
    {
        return _getLong(setting, variable, deflt);
    }

    public static String getString(Setting setting, String deflt)
    {
        return _getString(setting, null, deflt);
    }

    public static List<String> getStringList(Setting setting)
    {
        return _getStringList(setting, null);
    }

    public static Set<String> getStringSet(Setting setting)
    {
        return _getStringSet(setting, null);
    }

    public static String getStringV(Setting setting, Object variable, String deflt)
    {
        return _getString(setting, variable, deflt);
    }

    public static void put(Setting setting, Object val)
    {
        _put(setting, null, val);
    }

    public static void put(Setting setting, Object variable, Object val)
    {
        _put(setting, variable, val);
    }

    public static void setBoolean(Setting setting, boolean value)
    {
        _setBoolean(setting, null, value);
    }

    public static void setBooleanV(Setting setting, Object variable, boolean value)
    {
        _setBoolean(setting, variable, value);
    }

    public static void setDateTime(Setting setting, DateTime value)
    {
        _setDateTime(setting, null, value);
    }

    public static void setDateTimeV(Setting setting, Object variable, DateTime value)
    {
        _setDateTime(setting, variable, value);
    }

    public static void setInteger(Setting setting, int value)
    {
        _setInteger(setting, null, value);
    }

    public static void setIntegerList(Setting setting, List<Integer> value)
    {
        _setIntegerList(setting, null, value);
    }

    public static void setIntegerListV(Setting setting, Object variable, List<Integer> value)
    {
        _setIntegerList(setting, variable, value);
    }

    public static void setIntegerSet(Setting setting, Set<Integer> value)
    {
        _setIntegerSet(setting, null, value);
    }

    public static void setIntegerSetV(Setting setting, Object variable, Set<Integer> value)
    {
        _setIntegerSet(setting, variable, value);
    }

    public static void setIntegerV(Setting setting, Object variable, int value)
    {
        _setInteger(setting, variable, value);
    }

    public static void setJsonArray(Setting setting, JSONArray array)
    {
        _setJsonArray(setting, null, array);
    }

    public static void setJsonArrayV(Setting setting, Object variable, JSONArray array)
    {
        _setJsonArray(setting, variable, array);
    }

    public static void setJsonObject(Setting setting, JSONObject obj)
    {
        _setJsonObject(setting, null, obj);
    }

    public static void setJsonObjectV(Setting setting, Object variable, JSONObject obj)
    {
        _setJsonObject(setting, variable, obj);
    }

    public static void setLong(Setting setting, long value)
    {
        _setLong(setting, null, value);
    }

    public static void setLongList(Setting setting, List<Long> value)
    {
        _setLongList(setting, null, value);
    }

    public static void setLongListV(Setting setting, Object variable, List<Long> value)
    {
        _setLongList(setting, variable, value);
    }

    public static void setLongSet(Setting setting, Set<Long> value)
    {
        _setLongSet(setting, null, value);
    }

    public static void setLongSetV(Setting setting, Object variable, Set<Long> value)
    {
        _setLongSet(setting, variable, value);
    }

    public static void setLongV(Setting setting, Object variable, long value)
    {
        _setLong(setting, variable, value);
    }

    public static void setString(Setting setting, String value)
    {
        _setString(setting, null, value);
    }

    public static void setStringList(Setting setting, List<String> value)
    {
        _setStringList(setting, null, value);
    }

    /**
     * Stored as a JSON array string through _setSet rather than with putStringSet, so it must be
     * read back with getStringSet here.
     */
    public static void setStringSet(Setting setting, Set<String> value)
    {
        _setStringSet(setting, null, value);
    }

    public static void setStringV(Setting setting, Object variable, String value)
    {
        _setString(setting, variable, value);
    }
}
