/*
 * A vertical settings row that inflates setting_row into itself and shows a name in text1 and a
 * value in text2. Both texts are first taken from the PLSettingRow styleable attributes and can
 * later be replaced through the setters. Disabling the row also disables every child and dims both
 * lines.
 */
package net.dorrilin.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.dorrilin.common.R;

public class PLSettingRow extends LinearLayout{

	private TextView line1;
	private TextView line2;

	public PLSettingRow(Context context) {
		// The cast selects the AttributeSet constructor, because a bare null would match the
		// String overload too.
		this(context, (AttributeSet) null);
	}

	public PLSettingRow(Context context, String name) {
		this(context, (AttributeSet) null);
		// Runs after init has filled the row, so the given name replaces any settingName attribute
		// text.
		setSettingName(name);
	}

	public PLSettingRow(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(getContext().obtainStyledAttributes(attrs, R.styleable.PLSettingRow));
	}

	public PLSettingRow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(getContext().obtainStyledAttributes(attrs, R.styleable.PLSettingRow));
	}

	/**
	 * The layout must be inflated before the findViewById calls. The divider stays visible unless
	 * showDivider is explicitly false, since its default is true. The TypedArray is recycled here,
	 * so callers must not use it afterwards.
	 */
	private void init(TypedArray attrs) {
		setOrientation(VERTICAL);
		LayoutInflater.from(getContext()).inflate(R.layout.setting_row, this, true);

		line1 = (TextView) findViewById(android.R.id.text1);
		line2 = (TextView) findViewById(android.R.id.text2);

		line1.setText(attrs.getText(R.styleable.PLSettingRow_settingName));
		line2.setText(attrs.getText(R.styleable.PLSettingRow_settingValue));

		if (!attrs.getBoolean(R.styleable.PLSettingRow_showDivider, true)) {
			findViewById(R.id.divider).setVisibility(View.GONE);
		}

		attrs.recycle();
	}

	public void setSettingName(String name) {
		line1.setText(name);
	}

	public void setValue(String value) {
		line2.setText(value);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setEnabled(enabled);
		}
		// The colour is chosen from isEnabled() after the super call, so it matches the state just
		// set: a tertiary light text colour when disabled and a primary one when enabled.
		int color = !isEnabled() ?
				getContext().getResources().getColor(android.R.color.tertiary_text_light) :
				getContext().getResources().getColor(android.R.color.primary_text_light) ;

		line1.setTextColor(color);
		line2.setTextColor(color);
	}

}
