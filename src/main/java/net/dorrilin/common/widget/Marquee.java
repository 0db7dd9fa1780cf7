/*
 * Rotates a ViewFlipper through story item views and, on a persisted schedule, shows ad items
 * between them. Rotation runs only while the window is visible, startFlipping has been called and
 * the user is present. updateRunning starts or cancels a self-reposting FLIP_MSG loop on a
 * handler. On each tick, tick() decides between the next ad and the next story. The ad countdown
 * counters live in SettingsManager, so they carry over between marquee instances. Item images load
 * through Picasso. Each item's ViewSwitcher shows child 0 while the image loads and child 1 once
 * it finishes or fails.
 */
package net.dorrilin.common.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.picasso.transformations.CropTransformation;

import net.dorrilin.common.Api;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.R;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Advertisement;
import net.dorrilin.common.util.FontUtil;

public class Marquee extends RelativeLayout {

	/**
	 * Notified when the marquee as a whole is clicked.
	 */
	public static interface Delegate {
		public void marqueeClicked(Marquee marquee);
	}
	private static final int FLIP_MSG = 1;

	/**
	 * One item view reused for every ad, appended to the flipper after all story views.
	 */
	private View adView;
	private int adFrequency = 0;
	private int adIndex = 0;
	private List<Advertisement> ads = null;
	/**
	 * Milliseconds between ticks, also used as the delay before the first tick.
	 */
	private int flipInterval = 5000; // 5 seconds;
	private List<View> itemViews = new ArrayList<View>();
	/**
	 * True while a FLIP_MSG loop is pending; it follows mVisible, mStarted and mUserPresent
	 * through updateRunning.
	 */
	private boolean mRunning = false;
	private boolean mStarted = false;
	private Delegate delegate;
	private MarqueeHandler mHandler;
	private boolean mVisible;
	private boolean mUserPresent = true; // assume yes initially

	/**
	 * Screen off pauses rotation and unlock resumes it; the receiver is registered with mHandler,
	 * so onReceive runs on that handler's thread.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				mUserPresent = false;
				updateRunning();
			} else if (Intent.ACTION_USER_PRESENT.equals(action)) {
				mUserPresent = true;
				updateRunning();
			}
		}
	};

	private Advertisement currentAd;
	/**
	 * Index into itemViews, and into the flipper, of the story last shown.
	 */
	private int tsIndex = 0;
	private ViewFlipper viewFlipper;

	private static class MarqueeHandler extends Handler {
		/**
		 * A weak reference, so queued messages do not keep a detached marquee alive.
		 */
		private WeakReference<Marquee> marquee;

