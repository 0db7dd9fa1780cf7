/*
 * An ImageView that loads its picture from a URL through PLBitmapLoader, drawn plain, with rounded
 * corners or as an oval, with an optional cache, placeholder and border. The shape, border and
 * cache setters only store values, and they take effect at the next load, which setImageUrl,
 * overwriteImageUrl and a layout URL start. Each load cancels the previous loader, and detaching
 * also cancels it. With no URL, the default resource is shown instead.
 */
package net.dorrilin.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.LruCache;
import android.widget.ImageView;

import net.dorrilin.common.PLBitmapLoader;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.R;

/**
 * Provides networked image view with LRU caching
 * 
 */
public class PLNetworkImageView extends ImageView implements PLUtil.BitmapLoadedCallback {

	/**
	 * Null means no remote image; load then shows mDefaultResID.
	 */
	private String mImageUrl;

	/**
	 * Passed to each loader as it stands, and stays null until setCache is called.
	 */
	private LruCache<String, Bitmap> mCache;

	/**
	 * Placeholder shown while loading and the image shown with no URL; 0 when the attribute is
	 * absent.
	 */
	private int mDefaultResID;

	private PLBitmapLoader mBitmapLoader;

	/**
	 * Corner radius used only when drawing rounded.
	 */
	private float radius = 0;
	private boolean drawOval = false;
	/**
	 * At most one of drawOval and drawRounded is true; with neither, the plain load is used.
	 */
	private boolean drawRounded = false;
	private PLBitmapLoader.Gravity gravity;
	private Point offset;
	/**
	 * Passed to the loader in both oval and rounded mode.
	 */
	private float aspectRatio = 0;
	/**
	 * Applied only on the oval path in load.
	 */
	private int borderWidth;
	private int borderColor;

	public PLNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.PLNetworkImageView);
		try {
			mImageUrl = a.getString(R.styleable.PLNetworkImageView_imageUrl);
			mDefaultResID = a.getResourceId(R.styleable.PLNetworkImageView_defaultResId, 0);
		} finally {
			a.recycle();
		}
		// A URL from the layout is loaded right away, as the setters would.
		if (mImageUrl != null) {
			load();
		}
	}

	/**
	 * Stores the radius only; nothing reloads.
	 */
	public void setRadius(float radius) {
		this.radius = radius;
	}

	public void setOval(float aspectRatio, Point offset, PLBitmapLoader.Gravity gravity) {
		this.aspectRatio = aspectRatio;
		this.offset = offset;
		this.gravity = gravity;
		drawOval = true;
		drawRounded = false;
	}

	public void setRounded(float radius, float aspectRatio, Point offset, PLBitmapLoader.Gravity gravity) {
		this.radius = radius;
		this.aspectRatio = aspectRatio;
		this.offset = offset;
		this.gravity = gravity;
		drawOval = false;
		drawRounded = true;
	}

	/**
	 * Stores the values for the next oval load; the rounded and plain paths do not pass them.
	 */
	public void setBorder(int borderWidth, int borderColor) {
		this.borderWidth = borderWidth;
		this.borderColor = borderColor;
	}

	public PLNetworkImageView(Context context) {
		this(context, null);
	}

	public PLNetworkImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Picks the loader from the flags, with oval checked before rounded, and keeps it so that a
	 * later load or a detach can cancel it.
	 */
	private void load() {
		if (mBitmapLoader != null) {
			mBitmapLoader.cancel();
		}
		if (mImageUrl == null) {
			this.setImageResource(mDefaultResID);
		} else if (drawOval) {
			mBitmapLoader = PLBitmapLoader.getLoader(mImageUrl, 0, 0).intoImageView(this).withCallback(this).withPlaceholderID(mDefaultResID).withCache(mCache).withBorder(borderWidth, borderColor).loadOval(aspectRatio, offset, gravity);
		} else if (drawRounded) {
			mBitmapLoader = PLBitmapLoader.getLoader(mImageUrl, 0, 0).intoImageView(this).withCallback(this).withPlaceholderID(mDefaultResID).withCache(mCache).loadRounded(radius, aspectRatio, offset, gravity);
		} else {
			mBitmapLoader = PLBitmapLoader.getLoader(mImageUrl, 0, 0).intoImageView(this).withCallback(this).withPlaceholderID(mDefaultResID).withCache(mCache).load();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mBitmapLoader != null) {
			mBitmapLoader.cancel();
		}
	}

	public void setCache(LruCache<String, Bitmap> cache) {
		mCache = cache;
	}

	/**
	 * With a URL set, the new resource is only used as the placeholder at the next load.
	 */
	public void setDefaultImageResId(int defaultImage) {
		if (defaultImage != mDefaultResID) {
			mDefaultResID = defaultImage;
			if (mImageUrl == null) {
				this.setImageResource(defaultImage);
			}
		}
	}

	/**
	 * The same URL again does nothing, while null always reloads and shows the default resource.
	 */
	public void setImageUrl(String url) {
		if (url == null) {
			mImageUrl = null;
			load();
		} else if (!url.equals(mImageUrl)) {
			mImageUrl = url;
			load();
		}
	}

	/**
	 * Reloads even for an unchanged URL, for example to apply new shape or border settings.
	 */
	public void overwriteImageUrl(String url) {
		mImageUrl = url;
		load();
	}

	/**
	 * The loader is given this view through intoImageView, and this callback adds nothing.
	 */
	@Override
	public void bitmapLoaded(String url, Bitmap image) {
	}
}
