/*
 * Stand-in for com.innovattic.font.FontButton (Innovattic font library, not served by any Maven
 * repository): a Button that shows the font family named by its flFont attribute (styleable
 * Fonts), loaded through TypefaceManager in the style the view asks for.
 */
package com.innovattic.font;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class FontButton extends Button {

    /** Family named by flFont; null keeps the platform's typeface handling. */
    private String font;

    public FontButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public FontButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        font = TypefaceManager.readFont(this, attrs, defStyleAttr);
        if (font != null) {
            setTypeface(getTypeface(), TypefaceManager.currentStyle(getTypeface()));
        }
    }

    /**
     * With a family set, a style change (e.g. setTypeface(null, Typeface.BOLD)) picks that style of
     * the family instead of the platform default font.
     */
    @Override
    public void setTypeface(Typeface tf, int style) {
        Typeface familyTypeface = TypefaceManager.getInstance().getTypeface(font, style);
        if (familyTypeface != null) {
            super.setTypeface(familyTypeface, Typeface.NORMAL);
        } else {
            super.setTypeface(tf, style);
        }
    }
}
