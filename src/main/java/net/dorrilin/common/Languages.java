/*
 * Keeps the app's current Locale in static state, along with a fixed two-way map between language
 * display names and codes. setup() fills the map once and then takes the locale from the saved
 * setting, applying it to the app resources, or else from the device configuration.
 * setCurrentLocale() switches by display name, clears the cached home screen, broadcasts the
 * change and saves it. useDefaultLocale() adopts the system locale when its language is in the
 * map. setup() must run before setCurrentLocale() or getCurrentLocaleName(), since both
 * dereference current.
 */
package net.dorrilin.common;

import android.content.res.Configuration;
import android.util.DisplayMetrics;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.dorrilin.common.util.BiMap;

/**
 * Utility class for managing languages.
 *
 **/
public class Languages {

  //<editor-fold desc="Members">

  private static Locale current;
  /**
   * Looked up by display name with get and by code with inverseGet. Some codes carry a region
   * suffix, such as zh-hk.
   */
  private static final BiMap<String, String> available = new BiMap<>();

  //</editor-fold>

  //<editor-fold desc="Setup">

  public static void setup() {
    // Set up the map of languages
    if (available.isEmpty()) {
      // The isEmpty guard means repeated setup() calls don't refill the map.
      available.put("Afrikaans", "af");
      available.put("Albanian", "sq-al");
      available.put("Arabic", "ar");
      available.put("Armenian", "hy");
      available.put("Azerbaijani", "az");
      available.put("Basque", "eu");
      available.put("Belarusian", "be");
      available.put("Bengali", "bn");
      available.put("Bulgarian", "bg");
      available.put("Cantonese (Traditional)", "zh-hk");
      available.put("Catalan", "ca");
      available.put("Croatian", "hr");
      available.put("Czech", "cs");
      available.put("Danish", "da");
      available.put("Dutch", "nl");
      available.put("English (US)", "en-us");
      available.put("English (UK)", "en-uk");
      available.put("Esperanto", "eo");
      available.put("Estonian", "et");
      available.put("Finnish", "fi");
      available.put("French", "fr");
      available.put("Galacian", "gl");
      available.put("Georgian", "ka");
      available.put("German", "de");
      available.put("Greek", "el");
      available.put("Gujarati", "gu");
      available.put("Haitian Creole", "ht");
      available.put("Hebrew", "iw");
      available.put("Hindi", "hi");
      available.put("Hmong", "hmn");
      available.put("Hungarian", "hu");
      available.put("Indonesian", "id");
      available.put("Irish", "ga");
      available.put("Italian", "it");
      available.put("Japanese", "ja");
      available.put("Kannada", "kn");
      available.put("Korean", "ko");
      available.put("Lao", "lo");
      available.put("Latin", "la");
      available.put("Latvian", "lv");
      available.put("Lithuanian", "lt");
      available.put("Macedonian", "mk");
      available.put("Malay", "ms");
      available.put("Mandarin (simplified)", "zh-cn");
      available.put("Mandarin (traditional)", "zh-tw");
      available.put("Norwegian", "nb");
      available.put("Persian", "fa");
      available.put("Polish", "pl");
      available.put("Portuguese", "pt");
      available.put("Romanian", "ro");
      available.put("Russian", "ru");
      available.put("Serbian", "sr");
      available.put("Slovak", "sk");
      available.put("Slovenian", "sl");
      available.put("Spanish", "es");
      available.put("Swedish", "sv");
      available.put("Tagalog", "tl");
      available.put("Tamil", "ta");
      available.put("Telugu", "te");
      available.put("Thai", "th");
      available.put("Turkish", "tr");
      available.put("Ukrainian", "uk");
      available.put("Urdu", "ur");
      available.put("Vietnamese", "vi");
      available.put("Welsh", "cy");
      available.put("Yiddish", "yi");
    }

    // Try to set the current language based on saved preference
    String defaultLanguage = SettingsManager.getString(Setting.Locale, null);
    // A saved code wins and is pushed into the resource configuration. Otherwise current is taken
    // from the device only when still unset, so a locale chosen earlier in the process is kept.
    if (defaultLanguage != null) {
      // The one-argument Locale constructor does not split on the hyphen, so a saved zh-hk keeps
      // the whole string as its language, matching the map value.
      current = new Locale(defaultLanguage);
      updateConfiguration();
    } else if (current == null) {
      current = PLApplication.getContext().getResources().getConfiguration().locale; // device default
    }
  }

  //</editor-fold>

  //<editor-fold desc="Util">

  private static void updateConfiguration() {
    Configuration config = PLApplication.getContext().getResources().getConfiguration();
    // Only a different locale triggers an update, using a new Configuration that carries just the
    // locale plus the current display metrics.
    if (!current.equals(config.locale)) {
      // Update the configuration
      config = new Configuration();
      config.locale = current;
      DisplayMetrics metrics = PLApplication.getContext().getResources().getDisplayMetrics();
      PLApplication.getContext().getResources().updateConfiguration(config, metrics);
    }
  }

  public static void setCurrentLocale(String languageName) {
    // Compared against the stored code, so picking the current language again does nothing.
    // languageName must be a key of the map.
    if (!current.getLanguage().equals(available.get(languageName))) {
      // reset the home screen
      PLApplication.getContext().deleteFile("home_screen.json");
      PLUtil.clearUpdatedTime(PLUtil.Resource.HOME_SCREEN);

      // update locale
      current = new Locale(available.get(languageName));
      PLUtil.sendBroadcast("PL_LOCALE_CHANGE");
      SettingsManager.setString(Setting.Locale, available.get(languageName));
    }
  }

  public static void useDefaultLocale() {
    if (available.isEmpty()) {
      setup();
    }

    Locale defaultLocale = Locale.getDefault();
    // Only the bare language is checked. A device set to en_US gives en, which the map lacks (it
    // holds en-us and en-uk), so nothing changes.
    if (!available.containsValue(defaultLocale.getLanguage())) {
      return;
    }

    if (!current.equals(defaultLocale)) {
      current = defaultLocale;
      // Only the language part is saved, so the next setup() rebuilds current without the country.
      SettingsManager.setString(Setting.Locale, defaultLocale.getLanguage());
    }
  }
  
  public static Locale getCurrent() {
    return current;
  }

  public static List<String> getLanguageNames() {
    List<String> names = PLUtil.newArrayList(available.keySet());
    // English (US) sorts first, Spanish second and the rest alphabetically. Example: French,
    // Spanish, Arabic, English (US) becomes English (US), Spanish, Arabic, French.
    Collections.sort(names, new Comparator<String>() {
      @Override
      public int compare(String lhs, String rhs) {
        if ("English (US)".equals(lhs)) return -1;
        if ("English (US)".equals(rhs)) return 1;
        if ("Spanish".equals(lhs))      return -1;
        if ("Spanish".equals(rhs))      return 1;
        return lhs.compareTo(rhs);
      }
    });
    return names;
  }

  public static String getCurrentLocaleName() {
    // Looks the name up by language code. A device locale such as es_MX gives es, which maps to
    // Spanish.
    return available.inverseGet(current.getLanguage());
  }

  //</editor-fold>

}
