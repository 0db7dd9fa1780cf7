/*
 * Draws a red ring whose thickness follows a volume level sent as in-app broadcasts. While
 * attached to a window, the view listens through LocalBroadcastManager for the PL_VOLUME_UPDATE
 * action. On each matching broadcast it stores the float "volume" extra and redraws. onDraw paints
 * a full red disc and covers its centre with a background-coloured disc that is smaller by the
 * volume.
 */
package net.dorrilin.common.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.SurfaceView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class AmplitudeDisplay extends SurfaceView
{
	private static final int LAYOUT_WIDTH = android.R.attr.layout_width;
	
	/**
	 * Senders must use this action and put the level in a float extra named "volume".
	 */
	public static final String PL_VOLUME_UPDATE = "PL_VOLUME_UPDATE";
	
	private static IntentFilter VOLUME_UPDATE_FILTER = new IntentFilter(PL_VOLUME_UPDATE);
	
	/**
	 * The starting ring thickness in pixels, used until the first broadcast arrives.
	 */
	private float volume = 2.0f;
	
	private BroadcastReceiver volumeUpdateReceiver;
	
	private Paint redCircle;
	private Paint mask;
	
	public AmplitudeDisplay(Context context)
	{
		this(context, null);
	}
	
	public AmplitudeDisplay(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public AmplitudeDisplay(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		volumeUpdateReceiver = new VolumeUpdateReceiver();
		
		redCircle = new Paint(Paint.ANTI_ALIAS_FLAG);
		redCircle.setColor(Color.RED);
		
		mask = new Paint(Paint.ANTI_ALIAS_FLAG);
		mask.setColor(context.getResources().getColor(android.R.color.background_light));
		
		// A surface view skips onDraw unless told otherwise, and the ring is drawn there
		setWillNotDraw(false);
	}
	
	/**
	 * @see android.view.View#onAttachedToWindow()
	 */
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// Registering here and unregistering on detach keeps the receiver active only while the
		// view is on screen.
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(volumeUpdateReceiver, VOLUME_UPDATE_FILTER);
	}
	
	/**
	 * @see android.view.View#onDetachedFromWindow()
	 */
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(volumeUpdateReceiver);
	}
	
	/**
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		if (getWidth() > 0)
		{
			// getWidth() / 2 is integer division, so for a width of 101 the result is 50.
			float cx = getWidth() / 2;
			float cy = getHeight() / 2;
			
			// Red disc with a mask on top, leaving a ring whose thickness is the volume
			canvas.drawCircle(cx, cy, cx, redCircle);
			// The cast truncates, so with cx 50 and volume 2.5 the mask radius is 47 and the ring
			// is 3 pixels thick.
			canvas.drawCircle(cx, cy, (int)(cx - volume), mask);
		}
	}
	
	private class VolumeUpdateReceiver extends BroadcastReceiver
	{
		/**
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The action is matched without regard to case, and a missing extra falls back to 2.0.
			if (intent.getAction() != null && intent.getAction().equalsIgnoreCase(PL_VOLUME_UPDATE))
			{
				// The view is redrawn so the ring follows the new volume.
				volume = intent.getFloatExtra("volume", 2.0f);
				invalidate();
			}
		}
	}
}
