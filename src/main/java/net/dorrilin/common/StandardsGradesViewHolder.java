/*
 * Builds a list row's view in code: a vertical root holding the standard's own line and a vertical
 * layout for its descendants. The constructor creates both once per holder, and each bind refills
 * the top line and rebuilds the descendant lines from scratch, so a recycled holder keeps nothing
 * from its previous row.
 */
package net.dorrilin.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.dorrilin.common.widget.PLRecyclerViewHolder;

/**
 * A standard's line (name and rating badge, from list_row_standards_overall) followed by the lines
 * of its child standards, which are filled in only while the row is expanded.
 */
public class StandardsGradesViewHolder extends PLRecyclerViewHolder {

  private final TextView labelTextView;
  private final TextView abbreviationTextView;
  private final LinearLayout childrenLayout;

  public StandardsGradesViewHolder(ViewGroup parent) {
    // The root has to exist before super() runs, so it is built by a static helper rather than by
    // instance code.
    super(createItemView(parent.getContext()));

    LinearLayout root = (LinearLayout) itemView;
    // Inflating with attachToRoot false applies the root's layout params without adding the line;
    // addView then adds it ahead of childrenLayout.
    View line = LayoutInflater.from(root.getContext()).inflate(R.layout.list_row_standards_overall, root, false);
    root.addView(line);
    labelTextView = (TextView) line.findViewById(R.id.label);
    abbreviationTextView = (TextView) line.findViewById(R.id.abbreviation);

    childrenLayout = new LinearLayout(root.getContext());
    childrenLayout.setOrientation(LinearLayout.VERTICAL);
    root.addView(childrenLayout, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
  }

  private static View createItemView(Context context) {
    LinearLayout root = new LinearLayout(context);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setLayoutParams(new RecyclerView.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    return root;
  }

  public void bind(StandardsGradesRow row) {
    bindLine(labelTextView, abbreviationTextView, row);

    // A standard with children shows an arrow pointing to where its children are going to go.
    int arrow = 0;
    if (row.hasChildren()) {
      arrow = row.isExpanded() ? android.R.drawable.arrow_up_float : android.R.drawable.arrow_down_float;
    }
    // An arrow of 0 removes any arrow left over from the row this holder last showed.
    labelTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, arrow, 0);

    // Clearing first is what stops a recycled holder from piling new lines onto old ones.
    childrenLayout.removeAllViews();
    if (row.isExpanded()) {
      addChildLines(row);
    }
    // GONE keeps an empty children layout from taking space when the row is collapsed or has no
    // children.
    childrenLayout.setVisibility(row.isExpanded() && row.hasChildren() ? View.VISIBLE : View.GONE);
  }

  /**
   * Adds a line for every descendant, each level indented one padding further.
   */
  private void addChildLines(StandardsGradesRow row) {
    LayoutInflater inflater = LayoutInflater.from(childrenLayout.getContext());
    int indent = childrenLayout.getResources().getDimensionPixelSize(R.dimen.padding);

    for (StandardsGradesRow child : row.getChildren()) {
      View line = inflater.inflate(R.layout.list_row_standards_overall, childrenLayout, false);
      // Depth counts from the top-level row at 0, so with a padding of 16px a grandchild (depth 2)
      // gets 32px of extra left padding.
      line.setPadding(line.getPaddingLeft() + indent * child.depth, line.getPaddingTop(),
          line.getPaddingRight(), line.getPaddingBottom());
      bindLine((TextView) line.findViewById(R.id.label), (TextView) line.findViewById(R.id.abbreviation), child);
      childrenLayout.addView(line);

      // Recursing regardless of the child's own expanded flag lists every descendant once the top
      // row is expanded.
      addChildLines(child);
    }
  }

  private static void bindLine(TextView label, TextView abbreviation, StandardsGradesRow row) {
    label.setText(row.name);

    if (PLUtil.validateString(row.rating)) {
      abbreviation.setVisibility(View.VISIBLE);
      abbreviation.setText(row.rating);
      // Reset first so a recycled badge does not keep the previous standard's colour.
      abbreviation.setBackgroundResource(R.drawable.abbreviation_background);
      if (PLUtil.validateString(row.ratingColor)) {
        PLUtil.setTextViewBackgroundDrawableColor(abbreviation, row.ratingColor);
      }
    } else {
      abbreviation.setVisibility(View.GONE);
    }
  }
}
