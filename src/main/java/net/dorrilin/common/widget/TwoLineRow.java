/*
 * A View that holds two text lines and an Emphasis value, set through plain setters. It defines no
 * drawing or measuring of its own.
 */
package net.dorrilin.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class TwoLineRow extends View {

	/**
	 * Which line is emphasised; a new row starts with NONE.
	 */
	public static enum Emphasis {NONE, TOP, BOTTOM}

	private String 			line1;
	private String 			line2;
	private Emphasis		emphasis = Emphasis.NONE;

	public TwoLineRow(Context context) {
		// Passes null attributes and style 0 to the three-argument constructor.
		this(context, null, 0);
	}

	public TwoLineRow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TwoLineRow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setLine1(String line1) {
		this.line1 = line1;
	}

	public void setLine2(String line2) {
		this.line2 = line2;
	}

	public void setEmphasis(Emphasis emphasis) {
		this.emphasis = emphasis;
	}

}
