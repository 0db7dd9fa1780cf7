/*
 * Holds an attachment's icon, name and size, and whether the name and size are shown. The values
 * start from XML attributes and change through setters. Each setter stores its value, calls
 * invalidate for a redraw and requestLayout for a new measure pass.
 */
package net.dorrilin.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

public class MessageAttachmentView extends View {
    private int mIcon;
    private boolean mShowName;
    private boolean mShowSize;
    private String mName;
    private float mSize;

    public MessageAttachmentView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Only showName, showSize, name and size are read from XML, with defaults false, false,
        // null and 0. The icon stays 0 until setIcon is called.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.MessageAttachmentView, 0, 0);

        try {
            mShowName = a.getBoolean(R.styleable.MessageAttachmentView_showName, false);
            mShowSize = a.getBoolean(R.styleable.MessageAttachmentView_showSize, false);
            mName = a.getString(R.styleable.MessageAttachmentView_name);
            mSize = a.getFloat(R.styleable.MessageAttachmentView_size, 0);
        } finally {
            // Recycled in finally, so the TypedArray is released even if a read throws.
            a.recycle();
        }
    }

    public int getIcon() {
        return mIcon;
    }
    public void setIcon(int icon) {
        mIcon = icon;
        invalidate();
        requestLayout();
    }

    public boolean getShowName() {
        return mShowName;
    }
    public void setShowName(boolean showName) {
        mShowName = showName;
        invalidate();
        requestLayout();
    }

    public boolean getShowSize() {
        return mShowSize;
    }
    public void setShowSize(boolean showSize) {
        mShowSize = showSize;
        invalidate();
        requestLayout();
    }

    public String getName() {
        return mName;
    }
    public void setName(String name) {
        mName = name;
        invalidate();
        requestLayout();
    }

    public float getSize() {
        return mSize;
    }
    public void setSize(float size) {
        mSize= size;
        invalidate();
        requestLayout();
    }
}
