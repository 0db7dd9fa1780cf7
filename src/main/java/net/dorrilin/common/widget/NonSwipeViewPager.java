/*
 * ViewPager that ignores touch unless swipeEnabled is set, from the swipeEnabled XML attribute or
 * the setter, false by default, so pages then change only through code.
 */
package net.dorrilin.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import net.dorrilin.common.R;

public class NonSwipeViewPager extends ViewPager {

	private boolean swipeEnabled = false;
	
	public NonSwipeViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, 
				R.styleable.NonSwipeViewPager, 0, 0);
		
		try {
			swipeEnabled = a.getBoolean(R.styleable.NonSwipeViewPager_swipeEnabled, false);
		} finally {
			a.recycle();
		}
	}

	public NonSwipeViewPager(Context context) {
		super(context);
	}
	
	public boolean isSwipeEnabled() {
		return swipeEnabled;
	}
	
	public void setSwipeEnabled(boolean enabled) {
		swipeEnabled = enabled;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// When disabled, super is never called, so the pager neither intercepts nor handles drags.
		return swipeEnabled && super.onInterceptTouchEvent(event);

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return swipeEnabled && super.onTouchEvent(event);
	}

}
