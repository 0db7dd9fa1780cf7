/*
 * A date picker built from two ViewPagers, one of month labels and one of week rows. Each pager
 * has seven pages: the middle page stands for currentDate, and page p shows the month or week
 * offset by p minus 3. Every created page is kept in a SparseArray keyed by position, so changing
 * the date, data source or time zone relabels all live pages in place through updateViews. When a
 * swipe settles on another page, the page offset becomes a new date, which is passed through
 * onDateClicked, and the pager then jumps back to the middle without animation, so swiping can
 * continue past the seven pages. Day taps and a double tap on a month label also go through
 * onDateClicked, which is the only place the delegate is notified.
 */
package net.dorrilin.common.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.innovattic.font.FontTextView;

import net.dorrilin.common.DateUtil;
import net.dorrilin.common.R;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

public class HorizontalDateSpinner extends RelativeLayout implements HorizontalDateSpinnerDayView.OnDateClickedListener {

    /**
     * Queried for each day shown in a week row to decide whether that day's event dot is visible.
     */
    public interface DataSource {
        public boolean dateHasEvents(LocalDate date);
    }

    /**
     * Told about date changes made by taps or swipes, but not about changes made through
     * setCurrentDate or setTimeZone.
     */
    public interface Delegate {
        public void onDateClicked(LocalDate date);
    }

    /**
     * Pages 0 to 6 cover offsets -3 to +3 around currentDate. MIDDLE_PAGE must remain the center
     * of NUM_PAGES for the offset arithmetic to hold.
     */
    private static final int MIDDLE_PAGE = 3;
    private static final int NUM_PAGES = 7;

    private DataSource dataSource;
    private Delegate delegate;
    /**
     * These hold only pages the pagers have instantiated, keyed by page position. destroyItem
     * removes entries, so updates never reach removed views.
     */
    private SparseArray<FontTextView> monthLabels = new SparseArray<>();
    private SparseArray<HorizontalSpinnerWeekView> weeks = new SparseArray<>();

    /**
     * Declared before currentDate because field initializers run in order, and today's date is
     * computed in this zone.
     */
    private DateTimeZone timeZone = DateUtil.getLoginOrgTimezone();

    private LocalDate currentDate = LocalDate.now(timeZone);

    private ViewPager monthPager;
    private ViewPager weekPager;

    private class MonthPagerAdapter extends PagerAdapter implements OnClickListener {

        /**
         * Time of the previous label tap in milliseconds; 0 means there has been no tap yet.
         */
        private long lastClick = 0;

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
            monthLabels.delete(position);
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }

        @Override
        public float getPageWidth(int position) {
            // don't let partial month labels render
            return 1f;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            FontTextView fontTextView = (FontTextView) LayoutInflater.from(container.getContext()).inflate(R.layout.horizontal_month_label, container, false);
            fontTextView.setOnClickListener(this);

            // disable sound effect for double-tap
            fontTextView.setSoundEffectsEnabled(false);

            // The label is filled before it is registered, so pages created after a date change
            // already show the right month.
            updateMonthLabel(fontTextView, position);
            container.addView(fontTextView);
            monthLabels.put(position, fontTextView);
            return fontTextView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void onClick(View v) {
            long now = System.currentTimeMillis();

            // if the last click was at most 500 msec ago
            // interpret as double-click
            if (lastClick != 0 && now - lastClick <= 500) {
                // Today is computed in the widget's zone and routed through onDateClicked, so the
                // delegate is notified as well.
                onDateClicked(LocalDate.now(timeZone));
            }

            // Every tap becomes the new reference, including one that completed a double tap. For
            // example, taps at 1000, 1400 and 1800 ms jump to today twice.
            lastClick = now;
        }
    }

    private class WeekPagerAdapter extends PagerAdapter {

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            weeks.delete(position);
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            HorizontalSpinnerWeekView horizontalSpinnerWeekView = (HorizontalSpinnerWeekView) LayoutInflater.from(container.getContext()).inflate(R.layout.horizontal_week_view, container, false);
            // Day taps in every week row are routed to the spinner's onDateClicked.
            horizontalSpinnerWeekView.setOnDateClickedListener(HorizontalDateSpinner.this);
            // A freshly inflated week row only stores these values; it applies them to its day
            // cells once it is attached to the window.
            horizontalSpinnerWeekView.setTimeZone(timeZone);
            updateWeekView(horizontalSpinnerWeekView, position);
            container.addView(horizontalSpinnerWeekView);
            weeks.put(position, horizontalSpinnerWeekView);
            return horizontalSpinnerWeekView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        /**
         * True only while the pager animates to its resting page after a release. This makes the
         * date change once per completed swipe, not during a drag.
         */
        private boolean mSettling = false;
        /**
         * Selects which pager this listener serves and whether offsets count in months or weeks.
         */
        private boolean mMonths;

        PageChangeListener(boolean months) {
            mMonths = months;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            mSettling = state == ViewPager.SCROLL_STATE_SETTLING;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (mMonths) {
                // Label shading follows the scroll on every frame, not only when the page lands.
                updateMonthLabelColors(position, positionOffset);
            }

            // A zero pixel offset while settling means the pager has come to rest exactly on a
            // page.
            if (mSettling && positionOffsetPixels == 0) {
                // calculate how far the pager was scrolled
                ViewPager pager;
                if (mMonths) {
                    pager = monthPager;
                } else {
                    pager = weekPager;
                }

                // Example: a month swipe that rests on page 5 gives offset 2, so currentDate moves
                // two months ahead. An offset of 0 means the swipe returned to the middle page.
                int offset = pager.getCurrentItem() - MIDDLE_PAGE;
                // The date changes first, which relabels every page around the new date. Only then
                // does the pager jump back to the middle, where page 3 now shows what the landed
                // page showed, so the jump is not visible.
                if (offset != 0) {
                    LocalDate targetDate;
                    if (mMonths) {
                        targetDate = currentDate.plusMonths(offset);
                    } else {
                        targetDate = currentDate.plusWeeks(offset);
                    }

                    // update the rest of the UI
                    onDateClicked(targetDate);

                    // scroll the pager back to the center
                    pager.setCurrentItem(MIDDLE_PAGE, false);
                }
            }
        }

