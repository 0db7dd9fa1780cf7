package net.dorrilin.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.innovattic.font.FontTextView;

import net.dorrilin.common.R;

/**
 * Text view that auto adjusts text size to fit within the view. If the text size equals the minimum text size and still
 * does not fit, append with an ellipsis.
 */
public class AutoResizeTextView extends FontTextView
{
	// Minimum text size for this text view
	public static final float MIN_TEXT_SIZE = 20;
	
	// Interface for resize notifications
	public interface OnTextResizeListener
	{
		public void onTextResize(TextView textView, float oldSize, float newSize);
	}
	
	private static final String mEllipsis = "...";
	
	private OnTextResizeListener mTextResizeListener;
	
	// To display the ellipsis symbol to indicate cropped text.
	private boolean mAddEllipsis = true;
	
	private AutoResizeTextViewGroup mTextViewGroup;
	
	private float mSpacingAdd = 0.0f;
	private float mSpacingMult = 1.0f;
	/**
	 * A size of 0 set in the layout attributes overrides this default, which allows shrinking
	 * without a lower bound.
	 */
	private float mMinTextSize = MIN_TEXT_SIZE;
	private float mMaxTextSize = 0;
	private float mTextSize;
	private int mMaxLines = 0;
	
	private boolean mNeedsResize = false;
	
	public AutoResizeTextView(Context context)
	{
		this(context, null);
	}
	
	public AutoResizeTextView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public AutoResizeTextView(Context context, AttributeSet attributeSet, int defaultStyle)
	{
		super(context, attributeSet, defaultStyle);

		// Set up reference to Attribute set initialization values
		TypedArray textViewAttrs = context.getTheme().obtainStyledAttributes(attributeSet, R.styleable.AutoResizeTextView, 0, 0);
		
		try
		{
			// maxLines is read straight from the android namespace because getMaxLines is
			// overridden to return this stored value.
			mMaxLines = attributeSet != null ? attributeSet.getAttributeIntValue("http://schemas.android.com/apk/res/android", "maxLines", 0) : 0;
			mMaxTextSize = Math.max(textViewAttrs.getDimensionPixelSize(R.styleable.AutoResizeTextView_maxTextSize, 0), 0);
			mMinTextSize = Math.max(textViewAttrs.getDimensionPixelSize(R.styleable.AutoResizeTextView_minTextSize, (int) MIN_TEXT_SIZE), 0);
		}
		finally
		{
			textViewAttrs.recycle();
		}
		
		// The inflated text size becomes the starting point for every later resize.
		mTextSize = getTextSize();
	}
	
	/**
	 * Returns the add ellipsis setting flag.
	 */
	public boolean getAddEllipsis()
	{
		return mAddEllipsis;
	}
	
	/**
	 * Sets whether an ellipsis is appended when the text cannot fit at the minimum size.
	 */
	public void setAddEllipsis(boolean addEllipsis)
	{
		mAddEllipsis = addEllipsis;
	}
	
	/**
	 * Returns the current maximum lines setting value (returns 0 if not set).
	 */
	@Override
	public int getMaxLines()
	{
		return mMaxLines;
	}
	
	/**
	 * Stores the maximum line count used for resizing; negative values become 0.
	 */
	@Override
	public void setMaxLines(int maxLines)
	{
		mMaxLines = Math.max(maxLines, 0);
	}
	
	/**
	 * Returns the current maximum text size threshold.
	 */
	public float getMaxTextSize()
	{
		return mMaxTextSize;
	}
	
	/**
	 * Sets the maximum text size threshold.
	 */
	public void setMaxTextSize(float maxTextSize)
	{
		mMaxTextSize = maxTextSize;
		requestLayout();
		invalidate();
	}
	
	/**
	 * Return the current minimum text size threshold.
	 */
	public float getMinTextSize()
	{
		return mMinTextSize;
	}
	
	/**
	 * Sets the minimum text size threshold.
	 */
	public void setMinTextSize(float minTextSize)
	{
		mMinTextSize = minTextSize;
		requestLayout();
		invalidate();
	}
	
