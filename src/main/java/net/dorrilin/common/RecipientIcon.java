/*
 * Avatar view that shows text such as initials or a name, a network image cropped to an oval with
 * a white border, or a single FontAwesome glyph for a group. The child views are inflated once,
 * and size, style, value and text sizes come from XML attributes when they are given. loadView
 * applies the current style and value to the children and clears the highlight border. initPerson,
 * initGroup and initCourse change the style and value and then call it again. Measuring forces the
 * view and every child to the stored width and height.
 */
package net.dorrilin.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.dorrilin.common.widget.PLNetworkImageView;

public class RecipientIcon extends LinearLayout {
	/**
	 * Shared by all instances, so a bitmap loaded for one icon can serve the others.
	 */
	private static LruCache<String, Bitmap> cache = PLBitmapCache.buildCache();
	private static String namespace = "http://schemas.android.com/apk/res";

	/**
	 * Border width given to the image view in the person style.
	 */
	final int BORDER_FRAME_WIDTH = 6;
	final Point POINTZERO = new Point(0, 0);
	/**
	 * Crop offset for portrait images, used with top-center gravity.
	 */
	final Point DEFAULT_PORTRAIT_CROP_OFFSET = new Point(0, 20);
	final int ROUNDED_RADIUS = 12;

	private int height;
	private int width;
	/**
	 * 0 is text, 1 is image, 2 is a FontAwesome glyph; any other value leaves the children
	 * unchanged.
	 */
	private int style;
	private int highlight;
	private int textHeight;
	private int faHeight;

	/**
	 * Guards the inflate and attribute reading, so a later inflateView call only reloads and
	 * resizes.
	 */
	private boolean isInitialized = false;

	private String value;

	private View textBackground;
	private TextView textView;
	private View imageContainer;
	private PLNetworkImageView imageView;
	private TextView fontAwesomeView;
	private View mainLayer;
	private View contentLayer;

	private LayerDrawable layerDrawable;
	private GradientDrawable gradientDrawable;

	private Context mContext;

	/**
	 * Reads no attributes, so the icon keeps the default style and size; initPerson, initGroup or
	 * initCourse then set what it shows.
	 */
	public RecipientIcon(Context context) {
		super(context);
		inflateView(context, null);
	}

	public RecipientIcon(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		inflateView(context, attributeSet);
	}

	public RecipientIcon(Context context, AttributeSet attributeSet, int defStyle) {
		super(context, attributeSet, defStyle);
		inflateView(context, attributeSet);
	}
	
