/*
 * Inflates a layout holding a main view and a thumb view, colours them from the stiBackground and
 * stiIndicator attributes, and moves the thumb by rewriting its left margin. Both move methods
 * cast the thumb's layout params to MarginLayoutParams, so the thumb's parent in the inflated
 * layout must supply margin-capable params; each call then requests a new layout. onLayout records
 * the view's size whenever its bounds change.
 */
package net.dorrilin.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class SlidingTabIndicator extends LinearLayout {

    protected int resource = R.layout.sliding_tab_indicator;

    View main_view;
    View thumb;

    int indicatorColor;
    int backgroundColor;
    int width;
    int height;

    public SlidingTabIndicator(Context context) {
        this(context, null);
    }

    public SlidingTabIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(resource, this);
        main_view = findViewById(R.id.mainView);
        thumb=findViewById(R.id.thumb);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingTabIndicator);
        try {
            // -1 means the attribute was not set
            backgroundColor = a.getColor(R.styleable.SlidingTabIndicator_stiBackground, -1);
            indicatorColor = a.getColor(R.styleable.SlidingTabIndicator_stiIndicator, -1);
            // Opaque white (0xFFFFFFFF) equals -1 as an int, so it is treated as unset and never
            // applied.
            if (backgroundColor != -1)
                main_view.setBackgroundColor(backgroundColor);
            if (indicatorColor != -1)
                thumb.setBackgroundColor(indicatorColor);
        }
        finally {
            a.recycle();
        }
    }

    /**
     * Only the left margin changes and the thumb keeps its width, unlike moveTo; setMargins takes
     * pixels, so distance is in pixels.
     */
    public void moveRelativeTo(int distance){
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) thumb.getLayoutParams();
        p.setMargins(distance, p.topMargin, p.rightMargin, p.bottomMargin);
        thumb.requestLayout();
    }

    public void moveTo(int position, int width){
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) thumb.getLayoutParams();
        p.width = width;
        p.setMargins(position, p.topMargin, p.rightMargin, p.bottomMargin);
        thumb.requestLayout();
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The size fields change only when the bounds change, so they keep the last laid-out size
        // between layouts.
        if(changed){
            width = getWidth();
            height = getHeight();
        }
    }
}
