/*
 * Scales its drawable uniformly so it covers the whole view, then shifts it so the top, middle or
 * bottom stays visible while horizontal overflow is split evenly. The crop matrix is rebuilt
 * whenever the frame is set or the gravity changes. The gravity comes from the cropGravity
 * attribute, with Center as the fallback passed in.
 */
package net.dorrilin.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import net.dorrilin.common.PLUtil;
import net.dorrilin.common.R;

public class CroppedImageView extends ImageView {

    public enum CropGravity {
        TopCenter,
        Center,
        BottomCenter
    }
    private CropGravity cropGravity;

    public CroppedImageView(Context context) {
        this(context, null);
    }

    public CroppedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CroppedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The image matrix takes effect only in MATRIX scale type, so both full constructors set
        // it before any crop runs.
        setScaleType(ScaleType.MATRIX);
        init(attrs, defStyleAttr, 0);
    }

    public CroppedImageView(Context context, AttributeSet attrs, int defStyleAttr,
                            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setScaleType(ScaleType.MATRIX);
        init(attrs, defStyleAttr, defStyleRes);
    }

    private void init(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        final TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(attrs,
                R.styleable.CroppedImageView, defStyleAttr, defStyleRes);
        try {
            cropGravity = PLUtil.enumFromTypedArray(CropGravity.class, typedArray,
                    R.styleable.CroppedImageView_cropGravity, CropGravity.Center);
        } finally {
            typedArray.recycle();
        }
    }

    public void setCropGravity(CropGravity gravity) {
        this.cropGravity = gravity;
        updateCrop();
    }

    /**
     * setFrame runs when the view's bounds are assigned, so the crop follows size changes.
     */
    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        boolean result = super.setFrame(l, t, r, b);
        updateCrop();
        return result;
    }

    private void updateCrop() {
        Drawable d = getDrawable();
        if (d == null) {
            return;
        }
        // Example: a 100 by 200 image in a 200 by 200 view has aspect 0.5 against 1, so the scale
        // is 2 from the width, making the image 200 by 400. Vertically TopCenter shifts it by 0,
        // Center by -100 and BottomCenter by -200, and the horizontal shift is 0.
        float image_w = d.getIntrinsicWidth();
        float image_h = d.getIntrinsicHeight();
        float view_w = getWidth();
        float view_h = getHeight();
        float sx;
        float sy;
        // image aspect ratio <= view aspect ratio.
        if (image_w/image_h <= view_w/view_h) {
            // fit to cropped view width (change height)
            sy = sx = view_w / image_w;
        } else {
            // fit to cropped view height (change width)
            sy = sx = view_h / image_h;
        }
        Matrix matrix = new Matrix(getImageMatrix());
        // setScale replaces the copied matrix's contents, so the result depends only on the sizes
        // and the gravity.
        matrix.setScale(sx, sy, 0, 0);

        // shift the scaled image so the chosen part stays visible
        switch (cropGravity) {
            // Each case shifts left by half the horizontal overflow; vertically, 0 keeps the top
            // edge, half the overflow keeps the middle, and the full overflow lines up the bottom
            // edges.
            case TopCenter:
                matrix.postTranslate(-((image_w*sx) - view_w)/2f, 0);
                break;
            case Center:
                matrix.postTranslate(-((image_w*sx) - view_w)/2f, -((image_h*sy) - view_h)/2f);
                break;
            case BottomCenter:
                matrix.postTranslate(-((image_w*sx) - view_w)/2f, -((image_h*sy) - view_h));
                break;
            default:
                break;
        }
        setImageMatrix(matrix);
    }
}
