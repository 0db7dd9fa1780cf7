/*
 * Draws a filled, outlined circle or wedge sized to fit the space it is given. Attributes supply
 * the colors, the start and sweep angles and a starting radius. onMeasure turns the measure specs
 * into a square box centred inside the padding and recomputes radius; onDraw paints the fill and
 * then a 2-pixel outline into that box. The color setters may be called from any thread, since
 * redraws go through invalidate or postInvalidate.
 */
package net.dorrilin.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import net.dorrilin.common.R;

public class CircleView extends View {
    private int fillColor;
    private int strokeColor;
    private int radius;
    private int startAngle;
    private int endAngle;
    private RectF circleArc;
    private Paint circlePaint;
    private Paint circleStrokePaint;

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    /**
     * Both colors default to the Black color resource and the arc to 0 through 360; the attribute
     * array is recycled even if a read throws.
     */
    private void init(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.CircleView);
        try {
            radius = typedArray.getInteger(R.styleable.CircleView_cvRadius, 0);
            fillColor = typedArray.getColor(R.styleable.CircleView_cvFillColor,
                    getContext().getResources().getColor(R.color.Black));
            strokeColor = typedArray.getColor(R.styleable.CircleView_cvStrokeColor,
                    getContext().getResources().getColor(R.color.Black));
            endAngle = typedArray.getInteger(R.styleable.CircleView_cvAngleEnd, 360);
            startAngle = typedArray.getInteger(R.styleable.CircleView_cvAngleStart, 0);
        } finally {
            typedArray.recycle();
        }
        // Placeholder box, replaced on the first onMeasure.
        circleArc = new RectF(0, 0, 50, 50);
        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setStyle(Paint.Style.FILL);

        circleStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circleStrokePaint.setStyle(Paint.Style.STROKE);
        circleStrokePaint.setStrokeWidth(2.0f);
    }

    /**
     * invalidate belongs on the main thread; from other threads postInvalidate queues the request
     * there.
     */
    private void needsRedraw() {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            invalidate();
        }
        else {
            postInvalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        circlePaint.setColor(fillColor);
        circleStrokePaint.setColor(strokeColor);
        // endAngle is passed as Canvas's sweep argument, so the defaults 0 and 360 draw a full
        // disc, and useCenter true closes partial arcs into a wedge. The stroke is drawn second so
        // it lies over the fill.
        canvas.drawArc(circleArc, startAngle, endAngle, true, circlePaint);
        canvas.drawArc(circleArc, startAngle, endAngle, true, circleStrokePaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // keep at least 1 pixel of padding on each side
        int paddingLeft = Math.max(getPaddingLeft(), 1);
        int paddingTop = Math.max(getPaddingTop(), 1);
        int paddingRight = Math.max(getPaddingRight(), 1);
        int paddingBottom = Math.max(getPaddingBottom(), 1);

        // radius also includes a 1 pixel stroke, so subtract it from the dimension
        int dimensions = Math.max((radius * 2) - 2, 0);

        // The radius attribute matters only when both modes are UNSPECIFIED, because radius is
        // recomputed below on every measure. For example, radius 10 and zero padding: padding
        // becomes 1 per side, dimensions is 18, and width and height are 20. That leaves 18 by 18
        // of space and radius 10 again.
        int requestedWidth;
        if (widthMode == MeasureSpec.UNSPECIFIED) {
            // content width is requested
            if (heightMode == MeasureSpec.UNSPECIFIED) {
                // neither width nor height specified, base on circle dimensions
                requestedWidth = dimensions + paddingLeft + paddingBottom;
            }
            else {
                // use height because we want a square, so use for width since it was unspec
                requestedWidth = heightSize;
            }
        }
        else {
            // width is specified, use it
            requestedWidth = widthSize;
        }

        int requestedHeight;
        if (heightMode == MeasureSpec.UNSPECIFIED) {
            requestedHeight = requestedWidth;
        }
        else {
            // use height
            requestedHeight = heightSize;
        }

        // With exact specs of 100 by 60 and 1-pixel padding, the space is 98 by 58, the square
        // side is 58, and the box starts at x 21, y 1.
        int availableWidth = requestedWidth - paddingLeft - paddingRight;
        int availableHeight = requestedHeight - paddingBottom - paddingTop;

        // we are a square, so choose the smallest dimension allocated
        int circleSquareBoundary = Math.min(availableWidth, availableHeight);

        // circle must include a 1 pixel stroke, so include it here
        radius = (circleSquareBoundary + 2) / 2; // have 1 pixel for stroke on each side

        setMeasuredDimension(requestedWidth, requestedHeight);

        // center the square within the available area
        float circleArcX = paddingLeft + (availableWidth - circleSquareBoundary) / 2.0f;
        float circleArcY = paddingTop + (availableHeight - circleSquareBoundary) / 2.0f;
        circleArc.set(circleArcX, circleArcY, circleArcX + circleSquareBoundary,
                circleArcY + circleSquareBoundary);
    }

    /**
     * Fill and stroke take the same color.
     */
    public void setColor(int color) {
        this.fillColor = color;
        this.strokeColor = color;
        needsRedraw();
    }

    public void setFillColor(int color) {
        this.fillColor = color;
        needsRedraw();
    }

    public void setStrokeColor(int color) {
        this.strokeColor = color;
        needsRedraw();
    }
}
