package net.dorrilin.common;

import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rows of standards grades shown in a nested list: one row per top-level standard, whose child
 * standards show while the row is expanded (see {@link StandardsGradesRow#toggleExpanded()}).
 */
public class StandardsGradesAdapter extends PLRecyclerViewAdapter<StandardsGradesRow, StandardsGradesViewHolder> {

  /**
   * One row for a standard (with its child standards), e.g. an entry of a class's "standards".
   */
  public void buildRows(JSONObject standard) {
    // setRows always runs, so a null standard clears the list instead of leaving the previous
    // rows.
    List<StandardsGradesRow> newRows = new ArrayList<>();
    if (standard != null) {
      newRows.add(new StandardsGradesRow(standard));
    }
    setRows(newRows);
  }

  /**
   * One row per standard of the array, e.g. an assignment's "standards".
   */
  public void buildRows(JSONArray standards) {
    List<StandardsGradesRow> newRows = new ArrayList<>();
    if (standards != null) {
      for (int i = 0; i < standards.length(); i++) {
        // optJSONObject gives null for entries that are not objects. Those are skipped, so there
        // can be fewer rows than array entries.
        JSONObject standard = standards.optJSONObject(i);
        if (standard != null) {
          newRows.add(new StandardsGradesRow(standard));
        }
      }
    }
    setRows(newRows);
  }

  @Override
  public StandardsGradesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new StandardsGradesViewHolder(parent);
  }

  @Override
  public void onBindViewHolder(StandardsGradesViewHolder holder, int position) {
    holder.bind(getRow(position));
  }

  /**
   * Only standards with children can be tapped (to expand or collapse).
   */
  @Override
  public boolean isRowEnabled(int position) {
    // A missing row counts as disabled.
    StandardsGradesRow row = getRow(position);
    return row != null && row.hasChildren();
  }
}
