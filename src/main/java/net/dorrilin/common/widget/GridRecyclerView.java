/*
 * A RecyclerView that lays items out in a grid through a GridLayoutManager built once in init,
 * with the column count and orientation taken from XML attributes when the two-argument
 * constructor is used. The column count is either a fixed span count or derived from the screen
 * width and a target item width. Optional spacing is added as an item decoration. Item selection
 * works by having each attached child click back into this view, which maps the clicked child to
 * its view holder, position and id before notifying a single listener.
 */
package net.dorrilin.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import net.dorrilin.common.R;

public class GridRecyclerView extends RecyclerView implements View.OnClickListener {

    /**
     * These defaults are used as they stand by the one- and three-argument constructors, which
     * parse no attributes: two columns, vertical, no spacing and no item width.
     */
    private int horizontalSpacing = 0;
    private int numColumns = 2;
    private OnRecyclerViewItemSelectedListener mOnItemSelectedListener;
    private boolean vertical = true;
    private int verticalSpacing = 0;
    private int itemWidth = 0;

    /**
     * Column count from screen width divided by itemWidth, both in pixels, rounded up. Example:
     * 1080 px with itemWidth 300 px gives ceil(3.6) = 4. A zero itemWidth would divide by zero, so
     * callers only reach this when itemWidth > 0.
     */
    private int calculateColumns() {
        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        // column width that needs to be set
        final int colWidth = itemWidth;

        // calculate columns
        final int colCount = (int) Math.ceil((float) displayMetrics.widthPixels / colWidth);

        return colCount;
    }

    public GridRecyclerView(Context context) {
        super(context);

        init();
    }

    public GridRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // parse attributes
        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.GridRecyclerView,
                0, 0);
        try {
            // Spacings are resolved to whole pixels, and 0 means no spacing when the attribute is
            // absent.
            verticalSpacing = a.getDimensionPixelSize(R.styleable.GridRecyclerView_verticalSpacing, 0);
            horizontalSpacing = a.getDimensionPixelSize(R.styleable.GridRecyclerView_horizontalSpacing, 0);
            // Orientation is read from the framework's android:orientation attribute on the raw
            // attribute set, not from the styleable. When it is absent the grid is vertical, and
            // any value other than LinearLayoutManager.VERTICAL makes it horizontal.
            vertical = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "orientation", LinearLayoutManager.VERTICAL) == LinearLayoutManager.VERTICAL;
            // itemWidth must be stored before the branch below, because calculateColumns reads the
            // field. A positive width takes precedence over spanCount; with a zero or missing
            // width, spanCount is used and defaults to 2.
            itemWidth = a.getDimensionPixelSize(R.styleable.GridRecyclerView_itemWidth, 0);

            // if item width has been set, calculate number of columns to be shown
            if (itemWidth <= 0) {
                // fixed number of columns
                numColumns = a.getInt(R.styleable.GridRecyclerView_spanCount, 2);
            } else {
                // calculate columns given max item width size
                numColumns = calculateColumns();
            }

        } finally {
            // Recycling in finally returns the TypedArray even if a lookup throws. init runs only
            // after this block, so it sees the parsed values.
            a.recycle();
        }

        // initialize
        init();
    }

    /**
     * Attributes and defStyle go only to the superclass and none are parsed here, so the field
     * defaults apply.
     */
    public GridRecyclerView(final Context context, AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    /**
     * Each find method casts the layout manager to GridLayoutManager. It therefore requires that
     * the manager set by init has not been replaced with another type, or a ClassCastException is
     * thrown.
     */
    public int findFirstCompletelyVisibleItemPosition() {
        return ((GridLayoutManager) getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    }

    public int findFirstVisibleItemPosition() {
        return ((GridLayoutManager) getLayoutManager()).findFirstVisibleItemPosition();
    }

    public int findLastCompletelyVisibleItemPosition() {
        return ((GridLayoutManager) getLayoutManager()).findLastCompletelyVisibleItemPosition();
    }

    public int findLastVisibleItemPosition() {
        return ((GridLayoutManager) getLayoutManager()).findLastVisibleItemPosition();
    }

    public int getNumColumns() {
        return numColumns;
    }

    private void init() {
        // Span count and orientation are fixed here, so changing numColumns or vertical afterwards
        // does not affect this manager.
        GridLayoutManager lm = new GridLayoutManager(
                getContext(),
                numColumns,
                vertical ? LinearLayoutManager.VERTICAL : LinearLayoutManager.HORIZONTAL,
                false);
        setLayoutManager(lm);

        // vertical and/or horizontal spacing
        if (verticalSpacing > 0 || horizontalSpacing > 0) {
            final SpacingItemDecoration sid = new SpacingItemDecoration(verticalSpacing, horizontalSpacing);
            addItemDecoration(sid);
        }
    }

    @Override
    public void onChildAttachedToWindow(View child) {
        super.onChildAttachedToWindow(child);

        // Only children that are attached while a listener is set get the click handler. The
        // listener must therefore be set before items appear, or those items will not be
        // clickable.
        if (mOnItemSelectedListener != null) {
            child.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        if (mOnItemSelectedListener != null) {
            // The clicked child is mapped back to its view holder, its position and its item id
            // before the listener is called.
            mOnItemSelectedListener.onItemSelected(this, getChildViewHolder(v), getChildPosition(v), getChildItemId(v));
        }
    }

    public void setOnItemSelectedListener(OnRecyclerViewItemSelectedListener listener) {
        mOnItemSelectedListener = listener;
    }
}
