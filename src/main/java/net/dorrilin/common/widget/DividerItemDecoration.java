/*
 * Draws the theme's list divider drawable between RecyclerView items in a vertical or horizontal
 * list. getItemOffsets reserves the divider's intrinsic size after each decorated item, below it
 * or to its right, and onDraw paints the drawable into that gap for the chosen orientation. Both
 * steps ask shouldDecorate, so PLRecyclerViewHolder holders can opt out per item while all other
 * holders get a divider.
 */
package net.dorrilin.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * The constructor reads this single attribute at index 0.
     */
    private static final int[] ATTRS = new int[]{
            android.R.attr.listDivider
    };

    /**
     * Equal to LinearLayoutManager's constants, so a layout manager's orientation can be passed
     * straight in.
     */
    public static final int HORIZONTAL_LIST = LinearLayoutManager.HORIZONTAL;

    public static final int VERTICAL_LIST = LinearLayoutManager.VERTICAL;

    private Drawable mDivider;

    private int mOrientation;

    /**
     * Orientation goes through setOrientation, so any value but the two list constants throws
     * IllegalArgumentException.
     */
    public DividerItemDecoration(Context context, int orientation) {
        final TypedArray a = context.obtainStyledAttributes(ATTRS);
        mDivider = a.getDrawable(0);
        a.recycle();
        setOrientation(orientation);
    }

    /**
     * Each divider spans the parent's padded height and starts at the child's right edge plus its
     * right margin.
     */
    public void drawHorizontal(Canvas c, RecyclerView parent, RecyclerView.State state) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            if (shouldDecorate(child, parent)) {
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)
                        child.getLayoutParams();
                final int left = child.getRight() + params.rightMargin;
                final int right = left + mDivider.getIntrinsicHeight();
                mDivider.setBounds(left, top, right, bottom);
                mDivider.draw(c);
            }
        }
    }

    /**
     * Each divider spans the parent's padded width and starts below the child's bottom margin,
     * matching the space reserved in getItemOffsets. For example, a child ending at 120 with
     * margin 4 and a 2-pixel divider gets a top of 124 and a bottom of 126.
     */
    public void drawVertical(Canvas c, RecyclerView parent, RecyclerView.State state) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            if (shouldDecorate(child, parent)) {
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)
                        child.getLayoutParams();
                final int top = child.getBottom() + params.bottomMargin;
                final int bottom = top + mDivider.getIntrinsicHeight();
                mDivider.setBounds(left, top, right, bottom);
                mDivider.draw(c);
            }
        }
    }

    /**
     * Used by both the offset and the drawing pass, so a holder's answer should stay the same
     * between them or the reserved space and the drawn line disagree.
     */
    private boolean shouldDecorate(View view, RecyclerView parent) {
        // ask view holder if we should decorate
        RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(view);

        if (viewHolder instanceof PLRecyclerViewHolder) {
            return ((PLRecyclerViewHolder)viewHolder).shouldDecorate();
        } else {
            return true;
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                               RecyclerView.State state) {
        if (shouldDecorate(view, parent)) {
            if (mOrientation == VERTICAL_LIST) {
                outRect.set(0, 0, 0, mDivider.getIntrinsicHeight());
            } else {
                outRect.set(0, 0, mDivider.getIntrinsicWidth(), 0);
            }
        }
        else {
            // Items that are not decorated get no extra space.
            super.getItemOffsets(outRect, view, parent, state);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (mOrientation == VERTICAL_LIST) {
            drawVertical(c, parent, state);
        } else {
            drawHorizontal(c, parent, state);
        }
    }

    /**
     * Takes effect on the next layout and draw pass.
     */
    public void setOrientation(int orientation) {
        if (orientation != HORIZONTAL_LIST && orientation != VERTICAL_LIST) {
            throw new IllegalArgumentException("invalid orientation");
        }
        mOrientation = orientation;
    }

}
