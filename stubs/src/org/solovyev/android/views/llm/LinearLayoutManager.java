/*
 * Stand-in for org.solovyev.android.views.llm.LinearLayoutManager (serso/android-linear-layout-
 * manager; the served 0.5 is built on the old support-library RecyclerView, not androidx): a
 * small replacement on androidx that measures its children in onMeasure, so that a RecyclerView
 * with wrap_content in the list's direction takes the size of its content.
 */
package org.solovyev.android.views.llm;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class LinearLayoutManager extends androidx.recyclerview.widget.LinearLayoutManager {

    private final Rect decorInsets = new Rect();

    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    /**
     * RecyclerView calls onMeasure below only when auto-measure is off.
     */
    @Override
    public boolean isAutoMeasureEnabled() {
        return false;
    }

    /**
     * Along the list the size is the sum of the children's sizes, across it the largest child
     * (each with margins and item decorations, plus the padding), bounded by the spec.
     */
    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        final int widthMode = View.MeasureSpec.getMode(widthSpec);
        final int heightMode = View.MeasureSpec.getMode(heightSpec);
        if (widthMode == View.MeasureSpec.EXACTLY && heightMode == View.MeasureSpec.EXACTLY) {
            super.onMeasure(recycler, state, widthSpec, heightSpec);
            return;
        }
        final int widthSize = View.MeasureSpec.getSize(widthSpec);
        final int heightSize = View.MeasureSpec.getSize(heightSpec);
        final boolean vertical = getOrientation() == VERTICAL;
        final int hPadding = getPaddingLeft() + getPaddingRight();
        final int vPadding = getPaddingTop() + getPaddingBottom();

        int along = 0;
        int across = 0;
        // Once the sum passes a bounded size along the list, more children cannot change the result.
        final int alongMode = vertical ? heightMode : widthMode;
        final int alongLimit = vertical ? heightSize - vPadding : widthSize - hPadding;
        for (int position = 0; position < state.getItemCount(); position++) {
            if (alongMode != View.MeasureSpec.UNSPECIFIED && along > alongLimit) {
                break;
            }
            View child = recycler.getViewForPosition(position);
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            calculateItemDecorationsForChild(child, decorInsets);
            int hUsed = hPadding + lp.leftMargin + lp.rightMargin + decorInsets.left + decorInsets.right;
            int vUsed = vPadding + lp.topMargin + lp.bottomMargin + decorInsets.top + decorInsets.bottom;
            int childWidthSpec = getChildMeasureSpec(widthSize, widthMode, hUsed, lp.width, canScrollHorizontally());
            int childHeightSpec = getChildMeasureSpec(heightSize, heightMode, vUsed, lp.height, canScrollVertically());
            child.measure(childWidthSpec, childHeightSpec);
            int childWidth = child.getMeasuredWidth() + hUsed - hPadding;
            int childHeight = child.getMeasuredHeight() + vUsed - vPadding;
            if (vertical) {
                along += childHeight;
                across = Math.max(across, childWidth);
            } else {
                along += childWidth;
                across = Math.max(across, childHeight);
            }
            recycler.recycleView(child);
        }

        int width = (vertical ? across : along) + hPadding;
        int height = (vertical ? along : across) + vPadding;
        setMeasuredDimension(chooseSize(widthSpec, width, getMinimumWidth()),
                chooseSize(heightSpec, height, getMinimumHeight()));
    }
}
