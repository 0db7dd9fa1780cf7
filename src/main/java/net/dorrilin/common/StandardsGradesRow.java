package net.dorrilin.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One standard of a standards-grades list: its name, its rating abbreviation and colour, and its
 * child standards, which are shown below it while the row is expanded.
 *
 * The server's field names are read leniently: the name from "name" (else "label", else
 * "description"), the rating from "rating" (else "abbreviation", else "score") or from a nested
 * "rating" object's "abbreviation", the colour from "ratingColor" (else "color", else the nested
 * rating's "color"), and the children from "standards" (else "children", else "subStandards").
 */
public class StandardsGradesRow {

  public final JSONObject standard;
  public final String name;
  public final String rating;
  public final String ratingColor;
  public final int depth;
  private final List<StandardsGradesRow> children = new ArrayList<>();
  private boolean expanded;

  public StandardsGradesRow(JSONObject standard) {
    this(standard, 0);
  }

  StandardsGradesRow(JSONObject standard, int depth) {
    this.standard = standard;
    this.depth = depth;

    JSONObject ratingObj = standard.optJSONObject("rating");

    name = firstString(standard, "name", "label", "description");
    if (ratingObj != null) {
      rating = firstString(ratingObj, "abbreviation", "name");
      String color = firstString(standard, "ratingColor", "color");
      ratingColor = color != null ? color : firstString(ratingObj, "color");
    } else {
      rating = firstString(standard, "rating", "abbreviation", "score");
      ratingColor = firstString(standard, "ratingColor", "color");
    }

    JSONArray childArray = standard.optJSONArray("standards");
    if (childArray == null) {
      childArray = standard.optJSONArray("children");
    }
    if (childArray == null) {
      childArray = standard.optJSONArray("subStandards");
    }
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

  /**
   * The first of the keys holding a non-blank string, or null.
   */
  private static String firstString(JSONObject obj, String... keys) {
    for (String key : keys) {
      if (obj.isNull(key)) {
        continue;
      }
      Object value = obj.opt(key);
      if (value instanceof String || value instanceof Number) {
        String s = String.valueOf(value);
        if (PLUtil.validateString(s)) {
          return s;
        }
      }
    }
    return null;
  }
}
