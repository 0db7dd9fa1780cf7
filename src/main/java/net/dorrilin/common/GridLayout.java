/*
 * Custom ViewGroup that places visible children in a fixed grid, filling it row by row. Every cell
 * has the same size, with equal gaps between cells and at the edges. onMeasure sizes the cells and
 * gaps and stores them in fields that onLayout reads, so a measure pass must run before layout.
 * Both counts default to 3 when the XML attributes are absent.
 */
package net.dorrilin.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.security.InvalidParameterException;

/**
 * Lays out its children in a fixed grid.
 * Rows and columns set via xml attributes
 * app:columnCount="2"
 * app:rowCount="2"
 **/
public class GridLayout extends ViewGroup {

  private int mChildMaxHeight, mChildMaxWidth;
  private int mChildVSpacing, mChildHSpacing;

  int rows, columns;

  public GridLayout(Context context) {
    this(context, null);
  }

  public GridLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public GridLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    final TypedArray a = getResources().obtainAttributes(attrs,
            R.styleable.GridLayout);

    columns = a.getInt(R.styleable.GridLayout_columnCount, 3);
    rows = a.getInt(R.styleable.GridLayout_rowCount, 3);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

    int width = MeasureSpec.getSize(widthMeasureSpec);
    int height = MeasureSpec.getSize(heightMeasureSpec);

    // The grid always claims the full size offered by the parent, whatever its children need.
    setMeasuredDimension(width, height);

    int childCount = getChildCount(), maxWidth = 0, maxHeight = 0;

    // The first pass measures each child with at most the whole grid size, only to find the
    // largest natural width and height.
    int wMeasure = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
    int hMeasure = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);

    for (int i = 0; i < childCount; i++) {
      View child = getChildAt(i);

      if (child.getVisibility() != GONE) {
        measureChild(child, wMeasure, hMeasure);
        maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
        maxWidth = Math.max(maxWidth, child.getMeasuredWidth());
      }
    }

    // Cell height is the tallest child, capped at height/rows. Width works differently: if the
    // widest child fits within width/columns, the cell is ceil(width/(columns+1)), not the child's
    // width. Example: width 400 and 3 columns give 100 for an 80-wide child, and 133 for a
    // 150-wide child.
    mChildMaxHeight = maxHeight > height / rows ? height / rows : maxHeight;
    mChildMaxWidth = maxWidth > width / columns ? width / columns : (int) Math.ceil((double) (width) / (columns + 1));

    // Leftover space is split into rows+1 and columns+1 equal gaps, and the integer division drops
    // any remainder. Example: width 400, cells of 100 and 3 columns give (400-300)/4 = 25.
    mChildVSpacing = (height - (mChildMaxHeight * rows)) / (rows + 1);
    mChildHSpacing = (width - (mChildMaxWidth * columns)) / (columns + 1);

    // The second pass forces every non-GONE child to exactly the cell size.
    measureChildren(
            MeasureSpec.makeMeasureSpec(mChildMaxWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(mChildMaxHeight, MeasureSpec.EXACTLY));
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {

    final int childCount = getChildCount();
    int lastChild = 0;

    for (int i = 0; i < childCount; i++) {

      final View child = getChildAt(i);

      if (child.getVisibility() != GONE) {
        // lastChild counts only placed children, so GONE views leave no hole. Example: with
        // spacing 25 and cells 100 wide, column 2 starts at 3*25 + 2*100 = 275.
        int row = lastChild / columns;
        int col = lastChild % columns;
        int x = (col + 1) * mChildHSpacing + (col * mChildMaxWidth);
        int y = (row + 1) * mChildVSpacing + (row * mChildMaxHeight);

        child.layout(x,
                y,
                x + child.getMeasuredWidth(),
                y + child.getMeasuredHeight());

        ++lastChild;
      }
    }
  }

  /**
   * Values below 1 are rejected because onMeasure divides by the count. The new count takes effect
   * at the next measure pass.
   */
  public void setColumns(int columns) {

    if (columns < 1)
      throw new InvalidParameterException("Columns must be greater than 0.");
    this.columns = columns;
  }

  public void setRows(int rows) {

    if (rows < 1)
      throw new InvalidParameterException("Rows must be greater than 0.");
    this.rows = rows;
  }
}
