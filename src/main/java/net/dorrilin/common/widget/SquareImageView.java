/*
 * Volley NetworkImageView that always measures itself square. It uses the measured height for both
 * sides, or the width after setUseWidth(true). It can also show a local image file, decoded at a
 * given size and centre-cropped.
 */
package net.dorrilin.common.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.volley.toolbox.NetworkImageView;

import java.io.File;

import net.dorrilin.common.PLUtil;
import net.dorrilin.common.R;

public class SquareImageView extends NetworkImageView {

    private boolean useWidth = false;

    public SquareImageView(Context context) {
        this(context, null, 0);
    }

    /**
     * Unlike the other two constructors, this one does not set CENTER_CROP.
     */
    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.CENTER_CROP);
    }

    /**
     * Takes effect at the next measure pass; this setter does not request layout itself.
     */
    public void setUseWidth(boolean useWidth) {
        this.useWidth = useWidth;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The normal measure runs first, then one of its results is used for both sides.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(
                useWidth ? getMeasuredWidth() : getMeasuredHeight(),
                useWidth ? getMeasuredWidth() : getMeasuredHeight()
        );
    }

    public void setSquareImage(File file) {
        // The default size is the one_line_row_height dimension, truncated to whole pixels.
        setSquareImage(file, (int) getContext().getResources().getDimension(R.dimen.one_line_row_height));
    }

    public void setSquareImage(File file, int size) {
        // The decoded bitmap is sized by PLUtil.decodeFile from the given size, and the drawable
        // bounds are set to a size-by-size square.
        Drawable drawable = new BitmapDrawable(getResources(), PLUtil.decodeFile(file, size));
        drawable.setBounds(0, 0, size, size);
        setImageDrawable(drawable);
        setScaleType(ScaleType.CENTER_CROP);
    }

}
