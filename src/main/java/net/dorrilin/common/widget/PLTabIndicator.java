/*
 * Horizontal scrolling tab strip bound to a ViewPager. setViewPager registers the strip as the
 * pager's page-change listener, and notifyDataSetChanged builds one PLTabView per adapter page,
 * with a PLDivider between neighbours, inside mTabLayout. Both a tab click and a page selection go
 * through setCurrentItem, which moves the pager, marks exactly the matching tab selected and posts
 * a Runnable that smooth-scrolls that tab toward the centre. Style flags read in the constructor
 * live in mTabItemStyle and are applied by each PLTabView as it is built. Page events are passed
 * on to an optional outside listener.
 */
package net.dorrilin.common.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.innovattic.font.FontTextView;

import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.PLUtil;
import net.dorrilin.common.R;

public class PLTabIndicator extends HorizontalScrollView implements ViewPager.OnPageChangeListener {

    /**
     * One-pixel-wide grey separator. Its height follows the outer mMeasureDividers flag: zero
     * during the first measure pass of the strip, and the full given height during the second.
     */
    public class PLDivider extends View {

        public PLDivider(Context context) {
            this(context, null);
        }

        public PLDivider(Context context, AttributeSet attrs) {
            super(context, attrs);
            setBackgroundColor(context.getResources().getColor(R.color.LightGrey));
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

            int heightMeasureSpecLocal = mMeasureDividers
                    ? MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY);

