package net.dorrilin.common;

import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keys of the values SettingsManager keeps in the "common" preferences file. Each key names the
 * class of its value and, for List and Set values, the class of their elements; SettingsManager
 * checks them on every read and write, so a key is always used with the same accessor.
 */
public enum Setting {

  AdminAppAutoLogout(Boolean.class),
  AdvertisementFrequencies(JSONObject.class),
  AdvertisementTicksLeftOnPage(Integer.class),
  AdvertisementTicksUntilNextAd(Integer.class),
  BatchBlackoutDuration(Integer.class),
  BatchBlackoutStartTime(String.class),
  BatchDefaultLanguage(String.class),
  BatchIgnoreBlackoutEnabled(Boolean.class),
  BatchLanguages(JSONArray.class),
  BatchPermissions(JSONObject.class),
  BatchPriorities(JSONArray.class),
  CalendarColorIndex(Integer.class),
  CalendarEventLabelsAccounts(String.class),
  CalendarEventLabelsDocuments(String.class),
  CommunityAppRequireLogin(Boolean.class),
  DirectoryRecentStaff(List.class, Integer.class),
  FacebookLogin(Boolean.class),
  GcmToken(String.class),
  GoogleLogin(Boolean.class),
  HasEula(Boolean.class),
  Locale(String.class),
  LoginEnabled(Boolean.class),
  LoginHelpText(String.class),
  Market(String.class),
  MyEvents(Set.class, String.class),
  MyEventsEnabled(Boolean.class),
  MyOrgs(Set.class, Integer.class),
  OrgLabel(String.class),
  OrgLabelPlural(String.class),
  OrgsWithChangeStatusPermission(List.class, Integer.class),
  OrgsWithManageSocialMediaPermission(List.class, Integer.class),
  OrgsWithSendPermission(List.class, Integer.class),
  PublicInfoEnabled(Boolean.class),
  RoleTypes(List.class, String.class),
  SamlEnabledAdmin(Boolean.class),
  SamlEnabledCommunity(Boolean.class),
  SamlSsoLabel(String.class),
  SendMessageAlert(Boolean.class),
  ShowForgotPassword(Boolean.class),
  Timezone(String.class),
  ValidAddressLocations(JSONArray.class),
  ValidEmailAddressLocations(JSONArray.class),
  ValidPhoneNumberLocations(JSONArray.class),

  // Sign-in and district state kept by PLUtil

  /** Auth token sent as the AUTH_TOKEN header; present while signed in. */
  AuthToken(String.class),
  /** Value of the login field used to sign in ("" after single sign-on). */
  LoginID(String.class),
  /** Which field identifies the user on the sign-in screen: a PLUtil.LoginFields name. */
  LoginField(String.class),
  /** Id of the organization the user signs in to (sent as orgId with passcode requests). */
  LoginOrgID(Integer.class),
  /** Id of the signed-in account. */
  MyAccountID(Integer.class),
  /** Display name of the chosen district. */
  OrgName(String.class),
  /** Token of a passcode (one-time password) sign-in, sent as its Authorization header. */
  PasscodeAuthToken(String.class),
  /** Names of the permissions granted to the signed-in user. */
  Permissions(Set.class, String.class),
  /** Person id of a passcode (one-time password) sign-in. */
  PersonID(String.class),
  /** Base URL of the messaging (reach) domain, ending in "/". */
  ReachDomainUrl(String.class),
  /** Ids of the calendars shown by default; the suffix is Cal.getSettingSuffix() (none for "DEFAULT"). */
  SelectedCalendars(Set.class, Integer.class),
  /** When a resource was last loaded; the suffix names the resource, id and variant. */
  UpdatedTime(DateTime.class),
  /** Every suffix stored under UpdatedTime, so all of them can be cleared at once. */
  UpdatedTimeKeys(Set.class, String.class),
  /** Host name of the chosen district's server, e.g. "demo.orgportal.example". */
  VirtualHost(String.class);

  /** Class of the stored value. */
  public final Class<?> klass;

  /** Class of the elements for List and Set values; null for the others. */
  public final Class<?> secondaryKlass;

  /**
   * Single-value settings have no element class, so _verifySecondaryClass always throws for them.
   */
  Setting(Class<?> klass) {
    this(klass, null);
  }

  Setting(Class<?> klass, Class<?> secondaryKlass) {
    this.klass = klass;
    this.secondaryKlass = secondaryKlass;
  }

  /**
   * Preference key of this setting. A non-null suffix gives the setting one value per suffix: the
   * key is the name, "_", then the suffix ("MyOrgs", "UpdatedTime_ACCOUNT:12"); an empty suffix
   * counts as none.
   */
  String _getKey(Object suffix) {
    if (suffix == null) {
      return name();
    }
    // Any object can be a suffix through its toString(). For example, MyOrgs with the Integer
    // suffix 5 gives the key "MyOrgs_5".
    String text = suffix.toString();
    // A suffix whose text is "" reads and writes the same value as no suffix at all.
    return text.isEmpty() ? name() : name() + "_" + text;
  }

  /**
   * Throws IllegalArgumentException unless the setting holds values of the expected class.
   */
  void _verifyClass(Class<?> expected) {
    // Class equality is exact. A subclass or an interface does not match, so ArrayList.class fails
    // for a List setting and Long.class fails for an Integer one.
    if (!klass.equals(expected)) {
      // The enum has a constant named Locale, so java.util.Locale must be written out in full
      // here. US formatting keeps the message the same whatever the device locale is.
      throw new IllegalArgumentException(String.format(java.util.Locale.US,
          "Setting %s holds %s, not %s", name(), klass.getSimpleName(), expected.getSimpleName()));
    }
  }

  /**
   * Throws IllegalArgumentException unless the setting's List or Set holds elements of the
   * expected class.
   */
  void _verifySecondaryClass(Class<?> expected) {
    // A null element class marks a single-value setting, so asking for its elements always throws.
    if (secondaryKlass == null || !secondaryKlass.equals(expected)) {
      throw new IllegalArgumentException(String.format(java.util.Locale.US,
          "Setting %s holds elements of %s, not %s", name(),
          secondaryKlass == null ? "no class" : secondaryKlass.getSimpleName(), expected.getSimpleName()));
    }
  }
}
