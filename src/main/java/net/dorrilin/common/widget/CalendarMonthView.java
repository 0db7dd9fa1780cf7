/*
 * Shows one month as a six-week grid inside an inflated GridLayout, whose first seven children are
 * weekday labels and whose next 42 are DottedTextView day cells. setMonth finds the week start for
 * the given date under the current locale, then walks 42 consecutive days and styles each cell
 * through configureDate. configureDate tags the cell with its LocalDate, dots days the data source
 * reports as having events, and highlights the selected day and today. A tap reads the tag back
 * and goes through setSelectedDate, which restyles only the old and new cells and tells the
 * delegate. The shared locale field drives labels, day text and week start, and a registered
 * receiver refreshes it on system locale changes.
 */
package net.dorrilin.common.widget;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.gridlayout.widget.GridLayout;

import java.util.Calendar;
import java.util.Locale;

import net.dorrilin.common.PLUtil;
import net.dorrilin.common.R;

import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDate;

public class CalendarMonthView extends ViewGroup implements View.OnClickListener {

    /**
     * Receives each date chosen by a tap, or by setSelectedDate with callDelegate true; the date
     * is null when the selection is cleared.
     */
    public interface CalendarMonthViewDelegate {
        void dateSelected(LocalDate day);
    }

    /**
     * Asked once per cell every time a cell is configured, so it should answer quickly; true shows
     * the cell's dot.
     */
    public interface CalendarMonthViewDataSource {
        boolean dateHasEvents(LocalDate day);
    }

    /**
     * Six rows fit any month: a 31-day month whose first day lands in the last column fills 1 cell
     * of row one, 28 cells over the next four rows and 2 in the sixth.
     */
    private static final int NUM_WEEKS = 6;

