package net.dorrilin.common;

/**
 * The status shared by all organizations, shown as one row of the organizations list.
 */
public class AllStatusRow {

  public final String status;

  public final String statusDescription;

  public final String statusStartTime;

  /**
   * All fields are final and set once, here.
   */
  public AllStatusRow(String status, String statusDescription, String statusStartTime) {
    this.status = status;
    this.statusDescription = statusDescription;
    this.statusStartTime = statusStartTime;
  }
}