            super.onMeasure(MeasureSpec.makeMeasureSpec(1, MeasureSpec.EXACTLY), heightMeasureSpecLocal);
        }
    }

    /**
     * Centred text tab. Because this is an inner class, it reads mTabItemStyle from the enclosing
     * strip, so it must only be created after the constructor has set that style.
     */
    public class PLTabView extends FontTextView {

        /**
         * mTabIndex is the page index that the click listener sends to the pager. mPosition is the
         * child index in mTabLayout, which counts dividers, so the third tab has mPosition 4 (tab,
         * divider, tab, divider, tab).
         */
        private int mTabIndex;
        private int mPosition;

        public PLTabView(Context context) {
            this(context, null);
        }

        public PLTabView(Context context, AttributeSet attrs) {
            super(context, attrs);
            setGravity(Gravity.CENTER);
            // 2dp padding on the left, right and bottom, and twice that (4dp) on top.
            final int padding = PLUtil.dipsToPixels(context, 2.0f);
            setPadding(padding, padding * 2, padding, padding);
            if (mTabItemStyle.changeBackground) {
                setBackground(PLUtil.getContextDrawableFromAttr(context, android.R.attr.actionBarItemBackground));
            } else {
                setBackgroundColor(getColor(android.R.color.transparent));
            }

            if (mTabItemStyle.changeTextColor) {
                setTextColor(mTabItemStyle.textColor);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            // Since we are fixing the width to fill the container, limit the width to mMaxTabWidth
            if (mMaxTabWidth > 0 && getMeasuredWidth() > mMaxTabWidth) {
                // Example: with mMaxTabWidth 400, a tab first measured at 450 is measured again at
                // exactly 400.
                super.onMeasure(MeasureSpec.makeMeasureSpec(mMaxTabWidth, MeasureSpec.EXACTLY),
                        heightMeasureSpec);
            }
        }

        @Override
        public void setSelected(boolean selected) {
            super.setSelected(selected);
            // Only the typeface style changes; when boldWhenSelected is false, selection leaves
            // the text weight alone.
            if (mTabItemStyle.boldWhenSelected) {
                setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
            }
        }
    }

    /**
     * Optional interface for the pager's adapter; an icon id of 0 means the tab gets no icon.
     */
    public interface PLIconPagerAdapter {
        int getIconResId(int index);
    }

    /**
     * Used in place of a null page title.
     */
    private static final CharSequence EMPTY_TITLE = "";

    public interface OnTabReselectedListener {
        void onTabReselected(int position);
    }

    /**
     * The current pager item is read before moving, so a click on the tab that is already selected
     * is reported as a reselection. The pager switches without animation.
     */
    private final OnClickListener mTabClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            PLTabView tabView = (PLTabView)view;
            final int oldSelected = mViewPager.getCurrentItem();
            final int newSelected = tabView.mTabIndex;
            mViewPager.setCurrentItem(newSelected, false);
            if (oldSelected == newSelected && mTabReselectedListener != null) {
                mTabReselectedListener.onTabReselected(newSelected);
            }
        }
    };

    /**
     * Holds the tabs and dividers in alternating order.
     */
    private final LinearLayout mTabLayout;

    /**
     * A value of -1 means no cap. It is recomputed on every onMeasure.
     */
    private int mMaxTabWidth;
    private int mSelectedTabIndex = 0;
    private OnTabReselectedListener mTabReselectedListener;

    /**
     * Switched by onMeasure between its two measure passes and read by every PLDivider.
     */
    private boolean mMeasureDividers;

    /**
     * Pending scroll Runnable. It is null once it has run, posted again on attach, and removed on
     * detach so it cannot run while the view is off-window.
     */
    private Runnable mTabSelector;

    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    /**
     * Holds tabs only, never dividers, so a list index equals a page index.
     */
    private List<PLTabView> mTabs = new ArrayList<>();
    private TabItemStyle mTabItemStyle;

    public PLTabIndicator(Context context) {
        this(context, null);
    }

    public PLTabIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Disable the Scroll Bar
        setHorizontalScrollBarEnabled(false);

        // Retrieve styles attributes
        final TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PLTabIndicator, 0, 0);

        try {
            mTabItemStyle = new TabItemStyle();
            mTabItemStyle.boldWhenSelected = array.getBoolean(R.styleable.PLTabIndicator_boldWhenSelected, false);
            mTabItemStyle.changeTextColor = array.getBoolean(R.styleable.PLTabIndicator_changeTextColor, false);
            mTabItemStyle.changeBackground = array.getBoolean(R.styleable.PLTabIndicator_changeBackground, true);

            int unselectedTextColor = array.getColor(R.styleable.PLTabIndicator_unselectedTextColor,
                    getColor(R.color.LightDarkerGrey));

            int selectedTextColor = array.getColor(R.styleable.PLTabIndicator_selectedTextColor,
                    getColor(R.color.district_primary_color));

            int pressedTextColor = array.getColor(R.styleable.PLTabIndicator_pressedTextColor,
                    getColor(R.color.Black));

            // ColorStateList takes the first matching entry, so selected wins over pressed, and
            // the empty state set is the fallback colour.
            mTabItemStyle.textColor = new ColorStateList(new int[][]{
                    new int[]{android.R.attr.state_selected},
                    new int[]{android.R.attr.state_pressed},
                    new int[]{}
            }, new int[]{
                    selectedTextColor,
                    pressedTextColor,
                    unselectedTextColor
            });

        } finally {
            // Recycled in finally, so the array is released even if reading an attribute throws.
            array.recycle();
        }

        // Create Linear Layout
        mTabLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.pl_tab_indicator, null);
        // The layout was inflated with no parent, so its own root layout params are dropped. The
        // strip sets wrap-content width and full height here.
        addView(mTabLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Requires a bound ViewPager, because the adapter is read from it. This rebuilds every tab and
     * divider from scratch and then reselects mSelectedTabIndex.
     */
    public void notifyDataSetChanged() {
        mTabs.clear();
        mTabLayout.removeAllViews();

        final PagerAdapter adapter = mViewPager.getAdapter();
        final PLIconPagerAdapter iconAdapter =
                adapter instanceof PLIconPagerAdapter ? (PLIconPagerAdapter) adapter : null;
        final int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            CharSequence title = adapter.getPageTitle(i);
            if (title == null) {
                title = EMPTY_TITLE;
            }
            int iconResId = 0;
            if (iconAdapter != null) {
                iconResId = iconAdapter.getIconResId(i);
            }
            addTab(i, title, iconResId, i < count - 1);
        }

        // An index past the last tab falls back to the last one.
        if (mSelectedTabIndex >= count) {
            // Example: index 4 with 3 pages becomes 2.
            mSelectedTabIndex = count - 1;
        }
        setCurrentItem(mSelectedTabIndex);
        requestLayout();
    }

    private void addTab(int index, CharSequence text, int iconResId, boolean showDivider) {
        final PLTabView tabView = new PLTabView(getContext());
        tabView.mTabIndex = index;
        tabView.mPosition = mTabLayout.getChildCount();
        tabView.setFocusable(true);
        tabView.setOnClickListener(mTabClickListener);
        tabView.setText(text);
        if (iconResId != 0) {
            tabView.setCompoundDrawablesWithIntrinsicBounds(0, iconResId, 0, 0);
        }

        // Zero width with weight 1 makes the tabs share the width equally when the strip fills its
        // viewport.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
        mTabLayout.addView(tabView, params);
        mTabs.add(tabView);

        if (showDivider) {
            PLDivider divider = new PLDivider(getContext());
            mTabLayout.addView(divider, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Runs a scroll that was still pending when the view was detached.
        if (mTabSelector != null) {
            post(mTabSelector);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (mTabSelector != null) {
            removeCallbacks(mTabSelector);
        }
    }

    /**
     * Any pending scroll is cancelled first, so only the latest selection scrolls. The Runnable is
     * posted so that it reads the tab's position after layout. Example: with a 1000px strip and a
     * 300px tab at left 1200, it scrolls to 1200 - (1000 - 300) / 2 = 850.
     */
    private void animateToTab(final int position) {
        final View tabView = mTabs.get(position);
        if (mTabSelector != null) {
            removeCallbacks(mTabSelector);
        }

        mTabSelector = new Runnable() {
            public void run() {
                final int scrollPos = tabView.getLeft() - (getWidth() - tabView.getWidth()) / 2;
                PLTabIndicator.this.smoothScrollTo(scrollPos, 0);
                mTabSelector = null;
            }
        };
        post(mTabSelector);
    }

    /**
     * An EXACTLY width turns on fill-viewport so the weighted tabs stretch. The tab cap is 40% of
     * the width for more than two tabs and half the width for two. For example, a 1000px width
     * gives 400 with five tabs and 500 with two. With one tab or an UNSPECIFIED width there is no
     * cap. The strip is then measured twice: first with zero-height dividers so they don't drive
     * the height, then at that height fixed EXACTLY so the dividers fill it.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final boolean lockedExpanded = widthMode == MeasureSpec.EXACTLY;
        setFillViewport(lockedExpanded);

        final int childCount = mTabs.size();
        if (childCount > 1 &&
                (widthMode == MeasureSpec.EXACTLY || widthMode == MeasureSpec.AT_MOST)) {
            if (childCount > 2) {
                mMaxTabWidth = (int)(MeasureSpec.getSize(widthMeasureSpec) * 0.4f);
            } else {
                mMaxTabWidth = MeasureSpec.getSize(widthMeasureSpec) / 2;
            }
        } else {
            mMaxTabWidth = -1;
        }

        // Measure dividers with zero height at first to avoid having them influence sizing:
        mMeasureDividers = false;
        final int oldWidth = getMeasuredWidth();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int newWidth = getMeasuredWidth();

        final int heightMeasureSpecLocal =
                MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        mMeasureDividers = true;
        super.onMeasure(widthMeasureSpec, heightMeasureSpecLocal);

        // A width change under a fixed width moves the tabs, so the selected tab is scrolled back
        // to the centre.
        if (lockedExpanded && oldWidth != newWidth) {
            // Recenter the tab display if we're at a new (scrolled) position
            setCurrentItem(mSelectedTabIndex);
        }
    }

    private int getColor(int colorRef) {
        return getContext().getResources().getColor(colorRef);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // The tabs are updated before the outside listener hears of the change.
        setCurrentItem(position);
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    /**
     * Throws if no ViewPager is bound. The pager moves without animation. Only the tab at the same
     * index is selected and scrolled to, so an item outside the tab range leaves no tab selected
     * and causes no scroll.
     */
    public void setCurrentItem(int item) {
        if (mViewPager == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        mSelectedTabIndex = item;
        mViewPager.setCurrentItem(item, false);

        final int tabCount = mTabs.size();
        for (int i = 0; i < tabCount; i++) {
            final PLTabView tabView = mTabs.get(i);
            final boolean isSelected = (i == item);
            tabView.setSelected(isSelected);
            if (isSelected) {
                animateToTab(item);
            }
        }
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    public void setOnTabReselectedListener(OnTabReselectedListener listener) {
        mTabReselectedListener = listener;
    }

    /**
     * Binding happens first, because setCurrentItem throws without a bound pager.
     */
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    /**
     * Returns at once for the pager already bound, so that case does not rebuild the tabs. The old
     * pager's listener is cleared. The adapter check comes before any field changes, so a pager
     * without an adapter leaves the strip unchanged. Setting the listener replaces any single
     * listener set directly on the pager; outside code should use setOnPageChangeListener on this
     * strip instead.
     */
    public void setViewPager(ViewPager view) {
        if (mViewPager == view) {
            return;
        }
        if (mViewPager != null) {
            mViewPager.setOnPageChangeListener(null);
        }
        final PagerAdapter adapter = view.getAdapter();
        if (adapter == null) {
            throw new IllegalStateException("ViewPager does not have an adapter instance.");
        }

        mViewPager = view;
        view.setOnPageChangeListener(this);
        notifyDataSetChanged();
    }

    /**
     * Style flags and text colours read once in the constructor and shared by every tab.
     */
    private static class TabItemStyle {
        public boolean boldWhenSelected;
        public boolean changeTextColor;
        public boolean changeBackground;
        public ColorStateList textColor;
    }

}