    /**
     * Acts only on ACTION_LOCALE_CHANGED: it re-reads the default locale and rebuilds the current
     * month so labels, day text and week start follow the new setting. It hears broadcasts only
     * between registerLocaleChanged and unregisterLocaleChanged.
     */
    private class LocaleChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equalsIgnoreCase(Intent.ACTION_LOCALE_CHANGED)) {
                locale = Locale.getDefault();
                setMonth(month);
            }
        }
    }

    /**
     * Anchor date for the grid, which starts at the week containing it; init passes the first of
     * the month.
     */
    private LocalDate month;
    private GridLayout gridLayout;
    private Locale locale;
    private CalendarMonthViewDataSource dataSource;
    private CalendarMonthViewDelegate delegate;
    /**
     * Null when nothing is selected; cells compare against it with isEqual.
     */
    private LocalDate selectedDate;

    private LocaleChangedReceiver localeChangedReceiver;

    /**
     * Shows the month of the given date instead of the current one.
     */
    public CalendarMonthView(Context context, LocalDate month) {
        super(context, null);
        init(month);
    }

    public CalendarMonthView(Context context) {
        super(context);
        init();
    }

    public CalendarMonthView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CalendarMonthView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public CalendarMonthView(Context context, AttributeSet attrs, int defStyleAttr,
                             int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Walks back to the first day of the week holding date, taking Monday as the first day only
     * when the locale's Calendar says so and Sunday otherwise. Joda numbers Monday 1 through
     * Sunday 7, so for Monday-first a Thursday (4) goes back 3 days. For Sunday-first a Wednesday
     * (3) goes back 3 days to the prior Sunday, and a Sunday (7) stays put.
     */
    public static LocalDate startOfWeek(final LocalDate date, Locale locale) {
        Calendar calendar = Calendar.getInstance(locale);

        LocalDate firstDate = date;
        LocalDate.Property dayOfWeek = date.dayOfWeek();
        if (calendar.getFirstDayOfWeek() == Calendar.MONDAY) {
            // first day is monday
            if (dayOfWeek.get() != DateTimeConstants.MONDAY) {
                firstDate = date.minusDays(dayOfWeek.get() - DateTimeConstants.MONDAY);
            }
        } else {
            // first day is sunday
            if (dayOfWeek.get() != DateTimeConstants.SUNDAY) {
                firstDate = date.minusDays(dayOfWeek.get());
            }
        }

        return firstDate;
    }

    /**
     * Used for single-cell restyling from setSelectedDate, reading today's date itself.
     */
    private void configureDate(LocalDate date, DottedTextView textView) {
        configureDate(date, textView, LocalDate.now());
    }

    /**
     * The today parameter lets setMonth read the clock once for all 42 cells. The tag set here is
     * what getTextView and onClick use to map cells to dates. The selected style wins over the
     * today style when both apply.
     */
    private void configureDate(LocalDate date, DottedTextView textView, LocalDate today) {
        textView.setTag(date);
        textView.setOnClickListener(this);
        LocalDate.Property dayProperty = date.dayOfMonth();
        textView.setText(dayProperty.getAsShortText(locale));
        textView.setShowDot((dataSource != null && dataSource.dateHasEvents(date)));
        if (selectedDate != null && date.isEqual(selectedDate)) {
            textView.setBackgroundResource(android.R.color.darker_gray);
            PLUtil.setTextAppearance(textView, R.style.Calendar_TextAppearance_Selected);
        } else if (date.isEqual(today)) {
            textView.setBackgroundResource(android.R.color.holo_blue_bright);
            PLUtil.setTextAppearance(textView, R.style.Calendar_TextAppearance_Today);
        } else if (date.getMonthOfYear() == month.getMonthOfYear()) {
            textView.setBackgroundResource(android.R.color.white);
            PLUtil.setTextAppearance(textView, R.style.Calendar_TextAppearance);
        } else {
            // adjacent-month days
            textView.setBackgroundResource(android.R.color.white);
            PLUtil.setTextAppearance(textView, R.style.Calendar_TextAppearance);
        }
    }

    /**
     * Inflates the grid once, lazily and without attaching during inflation, then fills the
     * weekday labels and adds the grid as the only child; onMeasure, onLayout and setMonth all
     * call this so the grid exists whichever runs first.
     */
    private void ensureGridLayout() {
        if (gridLayout == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            gridLayout = (GridLayout) inflater.inflate(R.layout.view_calendarmonthview, this, false);

            setupWeekdayLabels();

            addView(gridLayout);
        }
    }

    public LocalDate getMonth() {
        return month;
    }

    public void setMonth(LocalDate month) {
        this.month = month;
        ensureGridLayout();
        LocalDate today = LocalDate.now();
        // For example, with a month anchored on a Sunday the 1st and a Monday-first locale, Joda
        // Sunday is 7, so the grid starts 6 days earlier on the previous month's last Monday.
        LocalDate monthDate = startOfWeek(month, locale);

        // Relabelled on every call because the locale may have changed since the grid was
        // inflated.
        setupWeekdayLabels();

        // Day cells run from child 7 to child 48 in row order, after the seven labels.
        int textViewIndex = 7; // skip weekday labels
        for (int weekIndex = 0; weekIndex < NUM_WEEKS; weekIndex++) {
            LocalDate week = monthDate.plusWeeks(weekIndex);
            for (int dayIndex = 0; dayIndex < 7; dayIndex++) {
                LocalDate nextDay = week.plusDays(dayIndex);
                DottedTextView dayTextView = (DottedTextView) gridLayout.getChildAt(textViewIndex);
                configureDate(nextDay, dayTextView, today);
                textViewIndex++;
            }
        }
        invalidate();
    }

    /**
     * Matches by tag equality, so any equal LocalDate finds its cell, and a date outside the 42
     * shown days returns null.
     */
    public DottedTextView getTextView(LocalDate forDay) {
        return (DottedTextView) gridLayout.findViewWithTag(forDay);
    }

    private void init() {
        // Today moved to day 1 of its month.
        LocalDate month = LocalDate.now().dayOfMonth().withMinimumValue();
        init(month);
    }

    private void init(LocalDate month) {
        // Must be set before setMonth, which uses it for the week start and the day text.
        locale = Locale.getDefault();
        // Created but not registered; the host must call registerLocaleChanged.
        localeChangedReceiver = new LocaleChangedReceiver();

        setMonth(month);
    }

    @Override
    public void onClick(View v) {
        LocalDate day = (LocalDate) v.getTag();
        setSelectedDate(day);
    }

    /**
     * The grid is this view's only child; it is measured here so that onLayout can place it, and
     * this view takes its size within the given specs.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ensureGridLayout();
        measureChild(gridLayout, widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(
                resolveSize(gridLayout.getMeasuredWidth() + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(gridLayout.getMeasuredHeight() + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Places the grid inside the padding and gives it all the remaining width and height.
        ensureGridLayout();
        final int width = right - left;
        final int height = bottom - top;
        final int contentWidth = width - getPaddingLeft() - getPaddingRight();
        final int contentHeight = height - getPaddingTop() - getPaddingBottom();
        final int countYOffset = getPaddingTop();
        final int countXOffset = getPaddingLeft();

        gridLayout.layout(countXOffset, countYOffset, countXOffset + contentWidth, countYOffset + contentHeight);
    }

    /**
     * Pair with unregisterLocaleChanged on the same activity.
     */
    public void registerLocaleChanged(Activity activity) {
        activity.registerReceiver(localeChangedReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
    }

    /**
     * Rebuilds every cell and re-asks the data source, for example after event data changes.
     */
    public void reload() {
        setMonth(month);
    }

    public void setDataSource(CalendarMonthViewDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public void setDelegate(CalendarMonthViewDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Holds until the next system locale broadcast, when the receiver resets it to
     * Locale.getDefault().
     */
    public void setLocale(Locale locale) {
        this.locale = locale;
        setMonth(month);
    }

    public void setSelectedDate(LocalDate selectedDate) {
        setSelectedDate(selectedDate, true);
    }

    /**
     * The field is updated before any restyling so configureDate sees the new selection: the old
     * cell falls back to its today or plain style and the new cell gets the selected style. If
     * both dates are equal, the same cell is restyled twice with the same result.
     */
    public void setSelectedDate(LocalDate selectedDate, boolean callDelegate) {
        DottedTextView textView;
        LocalDate oldSelectedDate = this.selectedDate;
        this.selectedDate = selectedDate;

        // dates outside the displayed weeks have no cell
        if (oldSelectedDate != null) {
            textView = getTextView(oldSelectedDate);
            if (textView != null) {
                configureDate(oldSelectedDate, textView);
            }
        }

        if (this.selectedDate != null) {
            textView = getTextView(this.selectedDate);
            if (textView != null) {
                configureDate(this.selectedDate, textView);
            }
        }

        invalidate();

        // Passing false lets code set the selection without a delegate callback.
        if (callDelegate && delegate != null) {
            delegate.dateSelected(selectedDate);
        }
    }

    /**
     * Any week yields the seven names, so the current week is used; starting from the locale's
     * first day keeps label 0 over column 0 of the day rows.
     */
    private void setupWeekdayLabels() {
        LocalDate monthDate = startOfWeek(LocalDate.now(), locale);

        for (int i = 0; i < 7; i++) {
            LocalDate d = monthDate.plusDays(i);
            LocalDate.Property dayOfWeekProp = d.dayOfWeek();
            String weekdayName = dayOfWeekProp.getAsShortText(locale);
            TextView weekday = (TextView) gridLayout.getChildAt(i);
            weekday.setText(weekdayName);
        }
    }

    public void unregisterLocaleChanged(Activity activity) {
        activity.unregisterReceiver(localeChangedReceiver);
    }
}
