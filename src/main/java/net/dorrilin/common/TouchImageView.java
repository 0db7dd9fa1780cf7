package net.dorrilin.common;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that fits its image to the view, zooms it with a pinch (from 1x up to the maximum
 * zoom) and pans it with a drag while zoomed in.
 */
public class TouchImageView extends ImageView {

  private Matrix matrix;
  private ScaleGestureDetector scaleDetector;
  private final PointF last = new PointF();
  private float zoom = 1f;
  private float maxZoom = 3f;

  public TouchImageView(Context context) {
    super(context);
    init(context);
  }

  public TouchImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  private void init(Context context) {
    matrix = new Matrix();
    scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    setScaleType(ScaleType.MATRIX);
  }

  /**
   * A new maximum takes effect from the next pinch; the current zoom is left as it is.
   */
  public void setMaxZoom(float maxZoom) {
    this.maxZoom = maxZoom;
  }

  @Override
  public void setImageDrawable(Drawable drawable) {
    super.setImageDrawable(drawable);
    fitImage();
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    fitImage();
  }

  /**
   * Centers the image scaled to fit the view, at zoom 1.
   */
  private void fitImage() {
    // The super constructor may set a drawable before init() has run.
    if (matrix == null) {
      return;
    }
    Drawable drawable = getDrawable();
    int width = getWidth();
    int height = getHeight();
    // zoom is reset even when returning early, so a new image or size starts unzoomed.
    zoom = 1f;
    if (drawable == null || width == 0 || height == 0
        || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
      return;
    }
    float dw = drawable.getIntrinsicWidth();
    float dh = drawable.getIntrinsicHeight();
    // Using min keeps the whole image visible. For example, a 400x200 image in a 200x200 view gets
    // scale 0.5, becomes 200x100, and is moved down 50.
    float scale = Math.min(width / dw, height / dh);
    matrix.setScale(scale, scale);
    matrix.postTranslate((width - dw * scale) / 2f, (height - dh * scale) / 2f);
    setImageMatrix(matrix);
  }

  /**
   * Keeps the image centered along an axis where it is smaller than the view, and its edges at
   * the view's edges where it is larger.
   */
  private void keepInBounds() {
    Drawable drawable = getDrawable();
    if (drawable == null) {
      return;
    }
    RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    matrix.mapRect(rect);
    matrix.postTranslate(offset(rect.left, rect.right, getWidth()), offset(rect.top, rect.bottom, getHeight()));
  }

  /**
   * For example, an image 100 wide at start 30 in a 200 view gets an offset of (200-100)/2-30 =
   * 20, which centers it at 50.
   */
  private static float offset(float start, float end, float size) {
    if (end - start <= size) {
      return (size - (end - start)) / 2f - start;
    } else if (start > 0) {
      return -start;
    } else if (end < size) {
      return size - end;
    }
    return 0;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // The detector sees every event first, so isInProgress reflects the current gesture.
    scaleDetector.onTouchEvent(event);

    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        last.set(event.getX(), event.getY());
        break;
      case MotionEvent.ACTION_POINTER_UP:
        // Follow the finger that stays down, which is index 0 after this event unless it lifted.
        int remaining = event.getActionIndex() == 0 ? 1 : 0;
        last.set(event.getX(remaining), event.getY(remaining));
        break;
      case MotionEvent.ACTION_MOVE:
        // Panning only happens while zoomed in and not pinching. last is updated either way, so
        // the next drag step does not jump.
        if (!scaleDetector.isInProgress() && zoom > 1f) {
          matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
          keepInBounds();
          setImageMatrix(matrix);
        }
        last.set(event.getX(), event.getY());
        break;
      default:
        break;
    }
    // Returning true keeps the rest of the gesture's events coming to this view.
    return true;
  }

  private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
      // Zoom is clamped to the range 1..maxZoom. The matrix is scaled by the ratio, so the total
      // zoom ends up equal to newZoom. For example, zoom 2.5 with scale factor 1.5 and maxZoom 3
      // gives newZoom 3 and factor 1.2.
      float newZoom = Math.max(1f, Math.min(maxZoom, zoom * detector.getScaleFactor()));
      float factor = newZoom / zoom;
      zoom = newZoom;
      matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
      keepInBounds();
      setImageMatrix(matrix);
      return true;
    }
  }
}
