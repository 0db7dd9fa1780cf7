/*
 * A text view that can draw a filled dot over its text, placed by fractions of the view's width
 * and height. Attributes supply visibility, radius, color and the two fractions. onLayout turns
 * the fractions into pixel positions, and onDraw paints the circle after the text so the dot sits
 * on top. The calendar month view switches the dot per day through setShowDot.
 */
package net.dorrilin.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.innovattic.font.FontTextView;

import net.dorrilin.common.R;

public class DottedTextView extends FontTextView {
	
    /**
     * Partly transparent dark gray.
     */
    private static final int DEFAULT_COLOR = Color.argb(0x88, 0x44, 0x44, 0x44);
    /**
     * Converted to pixels in init by display density, e.g. 8 pixels at density 2.
     */
    private static final int DEFAULT_RADIUS_DP = 4;
    /**
     * The default dot sits at the horizontal centre, 80% of the way down.
     */
    private static final float DEFAULT_X = 0.5f;
    private static final float DEFAULT_Y = 0.8f;

    private boolean showDot = false;
    /**
     * Pixel positions computed in onLayout from dotCenterX and dotCenterY; zero until the first
     * layout.
     */
    private float centerX; // these are actual positions, not percentages
    private float centerY; // these are actual positions, not percentages
    private float dotRadius;
    private int dotColor;
    /**
     * Fractions of the view size read from attributes, not pixels.
     */
    private float dotCenterX;
    private float dotCenterY;
    private Paint paint;

    public DottedTextView(Context context) {
        this(context, null);
    }

    public DottedTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DottedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs, defStyleAttr, 0);
    }

    public DottedTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
        init(attrs, defStyleAttr, defStyleRes);
    }
	
	/**
	 * The attribute array is recycled even if a read throws, and the paint is built afterwards so
	 * it takes the resolved color.
	 */
	private void init(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        float radiusDefault = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
                DEFAULT_RADIUS_DP, getContext().getResources().getDisplayMetrics());
        final TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(attrs,
                R.styleable.DottedTextView, defStyleAttr, defStyleRes);
        try {
            this.showDot = typedArray.getBoolean(
                    R.styleable.DottedTextView_showDot, false);
            this.dotRadius = typedArray.getDimension(
                    R.styleable.DottedTextView_dotRadius, radiusDefault);
            this.dotColor = typedArray.getColor(
                    R.styleable.DottedTextView_dotColor, DEFAULT_COLOR);
            this.dotCenterY = typedArray.getFloat(
                    R.styleable.DottedTextView_dotCenterY, DEFAULT_Y);
            this.dotCenterX = typedArray.getFloat(
                    R.styleable.DottedTextView_dotCenterX, DEFAULT_X);
        } finally {
            typedArray.recycle();
        }
		
		paint = new Paint();
	    paint.setColor(this.dotColor);
	    paint.setStyle(Paint.Style.FILL_AND_STROKE);
	    paint.setAntiAlias(true);
	}

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // draw the dot over the text
        if (this.showDot) {
            canvas.drawCircle(this.centerX, this.centerY, this.dotRadius, paint);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // set the dot center, as a percentage of the width and height
        this.centerX = (right - left) * this.dotCenterX;
        this.centerY = (bottom - top) * this.dotCenterY;
    }

    /**
     * Updates the paint that onDraw uses; the new color shows on the next draw.
     */
    public void setDotColor(int dotColor) {
        this.dotColor = dotColor;
        paint.setColor(this.dotColor);
    }

    public void setShowDot(boolean showDot) {
        this.showDot = showDot;

        invalidate();
        // lay out again so the dot position is recalculated
        requestLayout();
    }

    public boolean showingDot() {
        return this.showDot;
    }
}
