/*
 * Builds a tab label: it reads the title, text colour and all-caps flag from the stiTitle,
 * stiTextColor and stiTextAllCaps attributes, inflates the item layout into itself, and shows the
 * title in its TextView. The constructor must read the attributes before calling inflate, because
 * inflate applies useAllCaps and textColor to the TextView it looks up.
 */
package net.dorrilin.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SlidingTabItem extends LinearLayout {

    protected Context mContext;
    protected boolean isInitialized = false;
    protected int resource = R.layout.sliding_tab_item;
    /**
     * Evaluated once, right after the LinearLayout constructor returns; a later setId does not
     * change this field.
     */
    protected int viewId = this.getId();

    TextView tabItemText;

    protected String text;
    int textColor;
    boolean useAllCaps;

    public SlidingTabItem(Context context) {
        this(context, null);
    }

    public SlidingTabItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingTabItem);
        try {
            useAllCaps = a.getBoolean(R.styleable.SlidingTabItem_stiTextAllCaps, true);
            text = a.getString(R.styleable.SlidingTabItem_stiTitle);
            // A colour of 0 counts as unset, so fully transparent black is never applied in
            // inflate.
            textColor = a.getColor(R.styleable.SlidingTabItem_stiTextColor, 0);
            // A missing or empty title falls back to the text "Sample".
            if (text == null || text.isEmpty())
                text = "Sample";
        } finally {
            a.recycle();
        }
        mContext = context;

        if (!isInitialized) {
            inflate();
            isInitialized = true;
        }

        loadView();
    }

    protected void inflate() {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            inflater.inflate(resource, this);
            tabItemText = (TextView) findViewById(R.id.tab_item_text);
            tabItemText.setAllCaps(useAllCaps);
        if (textColor != 0) tabItemText.setTextColor(textColor);
    }

    protected void loadView() {
        if (isInEditMode()) {
            tabItemText.setText(text);
        } else {
            tabItemText.setText(text);
        }
    }

    public void update() {
    }

}
