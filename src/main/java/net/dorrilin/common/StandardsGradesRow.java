package net.dorrilin.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One standard of a standards-grades list: its "name", its "rating" abbreviation and "color", and
 * its child "standards", which are shown below it while the row is expanded.
 */
public class StandardsGradesRow {

  public final JSONObject standard;
  public final String name;
  public final String rating;
  public final String ratingColor;
  public final int depth;
  private final List<StandardsGradesRow> children = new ArrayList<>();
  /**
   * Rows start collapsed.
   */
  private boolean expanded;

  public StandardsGradesRow(JSONObject standard) {
    this(standard, 0);
  }

  /**
   * The whole tree is built here, recursively. Depth starts at 0 for a top-level row and grows by
   * 1 per nesting level; the view holder indents by it.
   */
  StandardsGradesRow(JSONObject standard, int depth) {
    this.standard = standard;
    this.depth = depth;
    // optString gives "" for a missing key, so name, rating and ratingColor are never null.
    name = standard.optString("name");
    rating = standard.optString("rating");
    ratingColor = standard.optString("color");

    JSONArray childArray = standard.optJSONArray("standards");
    if (childArray != null) {
      for (int i = 0; i < childArray.length(); i++) {
        JSONObject child = childArray.optJSONObject(i);
        if (child != null) {
          children.add(new StandardsGradesRow(child, depth + 1));
        }
      }
    }
  }

  public List<StandardsGradesRow> getChildren() {
    // The view is read-only, so the tree cannot change after construction.
    return Collections.unmodifiableList(children);
  }

  public boolean hasChildren() {
    return !children.isEmpty();
  }

  public boolean isExpanded() {
    return expanded;
  }

  /**
   * Flips the expanded state; the caller rebinds the row (notifyItemChanged) to show it.
   */
  public void toggleExpanded() {
    expanded = !expanded;
  }
}