		public MarqueeHandler(Marquee marquee) {
			this.marquee = new WeakReference<Marquee>(marquee);
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == FLIP_MSG) {
				Marquee m = marquee.get();
				if (m != null) {
					// Each handled message reposts the next one, so the loop ends only when
					// mRunning is false here or removeMessages cancels it.
					if (m.mRunning) {
						if (m.tick()) {
							m.showAd();
						} else {
							m.showNextStory();
						}

						msg = obtainMessage(FLIP_MSG);
						sendMessageDelayed(msg, m.flipInterval);
					}
				}

			}
		}
	}

	public Marquee(Context context, AttributeSet attrs) {
		super(context, attrs);

		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (delegate != null)
					delegate.marqueeClicked(Marquee.this);
			}
		});
	}

	/**
	 * Flipper getter with lazy init.
	 */
	public ViewFlipper getViewFlipper() {
		if (viewFlipper == null) {
			// Resolved once from the layout; R.id.flipper must be among this view's descendants.
			viewFlipper = (ViewFlipper) findViewById(R.id.flipper);
		}
		return viewFlipper;
	}

	public void addItem(View item) {
		itemViews.add(item);
		// Inserting at size - 1 keeps story views ahead of the ad view, so flipper index
		// itemViews.size() always addresses the ad view.
		getViewFlipper().addView(item, itemViews.size() - 1);
	}

	public View createMarqueeItem() {
		// The flipper is passed for layout params only; the view is not attached until addItem or
		// showAd adds it.
		View v = LayoutInflater.from(getContext()).inflate(R.layout.marquee_item, getViewFlipper(), false);
		if (v != null) {
			fillViewHolder(v);
		}
		
		return v;
	}

	private MarqueeItemViewHolder fillViewHolder(View v) {
		MarqueeItemViewHolder vh = new MarqueeItemViewHolder();

		vh.toggle = (ViewSwitcher)v.findViewById(R.id.toggle);
		vh.background = (ImageView) v.findViewById(R.id.image);
		vh.title = (TextView) v.findViewById(R.id.article_title);

		// Set customized fonts
		vh.title.setTypeface(FontUtil.marqueeTitleFont());
		
		TextView topStories = (TextView) v.findViewById(R.id.top_stories);
		topStories.setTypeface(FontUtil.topStoriesFont());

		// Put the holder as the tag
		v.setTag(vh);

		return vh;
	}

	public Advertisement getDisplayedAd() {
		return this.currentAd;
	}

	public int getDisplayedTopStoryIndex() {
		return tsIndex;
	}

	public View getItem(int index) {
		// Indexes at or past the end give null; negative ones throw.
		if (index < itemViews.size())
			return itemViews.get(index);
		else
			return null;
	}

	public int getItemCount() {
		return itemViews.size();
	}

	public boolean isShowingAd() {
		return currentAd != null;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		final IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);

		if (mHandler == null) {
			mHandler = new MarqueeHandler(this);
		}

		getContext().registerReceiver(mReceiver, filter, null, mHandler);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Cleared before updateRunning so detaching cancels any pending flip.
		mVisible = false;
		getContext().unregisterReceiver(mReceiver);
		updateRunning();
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		mVisible = visibility == View.VISIBLE;
		updateRunning();
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		// Focus changes are ignored; running depends only on visibility, start state and user
		// presence.
		return;
	}

	public void populateMarqueeItem(View view, Advertisement ad) {
		MarqueeItemViewHolder vh = (MarqueeItemViewHolder)view.getTag(); 
		vh.title.setText(ad.getTitle());

		vh.imageUrl = null;
		// An invalid URL leaves imageUrl null, which clears the image instead of loading one.
		if (PLUtil.validateString(ad.getImageUrl())) {
			vh.imageUrl = ad.getImageUrl();
		}
		updateMarqueeImage(view);
	}

	private void updateMarqueeImage(final View v) {
		if (v == null) {
			return;
		}
		
		final MarqueeItemViewHolder tag = (MarqueeItemViewHolder)v.getTag();
		tag.toggle.setDisplayedChild(0);
		
		tag.background.setBackgroundColor(tag.backgroundColor);		
		
		// For a 900 by 300 view, the image is scaled to 300 wide and cropped to 300 by 100, top
		// and horizontally centered.
		if (tag.imageUrl != null && v.getWidth() > 0) {
			final int x = (int)(v.getWidth() * .33f);
			final int y = (int)(v.getHeight() * .33f);

			// Get the background image using Picasso
			Picasso.get()
				.load(tag.imageUrl)
				.resize(x, 0) // Width and maintain aspect ratio.
				.transform(new CropTransformation(x, y, 
					CropTransformation.GravityHorizontal.CENTER,
					CropTransformation.GravityVertical.TOP))
				.into(tag.background, new com.squareup.picasso.Callback() {
					@Override
					public void onSuccess() {
						// Normalize scale type after crop
						tag.background.setScaleType(ImageView.ScaleType.FIT_XY);
						tag.toggle.setDisplayedChild(1);
					}
					@Override
					public void onError(Exception e) {
						Log.e("Picasso exception", String.valueOf(e.getMessage()));
						tag.toggle.setDisplayedChild(1);
					}
				});
		} else if (tag.imageUrl != null  && v.getWidth() == 0) {
			v.post(new Runnable() {
				@Override
				public void run() {
					updateMarqueeImage(v);
				}
			});
		} else {
			tag.background.setImageDrawable(null);
			tag.toggle.setDisplayedChild(1);
		}
	}

	/**
	 * Removing at start len times works because the list shifts down; start 2 and len 3 removes
	 * the old items 2, 3 and 4, the same range the flipper drops.
	 */
	public void removeItems(int start, int len) {

		// Remove views
		for (int i = len; i > 0; --i) {
			itemViews.remove(start);
		}
		getViewFlipper().removeViews(start, len);
	}

	public void setAds(List<Advertisement> ads, int adFrequency) {
		this.ads = ads;
		this.adFrequency = adFrequency;
		// The rotation starts again from the first ad of the new list.
		this.adIndex = 0;
	}

	public void setDelegate(Delegate delegate) {
		this.delegate = delegate;
	}
	
	private void showAd() {
		currentAd = ads.get(adIndex);
		// An impression is recorded every time an ad is shown.
		Api.AdvertisementTrackEvent(Advertisement.Event.IMPRESSION, currentAd.getId());
		if (adView == null) {
			adView = createMarqueeItem();
			// createMarqueeItem has just called getViewFlipper, so the field is set here.
			viewFlipper.addView(adView);
		}

		populateMarqueeItem(adView, currentAd);
		getViewFlipper().setDisplayedChild(itemViews.size());

		// Ads cycle in order; with three ads the index runs 0, 1, 2, 0.
		adIndex = (adIndex + 1) % ads.size();
	}

	private void showNextStory() {
		// Clearing currentAd makes isShowingAd false; after an ad, rotation resumes with the story
		// after the one shown before it.
		currentAd = null;

		if (itemViews.isEmpty())
			return;

		// Wraps around; with 4 stories, index 3 moves to 0.
		tsIndex = (tsIndex + 1) % itemViews.size();
		getViewFlipper().setDisplayedChild(tsIndex);
		updateMarqueeImage(getViewFlipper().getCurrentView());
	}

	public void startFlipping() {
		mStarted = true;
		updateRunning();
		// Loads the current item's image now instead of waiting for the first tick.
		updateMarqueeImage(getViewFlipper().getCurrentView());
	}

	public void stopFlipping() {
		mStarted = false;
		updateRunning();
	}

	private boolean tick() {
		int nextAdTick;
		int ticksLeftOnPage;

		// short circuit
		if (adFrequency == 0 || !PLUtil.validateCollection(ads))
			return false;

		// Decrement ticksLeftOnPage
		ticksLeftOnPage = SettingsManager.getInteger(Setting.AdvertisementTicksLeftOnPage, -1);
		nextAdTick = SettingsManager.getInteger(Setting.AdvertisementTicksUntilNextAd, -1);
		if (nextAdTick == -1) {
			nextAdTick = PLUtil.generateAdvertisementIndex(0, adFrequency, Advertisement.Location.TOP_STORIES);
			ticksLeftOnPage = adFrequency;
		} else {
			--ticksLeftOnPage;
			--nextAdTick;
		}
		SettingsManager.setInteger(Setting.AdvertisementTicksLeftOnPage, ticksLeftOnPage);
		SettingsManager.setInteger(Setting.AdvertisementTicksUntilNextAd, nextAdTick);

		// The page counter restarts at adFrequency each time it runs out.
		if (ticksLeftOnPage == 0) {
			// Reset if 0
			ticksLeftOnPage = adFrequency;
			SettingsManager.setInteger(Setting.AdvertisementTicksLeftOnPage, ticksLeftOnPage);
		}

		// When the ad countdown hits 0, the next one is set past the rest of this page. With
		// adFrequency 5 and stored counters 1 and 1, both become 0, the page resets to 5, the next
		// ad tick is a new draw plus 5, and true is returned.
		if (nextAdTick == 0) {
			nextAdTick = PLUtil.generateAdvertisementIndex(0, adFrequency, Advertisement.Location.TOP_STORIES);
			nextAdTick += ticksLeftOnPage;
			SettingsManager.setInteger(Setting.AdvertisementTicksUntilNextAd, nextAdTick);
			return true;
		}

		return false;
	}

	private void updateRunning() {
		boolean running = mVisible && mStarted && mUserPresent;
		// Acts only on a change, so repeated calls never queue a second message.
		if (running != mRunning) {
			if (running) {
				PLLog.debug("Starting marquee");
				Message m = mHandler.obtainMessage(FLIP_MSG);
				mHandler.sendMessageDelayed(m, flipInterval);
			} else {
				PLLog.debug("Stopping marquee");
				mHandler.removeMessages(FLIP_MSG);
			}
			mRunning = running;
		}
	}
}
