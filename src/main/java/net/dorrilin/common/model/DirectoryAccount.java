/*
 * Holds one directory entry as an ORMLite row, filled from a server JSON object by updateFromJson
 * and read back through plain getters. The JSON constructor only runs updateFromJson. The
 * no-argument constructor leaves every field null; ORMLite uses it when it loads rows.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONObject;

/**
 * A person's directory card (staff contact details, bio, classes and events), cached apart from
 * the signed-in user's accounts.
 */
@DatabaseTable(tableName = "DirectoryAccount")
public class DirectoryAccount {

  /**
   * Primary key, stored in the "_id" column and taken from the JSON "id"; optInt gives 0 when that
   * key is missing or is not a number.
   */
  @DatabaseField(id = true, columnName = "_id")
  private Integer id;

  @DatabaseField
  private String name;

  @DatabaseField
  private String title;

  @DatabaseField
  private String orgName;

  @DatabaseField
  private String email;

  @DatabaseField
  private String phone;

  @DatabaseField
  private String image;

  @DatabaseField
  private String bio;

  /**
   * sections, calendars and calendarEvents are kept as text; optString turns a nested JSON array
   * or object into its JSON string, which a reader must parse again.
   */
  @DatabaseField
  private String sections;

  @DatabaseField
  private String calendars;

  @DatabaseField
  private String calendarEvents;

  public DirectoryAccount() {
  }

  public DirectoryAccount(JSONObject json) {
    updateFromJson(json);
  }

  /**
   * Reads the same keys as {@link Account#updateFromJson(JSONObject)}.
   */
  public void updateFromJson(JSONObject json) {
    // Every field is overwritten on each call, so nothing from an earlier update survives; a
    // missing key gives 0 or an empty string rather than an exception.
    id = json.optInt("id");
    name = json.optString("name");
    title = json.optString("title");
    orgName = json.optString("orgName");
    // The email, phone and image fields are read from keys whose names differ from the field
    // names.
    email = json.optString("directoryEmail");
    phone = json.optString("directoryPhone");
    image = json.optString("profilePicURL");
    bio = json.optString("bio");
    sections = json.optString("sections");
    calendars = json.optString("calendars");
    calendarEvents = json.optString("calendarEvents");
  }

  public Integer getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getTitle() {
    return title;
  }

  public String getOrgName() {
    return orgName;
  }

  public String getEmail() {
    return email;
  }

  public String getPhone() {
    return phone;
  }

  public String getImage() {
    return image;
  }

  public String getBio() {
    return bio;
  }

  public String getSections() {
    return sections;
  }

  public String getCalendars() {
    return calendars;
  }

  public String getCalendarEvents() {
    return calendarEvents;
  }
}
