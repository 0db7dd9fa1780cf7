/*
 * A row of day cells that maps one week onto its child views. When attached to a window, it
 * indexes each child day cell by the integer in its string tag, wires the click listener, and
 * reapplies any start date, selection and time zone stored earlier. Setters called before
 * attachment find no cells and only store their values. setStartDate snaps the given date to the
 * first day of its week, Sunday or Monday depending on the default Calendar, then gives each cell
 * the start date plus its tag in days, along with its event flag from the data source.
 */
package net.dorrilin.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Calendar;

import net.dorrilin.common.DateUtil;

import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

public class HorizontalSpinnerWeekView extends LinearLayout {

    private HorizontalDateSpinner.DataSource dataSource;
    /**
     * Keyed by each cell's tag, which is its day offset from startDate; filled only in
     * onAttachedToWindow.
     */
    private SparseArray<HorizontalDateSpinnerDayView> days = new SparseArray<>();
    private LocalDate selectedDate;
    private HorizontalDateSpinnerDayView.OnDateClickedListener mListener;

    /**
     * Whenever set, this is already snapped to the first day of its week.
     */
    private LocalDate startDate;
    private DateTimeZone timeZone = DateUtil.getLoginOrgTimezone();
    /**
     * Read once from the default Calendar when the view is created.
     */
    private boolean weekStartsOnSunday = Calendar.getInstance().getFirstDayOfWeek() == Calendar.SUNDAY;

    public HorizontalSpinnerWeekView(Context context) {
        this(context, null);
    }

    public HorizontalSpinnerWeekView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalSpinnerWeekView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Returns the first day in the week containing date
     * @param date
     * @return
     */
    private LocalDate firstDayOfWeek(LocalDate date) {
        if (weekStartsOnSunday) {
            // joda numbers weekdays from monday (1) to sunday (7)
            // so the result of LocalDate.getDayOfWeek() has to be converted
            // to compute the sunday starting the week

            if (date.getDayOfWeek() == DateTimeConstants.SUNDAY) {
                return date;
            } else {
                // Subtracting 1 from diff gives minus the weekday number: Wednesday (3) goes back
                // 3 days to Sunday, and Monday (1) goes back one day. Sunday is returned above
                // because subtracting 7 would reach the previous Sunday.
                int diff = 1 - date.getDayOfWeek();
                return date.plusDays(diff - 1);
            }
        } else {
            // Weeks starting on Monday go back weekday minus 1 days; for example, a Wednesday goes
            // back 2 days.
            return date.plusDays(1 - date.dayOfWeek().get());
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // index all day views

        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);

            // Children of other types are skipped, so the row may also contain other views.
            if (v instanceof HorizontalDateSpinnerDayView) {
                HorizontalDateSpinnerDayView day = (HorizontalDateSpinnerDayView) v;
                if (mListener != null) {
                    day.setOnDateClickedListener(mListener);
                }

                // Each day cell must carry a tag string holding an integer, or parsing throws.
                // Because entries are put by key, a later attach replaces existing entries instead
                // of duplicating them.
                int position = Integer.parseInt((String) day.getTag());
                days.put(position, day);
            }
        }

        if (startDate != null) {
            // Passing the stored, already snapped date skips the recomputation and only redraws
            // the cells.
            setStartDate(startDate);
        }

        if (selectedDate != null) {
            setSelectedDate(selectedDate);
        }

        setTimeZone(timeZone);
    }

    public void setDataSource(HorizontalDateSpinner.DataSource dataSource) {
        // Only stored here; event dots change at the next setStartDate.
        this.dataSource = dataSource;
    }

    public void setOnDateClickedListener(HorizontalDateSpinnerDayView.OnDateClickedListener listener) {
        mListener = listener;

        // assign listener to all the day views
        for (int i = 0; i < days.size(); i++) {
            days.valueAt(i).setOnDateClickedListener(mListener);
        }
    }

    public void setSelectedDate(LocalDate date) {
        selectedDate = date;

        // change selected date refreshed UI
        for (int i = 0; i < days.size(); i++) {
            HorizontalDateSpinnerDayView day = days.valueAt(i);
            // Every indexed cell is redrawn, and a cell is selected exactly when its date equals
            // the given one, which clears the previous selection.
            day.setDateSelected(day.dateIsEqual(date));
        }
    }

    public void setStartDate(LocalDate startDate) {
        // only recompute the start of the week when the date changed
        if (this.startDate == null || !this.startDate.equals(startDate)) {
            // A date equal to the stored start is kept as it is; any other date is snapped, so a
            // Wednesday becomes the Sunday or Monday before it.
            this.startDate = firstDayOfWeek(startDate);
        }

        // update all the day views
        for (int i = 0; i < days.size(); i++) {
            int dayIndex = days.keyAt(i);
            // Example: with a Sunday start and tag 3, the cell shows the Wednesday of that week.
            LocalDate thisDate = this.startDate.plusDays(dayIndex);

            HorizontalDateSpinnerDayView horizontalDateSpinnerDayView = days.valueAt(i);
            horizontalDateSpinnerDayView.setDate(thisDate);

            // Without a data source, every dot is hidden.
            if (dataSource != null) {
                horizontalDateSpinnerDayView.setHasEvents(dataSource.dateHasEvents(thisDate));
            } else {
                horizontalDateSpinnerDayView.setHasEvents(false);
            }
        }
    }

    public void setTimeZone(DateTimeZone timeZone) {
        this.timeZone = timeZone;

        // update existing day views
        for (int i = 0; i < days.size(); i++) {
            days.valueAt(i).setTimeZone(timeZone);
        }
    }
}