	/**
	 * Measure the text laid out at the given width and text size.
	 * 
	 * @param targetText the text to measure.
	 * @param textPaint paint of the text to use.
	 * @param targetWidth width to enforce on the text.
	 * @param textSize size of the text to use for this measurement.
	 * @return A TextInfo object with the height of the laid out text and its line count.
	 */
	private TextInfo getTextInfo(CharSequence targetText, TextPaint textPaint, int targetWidth, float textSize)
	{
		// A copy of the paint is used so that trial sizes do not change the paint the view draws
		// with.
		TextPaint paint = new TextPaint(textPaint);
		paint.setTextSize(textSize);
		StaticLayout result = new StaticLayout(targetText, paint, targetWidth, Layout.Alignment.ALIGN_NORMAL, mSpacingMult, mSpacingAdd, true);
		
		TextInfo info = new TextInfo();
		info.height = result.getHeight();
		info.numLines = result.getLineCount();
		
		return info;
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		// Resizing runs before super.onLayout so the final size is applied in this layout pass.
		if (changed || mNeedsResize)
		{
			int widthLimit = (right - left) - getCompoundPaddingLeft() - getCompoundPaddingRight();
			int heightLimit = (bottom - top) - getCompoundPaddingBottom() - getCompoundPaddingTop();
			resizeText(widthLimit, heightLimit);
		}
		super.onLayout(changed, left, top, right, bottom);
	}