        @Override
        public void onPageSelected(int position) {
        }
    }

    public HorizontalDateSpinner(Context context) {
        this(context, null);
    }

    public HorizontalDateSpinner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalDateSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // inflate layout
        LayoutInflater.from(context).inflate(R.layout.horizontal_date_spinner, this, true);

        monthPager = (ViewPager) findViewById(R.id.horizontal_date_spinner_month_pager);
        weekPager = (ViewPager) findViewById(R.id.horizontal_date_spinner_week_pager);

        monthPager.setAdapter(new MonthPagerAdapter());
        weekPager.setAdapter(new WeekPagerAdapter());

        // A limit of seven keeps every page alive, so monthLabels and weeks hold all pages and
        // updateViews relabels them all.
        monthPager.setOffscreenPageLimit(NUM_PAGES);
        weekPager.setOffscreenPageLimit(NUM_PAGES);

        // The pagers are centered before the listeners are added, so this initial move does not
        // change the date.
        monthPager.setCurrentItem(MIDDLE_PAGE);
        weekPager.setCurrentItem(MIDDLE_PAGE);

        monthPager.addOnPageChangeListener(new PageChangeListener(true));
        weekPager.addOnPageChangeListener(new PageChangeListener(false));
    }

    public LocalDate getCurrentDate() {
        return currentDate;
    }

    /**
     * Relabels every live page around the new date without notifying the delegate.
     */
    public void setCurrentDate(LocalDate currentDate) {
        this.currentDate = currentDate;
        updateViews();
    }

    /**
     * Lets callers refresh event dots after the data behind the DataSource changes, because week
     * rows query it again on each update.
     */
    public void notifyDataSetChanged() {
        updateViews();
    }

    @Override
    public void onDateClicked(LocalDate date) {
        // State is updated before the delegate is called, so getCurrentDate already returns the
        // new date inside the callback.
        setCurrentDate(date);

        if (delegate != null) {
            delegate.onDateClicked(date);
        }
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
        updateViews();
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Sets the timezone to be used for week and month labels
     * @param timeZone
     */
    public void setTimeZone(DateTimeZone timeZone) {
        this.timeZone = timeZone;

        // update created views
        for (int i = 0; i < weeks.size(); i++) {
            // Only live week rows are reached here; rows created later receive the zone in
            // instantiateItem.
            weeks.valueAt(i).setTimeZone(timeZone);
        }

        // Reapplying the unchanged date rebuilds month labels and week rows under the new zone.
        setCurrentDate(currentDate);
    }

    private void updateMonthLabel(TextView textView, int position) {
        // Example: with currentDate in May, page 1 shows March and page 6 shows August.
        LocalDate labelDate = currentDate.plusMonths(position - MIDDLE_PAGE);
        String labelText = DateUtil.formatDateTime(labelDate.toDateTimeAtStartOfDay(timeZone), "MMM yyyy", timeZone);
        textView.setText(labelText);
    }

    private void updateMonthLabelColors(int position, float positionOffset) {
        // This is the fractional page in view, for example 2.4 while sliding from page 2 toward
        // page 3.
        float adjustedPositionOffset = position + positionOffset;
        for (int i = 0; i < monthLabels.size(); i++) {
            int key = monthLabels.keyAt(i);
            View v = monthLabels.valueAt(i);
            float diff = Math.abs(key - adjustedPositionOffset);
            // The gray level grows with a label's distance from the view: a distance of 0 gives 0
            // (black), 0.5 gives 85 and 1 gives 170.
            int color = (int) Math.floor(diff * 2f/3f * 255f);
            ((TextView) v).setTextColor(Color.rgb(color, color, color));
        }
    }

    /**
     * Only pages that already exist are updated; pages created later pick up currentDate in
     * instantiateItem.
     */
    private void updateViews() {
        for (int i = 0; i < monthLabels.size(); i++) {
            int position = monthLabels.keyAt(i);
            FontTextView fontTextView = monthLabels.valueAt(i);
            updateMonthLabel(fontTextView, position);
        }
        for (int i = 0; i < weeks.size(); i++) {
            int position = weeks.keyAt(i);
            HorizontalSpinnerWeekView horizontalSpinnerWeekView = weeks.valueAt(i);
            updateWeekView(horizontalSpinnerWeekView, position);
        }
    }

    private void updateWeekView(HorizontalSpinnerWeekView weekView, int position) {
        // The week row snaps this date to its own first weekday, so offsets count whole weeks from
        // the week that contains currentDate.
        LocalDate labelDate = currentDate.plusWeeks(position - MIDDLE_PAGE);
        // The data source must be set before the start date, because setStartDate reads it to set
        // each day's event dot.
        weekView.setDataSource(dataSource);
        weekView.setStartDate(labelDate);
        // Every row receives the same selected date, and only the row containing that date marks a
        // day.
        weekView.setSelectedDate(currentDate);
    }
}
