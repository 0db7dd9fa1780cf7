/*
 * Item decoration that puts fixed gaps between RecyclerView items laid out by a GridLayoutManager
 * or LinearLayoutManager, with no gap on the outer edges. For each item, getItemOffsets finds the
 * column and row from the adapter position and span count. It splits the spacing across columns
 * between the neighbouring items and gives inner rows half the row spacing on each side. A holder
 * that is a PLRecyclerViewHolder and returns false from shouldDecorate gets no spacing.
 */
package net.dorrilin.common.widget;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int mVerticalSpacing;
    private final int mHorizontalSpacing;

    public SpacingItemDecoration(int verticalSpacing, int horizontalSpacing) {
        // Zero is allowed; a negative value throws.
        if (verticalSpacing < 0 || horizontalSpacing < 0) {
            throw new IllegalArgumentException("Spacings must be greater than or equal to 0");
        }
        mVerticalSpacing = verticalSpacing;
        mHorizontalSpacing = horizontalSpacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        if (!shouldDecorate(view, parent)) {
            // The base ItemDecoration sets all four offsets to zero.
            super.getItemOffsets(outRect, view, parent, state);
            return;
        }

        int spacing = 0;
        boolean isVertical = false;
        boolean isFirstColumn = false;
        boolean isSecondColumn = false;
        boolean isLastColumn = false;
        boolean isSecondLastColumn = false;
        boolean isFirstRow = false;
        boolean isLastRow = false;

        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        int itemCount = parent.getAdapter().getItemCount();
        int childAdapterPosition = parent.getChildAdapterPosition(view);
        // With any other layout manager every flag stays false, so each side gets half spacing.
        if (GridLayoutManager.class.isInstance(layoutManager)) {

            // Get GridLayoutManager from RecyclerView
            GridLayoutManager manager = (GridLayoutManager) layoutManager;

            // Check if the manager is a vertical one
            isVertical = manager.getOrientation() == GridLayoutManager.VERTICAL;

            // Get the column count
            int columnCount = manager.getSpanCount();
            // Columns and rows are computed as if each item takes one span. Example: with span 3
            // and 9 items, position 7 is in column 1, is not in the first row since 7 >= 3, and is
            // in the last row since 7 + 3 >= 9.
            int columnPosition = childAdapterPosition % columnCount;

            // Check which column and row the view is in
            isFirstColumn = columnPosition == 0;
            isSecondColumn = columnPosition == 1;
            isLastColumn = columnPosition == columnCount - 1;
            isSecondLastColumn = columnPosition == columnCount - 2;
            isFirstRow = childAdapterPosition < columnCount;
            isLastRow = childAdapterPosition + columnCount >= itemCount;

        } else if (LinearLayoutManager.class.isInstance(layoutManager)) {

            // Check if the manager is a vertical one
            LinearLayoutManager manager = (LinearLayoutManager) layoutManager;
            isVertical = manager.getOrientation() == LinearLayoutManager.VERTICAL;

            // A list has a single column; set first and last rows of list
            isFirstColumn = true;
            isLastColumn = true;
            isFirstRow = childAdapterPosition == 0;
            isLastRow = childAdapterPosition == itemCount - 1;
        }

        // Spacing between columns depends on orientation
        spacing = isVertical ? mHorizontalSpacing : mVerticalSpacing;

        // Split the column spacing between neighbouring items; outer edges get none
        int startOffset;
        // The two sides of each gap add up to the full spacing. Example: with 3 columns and
        // spacing 12, column 0 gets 0 and 9, column 1 gets 3 and 3, and column 2 gets 9 and 0.
        // That makes gaps of 9 + 3 and 3 + 9. With 2 columns, both inner sides get 6.
        if (isFirstColumn) {
            startOffset = 0;
        } else {
            startOffset = (int) (isLastColumn && !isSecondColumn ? spacing * 0.75
                    : isSecondColumn && !isLastColumn ? spacing * 0.25 : spacing * 0.5);
        }
        int endOffset;
        if (isLastColumn) {
            endOffset = 0;
        } else {
            endOffset = (int) (isFirstColumn && !isSecondLastColumn ? spacing * 0.75
                    : isSecondLastColumn && !isFirstColumn ? spacing * 0.25 : spacing * 0.5);
        }

        // Set the padding
        if (isVertical) {
            outRect.left = startOffset;
            // The row spacing is split in half by integer division, so an odd value such as 9
            // gives an inner gap of 4 + 4 = 8.
            outRect.top = isFirstRow ? 0 : (mVerticalSpacing / 2);
            outRect.right = endOffset;
            outRect.bottom = isLastRow  ? 0 : (mVerticalSpacing / 2);
        } else {
            outRect.left = isFirstRow ? 0 : (mHorizontalSpacing / 2);
            outRect.top = startOffset;
            outRect.right = isLastRow ? 0 : (mHorizontalSpacing / 2);
            outRect.bottom = endOffset;
        }
    }

    private boolean shouldDecorate(View view, RecyclerView parent) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        return !PLRecyclerViewHolder.class.isInstance(holder) || ((PLRecyclerViewHolder)holder).shouldDecorate();
    }
}