	/**
	 * If the text view size changed, set the force resize flag to true
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		if (w != oldw || h != oldh)
		{
			mNeedsResize = true;
		}
	}
	
	/**
	 * When the text changes, flag a resize and restore the original text size
	 */
	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int after)
	{
		mNeedsResize = true;
		// Restoring the original size first lets new text grow again instead of keeping the size
		// shrunk for the previous text.
		resetTextSize();
	}
	
	/**
	 * Apply a text size dictated by this view's group.
	 *
	 * @param newTextSize incoming text size in pixels.
	 */
	protected void groupTextSizeChanged(float newTextSize)
	{
		// Calls the overridden setTextSize, which reports back to the group; this ends because the
		// group only acts on a strictly smaller size.
		setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
	}
	
	/**
	 * Reset the text to the original size
	 */
	public void resetTextSize()
	{
		if (mTextSize > 0)
		{
			super.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
		}
	}
	
	/**
	 * Resize the text size with default width and height
	 */
	public void resizeText()
	{
		// Uses plain padding, while onLayout subtracts compound padding, so results can differ
		// when drawables are set.
		int widthLimit = (getWidth() - getPaddingLeft() - getPaddingRight());
		int heightLimit = getHeight() - getPaddingBottom() - getPaddingTop();
		resizeText(widthLimit, heightLimit);
	}
	
	/**
	 * Resize the text size with specified width and height
	 * 
	 * @param width
	 * @param height
	 */
	public void resizeText(int width, int height)
	{
		CharSequence rawText = getText();
		
		// Do not resize if the view does not have dimensions or there is no text or if mTextSize has not been initialized
		if (rawText == null || rawText.length() == 0 || height <= 0 || width <= 0 || mTextSize == 0)
		{
			return;
		}
		
		// Get the text view's paint object
		TextPaint textPaint = this.getPaint();
		
		/* Store the current text size */
		float oldTextSize = textPaint.getTextSize();
		
		// If there is a max text size set, use the lesser of that and the default text size
		float targetTextSize = mMaxTextSize > 0 ? Math.min(mTextSize, mMaxTextSize) : mTextSize;
		
		// Get the required text height
		TextInfo textInfo;
		
		CharSequence text;
		
		if (getTransformationMethod() != null)
		{
			text = getTransformationMethod().getTransformation(rawText, this);
		}
		else
		{
			text = rawText;
		}
		
		textInfo = getTextInfo(text, textPaint, width, targetTextSize);
		
		// Until we either fit within our text view or we had reached our min text size, incrementally try smaller sizes
		while (targetTextSize > mMinTextSize && (textInfo.height > height || (mMaxLines > 0 && textInfo.numLines > mMaxLines)))
		{
			targetTextSize = Math.max(targetTextSize - 2, mMinTextSize);
			textInfo = getTextInfo(text, textPaint, width, targetTextSize);
		}
		
		// If we had reached our minimum text size and still don't fit, append with ellipsis
		if (mAddEllipsis && targetTextSize == mMinTextSize && (textInfo.height > height || (mMaxLines > 0 && textInfo.numLines > mMaxLines)))
		{
			// Draw using a static layout
			TextPaint paint = new TextPaint(textPaint);
			// The trimming measures at targetTextSize, the size the text is shown at.
			paint.setTextSize(targetTextSize);
			StaticLayout staticLayout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL, mSpacingMult, mSpacingAdd, false);

			// Check that we have a least one line of rendered text
			if (staticLayout.getLineCount() > 0)
			{
				// Since the line at the specific vertical position would be cut off, we must trim up to the previous line
				int lastLine = staticLayout.getLineForVertical(height) - 1;
				
				// If the text would not even fit on a single line, clear it (can't fit ellipsis either)
				if (lastLine < 0)
				{
					setText("");
				}
				// Otherwise, trim to the previous line and add an ellipsis
				else
				{
					int lastLineStart = staticLayout.getLineStart(lastLine);
					float lastLineWidth = staticLayout.getLineWidth(lastLine);
					int lastLineEnd = staticLayout.getLineEnd(lastLine);
					
					float ellipsisWidth = paint.measureText(mEllipsis);
					
					// Trim characters off until we have enough room to draw the ellipsis
					while (width < (lastLineWidth + ellipsisWidth))
					{
						lastLineEnd--;
						
						// Check the new text width
						String lastLineText = text.subSequence(lastLineStart, lastLineEnd + 1).toString();
						lastLineWidth = paint.measureText(lastLineText);
					}
					
					// Add the ellipsis to the trimmed text
					setText(text.subSequence(0, lastLineEnd) + mEllipsis);
				}
			}
		}
		
		// Set the text size to the target, keeping the reference size that resets start from
		float textSize = mTextSize;
		setTextSize(TypedValue.COMPLEX_UNIT_PX, targetTextSize);
		mTextSize = textSize;

		// Reapplies the stored spacing so the view draws with the same values that were used to
		// measure.
		setLineSpacing(mSpacingAdd, mSpacingMult);
		
		// Notify the text resize listener if attached
		if (mTextResizeListener != null)
		{
			// Called after every resize, even when the size did not change.
			mTextResizeListener.onTextResize(this, oldTextSize, targetTextSize);
		}
		
		// Reset resize flag
		mNeedsResize = false;
	}
	
	/**
	 * Sets the line spacing for this Text view. Does the same things as
	 * {@link TextView#setLineSpacing(float, float)}, but stores also the values in an internal
	 * class in order to resize the text using StaticLayout.
	 *
	 * @param add the value to be added to the line height.
	 * @param mult the value by which the line height should be multiplied.
	 */
	@Override
	public void setLineSpacing(float add, float mult)
	{
		super.setLineSpacing(add, mult);
		mSpacingMult = mult;
		mSpacingAdd = add;
	}
	
	/**
	 * Set the listener for text resize events.
	 */
	public void setOnResizeListener(OnTextResizeListener listener)
	{
		mTextResizeListener = listener;
	}
	
	/**
	 * Set this view's group.
	 */
	public void setTextViewGroup(AutoResizeTextViewGroup textViewGroup)
	{
		// Unregisters from the previous group first, so a view belongs to only one group.
		if (mTextViewGroup != null)
		{
			mTextViewGroup.unregisterView(this);
		}
		
		mTextViewGroup = textViewGroup;
		
		if (textViewGroup != null)
		{
			textViewGroup.registerView(this);
		}
	}
	
	/**
	 * Override the set text size to update our internal reference values.
	 */
	@Override
	public void setTextSize(int unit, float size)
	{
		super.setTextSize(unit, size);
		// The size actually applied, in pixels, becomes the new reference for resizing.
		mTextSize = getTextSize();
		
		if (mTextViewGroup != null)
		{
			// Lets the group shrink the other views to match when this view has become smaller.
			mTextViewGroup.broadcastChangedSize(this);
		}
	}
	
	/**
	 * Override the set text size to update our internal reference values
	 */
	@Override
	public void setTextSize(float size)
	{
		super.setTextSize(size);
		mTextSize = getTextSize();
		
		if (mTextViewGroup != null)
		{
			mTextViewGroup.broadcastChangedSize(this);
		}
	}
	
	/**
	 * Private helper class to return multiple values.
	 */
	private static class TextInfo
	{
		int height;
		int numLines;
	}
}