	protected void inflateView(Context context, AttributeSet attributeSet) {
		mContext = context;

		if (!isInitialized) {
			LayoutInflater.from(context).inflate(R.layout.recipient_icon, this);
			textBackground = findViewById(R.id.textBackground);
			textView = (TextView) findViewById(R.id.text);
			imageView = (PLNetworkImageView) findViewById(R.id.image);
			imageContainer = findViewById(R.id.image_container);
			mainLayer = findViewById(R.id.recipient_icon_frame);
			contentLayer = findViewById(R.id.recipient_icon_content);
			fontAwesomeView = (TextView) findViewById(R.id.font_awesome);
	
			layerDrawable = (LayerDrawable)mainLayer.getBackground();
			gradientDrawable = (GradientDrawable)layerDrawable.findDrawableByLayerId(R.id.highlight_border);
			isInitialized = true;
			
			TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(
				attributeSet,
				R.styleable.RecipientIcon,
				0, 0
			);
			try {
				height = styledAttributes.getDimensionPixelSize(R.styleable.RecipientIcon_height, 0);
				width = styledAttributes.getDimensionPixelSize(R.styleable.RecipientIcon_width, 0);
				style = styledAttributes.getInt(R.styleable.RecipientIcon_style, 0);
				value = styledAttributes.getString(R.styleable.RecipientIcon_value);
				highlight = styledAttributes.getInt(R.styleable.RecipientIcon_highlight, -1);
				
				textHeight = styledAttributes.getDimensionPixelSize(R.styleable.RecipientIcon_textHeight, 0);
				faHeight = styledAttributes.getDimensionPixelSize(R.styleable.RecipientIcon_faHeight, 0);
				
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Recycled in finally so the array is returned even when a read throws.
				styledAttributes.recycle();
			}			
			
		}
		
		loadView();

		LinearLayout.LayoutParams params;
		// Puts the stored width and height into the view's layout params, creating the params when
		// the view has none yet.
		params = (LinearLayout.LayoutParams)getLayoutParams();
		if (params == null) {
			params = new LinearLayout.LayoutParams(width, height);
			setLayoutParams(params);
		} else {
			params.height = height;
			params.width = width;
			setLayoutParams(params);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Ignores the parent's measure specs and forces the stored size, then measures every child
		// at exactly that size.
		setMeasuredDimension(width, height);
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			child.measure(
				MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY), 
				MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY)
			);
		}
	}
	
	public void loadView() {

		// The frame is resized only when a height was set, and its params must be LinearLayout
		// params.
		if (this.height != 0) {
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)mainLayer.getLayoutParams();
			layoutParams.height = this.height;
			layoutParams.width = this.width;
			mainLayer.setLayoutParams(layoutParams);
		}

		// width / height is integer division, so 60 by 40 gives 1.0 and 40 by 60 gives 0.0.
		float ratio = height == 0 ? 1f : width / height;
		
		switch (style) {
			case 0: // text
				textBackground.setVisibility(VISIBLE);
				textView.setVisibility(VISIBLE);
				textView.setText(value);
				imageContainer.setVisibility(GONE);
				fontAwesomeView.setVisibility(GONE);
				if (textHeight > 0) {
					textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textHeight);
				}
				break;
			
			case 1: // person (image)
			    // In the layout editor, a text placeholder is shown instead of loading the image.
			    if (isInEditMode()) {
					textBackground.setVisibility(VISIBLE);
					textView.setVisibility(VISIBLE);
					textView.setText("...");
					imageContainer.setVisibility(GONE);
					fontAwesomeView.setVisibility(GONE);
                }
                else {

                    textBackground.setVisibility(GONE);
                    imageContainer.setVisibility(VISIBLE);
                    imageView.setOval(ratio, DEFAULT_PORTRAIT_CROP_OFFSET, PLBitmapLoader.Gravity.TOPCENTER);
                    imageView.setBorder(BORDER_FRAME_WIDTH, Color.WHITE);
                    imageView.setCache(cache);
                    imageView.setDefaultImageResId(R.drawable.blank_image);
                    imageView.overwriteImageUrl(value);
                }
				break;
				
			case 2: // group
				textBackground.setVisibility(VISIBLE);
				textView.setVisibility(GONE);
				imageContainer.setVisibility(GONE);
				fontAwesomeView.setVisibility(VISIBLE);
				fontAwesomeView.setText(value);
				if (faHeight > 0) {
					fontAwesomeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, faHeight);
				}
				// The font is read from assets at run time on every call, and never in the layout
				// editor.
				if (isInEditMode() == false) {
					Typeface font = Typeface.createFromAsset(mContext.getAssets(), "fonts/fontawesome.ttf");
					fontAwesomeView.setTypeface(font);
				}
				
				break;
			
		}
		
		// Every loadView resets the border to transparent, so a highlight must be set again after
		// any init call.
		turnOffHighlight();
	}

	/**
	 * An image url wins; otherwise the initials, then letters from the name, then n/a. The name Jo
	 * Ray gives JR, while Plato, or a name ending in a space, gives only the first letter.
	 */
	public void initPerson(String imageUrl, String initials, String name) {
		if (PLUtil.validateString(imageUrl)) {
			style = 1;
			value = imageUrl;
		} else {
			style = 0;
		    if (PLUtil.validateString(initials)) {
		        value = initials;
            } else if (PLUtil.validateString(name)) {
                value = "" + name.charAt(0);

                int lastSpace = name.lastIndexOf(' ');
                if (lastSpace > 0 && lastSpace < name.length() - 1) {
                    value += name.charAt(lastSpace + 1);
                }
            } else {
    			value = "n/a";
            }
		}

		loadView();
	}

	public void initGroup(int fontAwesomeResourceID) {
		style = 2;
		// The resource string becomes the text drawn in the glyph view.
		value = getResources().getString(fontAwesomeResourceID);
		loadView();
	}

	/**
	 * Course icons show the whole name as text, not initials.
	 */
	public void initCourse(String name) {
		style = 0;
		value = name;
		loadView();
	}

	/**
	 * Colors the highlight_border layer of the frame background; transparent hides it.
	 */
	public void turnOffHighlight() {
		gradientDrawable.setColor(Color.TRANSPARENT);
	}

	public void setHighlight(int color) {
		gradientDrawable.setColor(color);
	}
	
}
