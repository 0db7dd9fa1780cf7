/*
 * One day cell of the week row, showing the day of month and weekday of its date, a circle behind
 * the number and a dot when the day has events. Each setter stores its value and redraws the whole
 * cell through updateViews, and a tap passes the cell's date, which may be null, to the listener.
 * Styling follows a fixed precedence: a selected day gets a black circle with white bold text;
 * otherwise today, in the cell's zone, gets a light gray circle with bold black text; any other
 * day has no circle and regular black text. A null date blanks both labels and hides the circle
 * and dot.
 */
package net.dorrilin.common.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.innovattic.font.TypefaceManager;

import net.dorrilin.common.DateUtil;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.R;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

public class HorizontalDateSpinnerDayView extends RelativeLayout implements View.OnClickListener {

    public interface OnDateClickedListener {
        public void onDateClicked(LocalDate date);
    }

    /**
     * Null means the cell is blank.
     */
    private LocalDate date;
    private boolean hasEvents;
    private TextView dateLabel;
    private CircleView eventDot;
    private OnDateClickedListener mListener;
    private boolean selected;
    private CircleView selectionBackground;
    private TextView weekdayLabel;
    /**
     * Used both to format the labels and to decide which date counts as today.
     */
    private DateTimeZone timeZone = DateUtil.getLoginOrgTimezone();

    public HorizontalDateSpinnerDayView(Context context) {
        this(context, null);
    }

    public HorizontalDateSpinnerDayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalDateSpinnerDayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // inflate
        LayoutInflater.from(context).inflate(R.layout.horizontal_spinner_day_view, this, true);

        dateLabel = (TextView) findViewById(R.id.day_view_date);
        eventDot = (CircleView) findViewById(R.id.day_view_event_dot);
        selectionBackground = (CircleView) findViewById(R.id.day_view_selection);
        weekdayLabel = (TextView) findViewById(R.id.day_view_weekday);

        // listen for clicks
        setOnClickListener(this);

        // disable sound effect for double-tap
        setSoundEffectsEnabled(false);
    }

    /**
     * Two null dates count as equal, and a null cell date never matches a non-null one.
     */
    public boolean dateIsEqual(LocalDate otherDate) {
        if (date != null) {
            return date.isEqual(otherDate);
        } else {
            return otherDate == null;
        }
    }

    public LocalDate getDate() {
        return date;
    }

    public void setDate(LocalDate date) {
        this.date = date;
        updateViews();
    }

    public boolean hasEvents() {
        return hasEvents;
    }

    public boolean isDateSelected() {
        return selected;
    }

    /**
     * Redraws immediately; the week row calls this for every cell whenever the selected date
     * changes.
     */
    public void setDateSelected(boolean selected) {
        this.selected = selected;
        updateViews();
    }

    @Override
    public void onClick(View v) {
        if (mListener != null) {
            // The date may be null when the cell is blank, and it is passed to the listener
            // unchanged.
            mListener.onDateClicked(date);
        }
    }

    public void setHasEvents(boolean hasEvents) {
        this.hasEvents = hasEvents;
        updateViews();
    }

    public void setOnDateClickedListener(OnDateClickedListener listener) {
        mListener = listener;
    }

    /**
     * A new zone can change which cell counts as today, which is why the cell is redrawn.
     */
    public void setTimeZone(DateTimeZone timeZone) {
        this.timeZone = timeZone;
        updateViews();
    }

    private void updateViews() {
        if (date == null) {
            // no date set
            // display blank views
            dateLabel.setText("");
            weekdayLabel.setText("");

            // INVISIBLE rather than GONE keeps the blank cell's layout space.
            selectionBackground.setVisibility(View.INVISIBLE);
            eventDot.setVisibility(View.INVISIBLE);
        } else {
            // Midnight of the date in the cell's zone, used only for formatting.
            DateTime dateTime = date.toDateTimeAtStartOfDay(timeZone);

            // update date and weekday labels
            dateLabel.setText(DateUtil.formatDateTime(dateTime, "d", timeZone));
            // In standard date patterns, 'd' is the day of month and 'E' the short weekday name.
            weekdayLabel.setText(DateUtil.formatDateTime(dateTime, "E", timeZone));

            // Selection is checked first, so a selected today shows the black circle rather than
            // the gray one.
            if (selected) {
                // set circle black behind date text
                selectionBackground.setVisibility(View.VISIBLE);
                selectionBackground.setColor(PLUtil.getColor(android.R.color.black));

                // set date text white and bold
                dateLabel.setTextColor(PLUtil.getColor(android.R.color.white));
                dateLabel.setTypeface(TypefaceManager.getInstance().getTypeface("opensans", Typeface.BOLD));
            } else if (this.date.isEqual(LocalDate.now(timeZone))) {
                // highlight circle behind today's date
                selectionBackground.setVisibility(View.VISIBLE);
                // Today is evaluated on each redraw, so a cell stays highlighted past midnight
                // until some setter triggers another redraw.
                selectionBackground.setColor(PLUtil.getColor(R.color.pl_light_gray));

                // set date text black and bold
                dateLabel.setTextColor(PLUtil.getColor(android.R.color.black));
                dateLabel.setTypeface(TypefaceManager.getInstance().getTypeface("opensans", Typeface.BOLD));
            } else {
                // hide circle not selected date
                selectionBackground.setVisibility(View.INVISIBLE);

                // set date text black and regular
                dateLabel.setTextColor(PLUtil.getColor(android.R.color.black));
                dateLabel.setTypeface(TypefaceManager.getInstance().getTypeface("opensans", Typeface.NORMAL));
            }

            // The dot's visibility does not depend on selection or today styling.
            eventDot.setVisibility(hasEvents ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
