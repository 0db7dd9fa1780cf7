package net.dorrilin.common;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.AsyncTask;
import android.util.LruCache;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.File;

public class PLBitmapLoader {
  public enum Gravity { TOPLEFT, TOPCENTER, CENTER }

  private final String imageUrl;
  private final int width;
  private final int height;

  private final String imageFilename;

  private ImageButton imageButton;
  private ImageView imageView;

  private LruCache<String, Bitmap> cache;
  private PLActivity activity;
  private PLUtil.BitmapLoadedCallback callback;

  private boolean cancelled;
  private boolean resizeImageView;
  private boolean resizeDefaultImageView;
  private boolean decodeInBackground = true;

  private int placeholderResID = android.R.color.transparent;

  private boolean drawRounded = false;
  private boolean drawOval = false;
  private float radius = 0;
  private float aspectRatio;
  private Gravity gravity;
  private Point offset;

  private int borderWidth = 0;
  private int halfBorderWidth = 0;
  private int borderColor = Color.BLACK;


  public PLBitmapLoader(String imageUrl, int width, int height) {
    this.imageUrl = imageUrl;
    this.width = width;
    this.height = height;
    this.imageFilename = imageUrl.substring(imageUrl.lastIndexOf("/")+1);
  }

  public PLBitmapLoader(String imgURL, String filename, int width, int height) {
    this.imageUrl = imgURL;
    this.width = width;
    this.height = height;
    this.imageFilename = filename;
  }

  /**
   * Keeps a pending load from updating the image view and the callbacks
   */
  public void cancel() {
    cancelled = true;
  }

  /**
   * Crops src to aspectRatio (width/height) without scaling. E.g. 400x300 at ratio 1 gives
   * hh=400>300, so w=300, h=300; CENTER puts x=50. TOPLEFT keeps x=y=0. Offset is applied only
   * when the crop still fits. Requires gravity and offset to be set.
   */
  private Bitmap doTransformation(Bitmap src)
  {
    float srcW = src.getWidth();
    float srcH = src.getHeight();
    float tgtA = aspectRatio;

    int w;
    int h;

    float ww = srcH * tgtA;
    float hh = srcW / tgtA;

    int x = 0;
    int y = 0;

    // do we scale w or h
    if (hh <= srcH) { w = (int) srcW; h = (int) hh; }
    else { w = (int) ww; h = (int) srcH; }

    // adjust the 'crop portal' origin
    switch (gravity) {
      case CENTER:
        x = (int) ((srcW - w)) / 2;
        y = (int) ((srcH - h)) / 2;
        break;
      case TOPCENTER:
        x = (int) ((srcW - w)) / 2;
        y = 0;
        break;
    }

    // now apply the offset
    if ((x + offset.x + w) < srcW) x += offset.x;
    if ((y + offset.y + h) < srcH) y += offset.y;

    return Bitmap.createBitmap(src, x, y, w, h);
  }

  /**
   * The bitmap is cached even when cancelled, so a cancelled load still benefits later requests.
   */
  private void finish(Bitmap bm, boolean runFinishCallback) {
    Bitmap b = bm;
    String cacheKey = PLBitmapCache.cacheKey(imageUrl, imageFilename, width, height);

    if (cache != null && bm != null) {
      cache.put(cacheKey, bm);
    } // end if

    if (cancelled) return;

    if (imageView != null) {
      if (bm != null) {
        if (drawOval) {
          // first crop to the region we are interested in
          Bitmap bmp = doTransformation(bm);

          BitmapShader shader = new BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
          Paint paint = new Paint();
          paint.setAntiAlias(true);
          paint.setShader(shader);

          //intialize the results bitmap
          b = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);

          //paint border
          Canvas canvasBorder = new Canvas(b);
          RectF rect1 = new RectF(0, 0, bmp.getWidth(), bmp.getHeight());
          RectF rect2 = new RectF(halfBorderWidth, halfBorderWidth, bmp.getWidth() - halfBorderWidth, bmp.getHeight() - halfBorderWidth);
          canvasBorder.drawOval(rect1, paint);
          // The image is drawn first, then the shader is cleared so the border stroke is a solid
          // color, inset by half its width to stay inside the bitmap; a zero width draws none.
          paint.setShader(null);
          paint.setStyle(Paint.Style.STROKE);
          paint.setColor(borderColor);
          paint.setStrokeWidth(borderWidth);
          if (borderWidth > 0) {
            canvasBorder.drawOval(rect2, paint);
          } // end if

        } else if (drawRounded) {
          // first crop to the region we are interested in
          Bitmap bmp = doTransformation(bm);

          b = Bitmap.createBitmap(bmp.getWidth(),
              bmp.getHeight(),
              Bitmap.Config.ARGB_8888);

          Canvas canvas = new Canvas(b);
          Paint paint = new Paint();

          paint.setAntiAlias(true);
          // The path is drawn first so SRC_IN can keep only the bitmap pixels inside the rounded
          // rectangle.
          canvas.drawARGB(0, 0, 0, 0);
          paint.setColor(0xFF424242);

          // Src
          final Rect rectSrc = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
          // Display
          final RectF rectDest = new RectF(rectSrc);

          final Path path = new Path();

          path.addRoundRect(rectDest, new float[]{radius, radius, radius, radius, radius, radius, radius, radius}, Path.Direction.CW);

          canvas.drawPath(path, paint);
          /*
           * By using SRC_IN, we take only the intersection of the
           * two drawings
           */
          paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

          canvas.drawBitmap(bmp, rectSrc, rectSrc, paint);
        } else {
          // This plain path rounds corners only when radius is non-zero, with no crop; otherwise
          // the bitmap is shown as is.
          if (radius != 0) {
            b = Bitmap.createBitmap(bm.getWidth(),
                bm.getHeight(),
                Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(b);
            Paint paint = new Paint();

            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(0xFF424242);

            // Src
            final Rect rectSrc = new Rect(0, 0, bm.getWidth(), bm.getHeight());
            // Display
            final RectF rectDest = new RectF(rectSrc);

            final Path path = new Path();

            path.addRoundRect(rectDest, new float[]{radius, radius, radius, radius, radius, radius, radius, radius}, Path.Direction.CW);

            canvas.drawPath(path, paint);
            /*
             * By using SRC_IN, we take only the intersection of the
             * two drawings
             */
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

            canvas.drawBitmap(bm, rectSrc, rectSrc, paint);
          }
        }

        imageView.setImageBitmap(b);

        if (this.resizeImageView) {
          int bWidth = b.getWidth();
          int bHeight = b.getHeight();
          Point screenSize = PLUtil.getScreenSize();
          int actualWidth = this.imageView.getMeasuredWidth();

          // An unmeasured view reports width 0; the screen width is used instead. Height keeps the
          // bitmap's ratio, e.g. 1080 wide over 540x360 gives 720.
          if (actualWidth == 0) {
            actualWidth = screenSize.x;
          } // end if
          int newHeight = (int)Math.ceil(((float)actualWidth/bWidth)*bHeight);
          ViewGroup.LayoutParams lp = imageView.getLayoutParams();
          if (lp != null) {
            lp.height = newHeight;
            lp.width = actualWidth;
            imageView.setLayoutParams(lp);
          } // end if
        } // end if
      } else {
        imageView.setImageResource(placeholderResID);
      } // end if
    } // end if

    // runFinishCallback is true only for results from the shared download task, so the activity is
    // notified only for cache hits, file decodes and invalid URLs.
    if (activity != null && !runFinishCallback) {
      activity.bitmapLoaded(cacheKey);
    } // end if

    if (callback != null) {
      callback.bitmapLoaded(imageUrl, b);
    } // end if
  } // end of finish

  public PLBitmapLoader intoImageButton(ImageButton btn)
  {
    this.imageButton = btn;
    return intoImageView(btn);
  } // end of intoImageButton

  public PLBitmapLoader intoImageView(ImageView iv) {
    return intoImageView(iv, false);
  } // end of intoImageView

  public PLBitmapLoader intoImageView(ImageView iv, boolean resize) {
    this.imageView = iv;
    this.resizeImageView = resize;
    return this;
  } // end of intoImageView

  public PLBitmapLoader load(PLUtil.BitmapLoadedCallback callback) {
    withCallback(callback);
    return load();
  } // end of load

  public PLBitmapLoader loadRounded(float radius, float aspectRatio, Point offset, Gravity gravity) {
    this.drawRounded = true;
    this.drawOval = false;

    this.radius = radius;
    this.aspectRatio = aspectRatio;
    this.offset = offset;
    this.gravity = gravity;

    return load();
  } // end of loadRounded

  public PLBitmapLoader loadOval(float aspectRatio, Point offset, Gravity gravity) {
    this.drawRounded = false;
    this.drawOval = true;

    this.aspectRatio = aspectRatio;
    this.offset = offset;
    this.gravity = gravity;

    return load();
  } // end of loadOval

  public PLBitmapLoader load() {
    final String cacheKey = PLBitmapCache.cacheKey(imageUrl, imageFilename, width, height);

    PLLog.debug("imageFilename", imageFilename);
    PLLog.debug("imageUrl", imageUrl);

    // An invalid URL finishes right away with null, which shows the placeholder.
    if (!PLUtil.validateString(imageUrl)) {
      finish(null, false);
      return this;
    } // end if

    if (cache != null) {
      // Check the cache first
      Bitmap bm = cache.get(cacheKey);
      if (bm != null) {
        finish(bm, false);
        return this;
      } // end if
    } // end if

    // Check to see if we already downloaded the image
    final File image = PLUtil.getCachedFile(imageFilename);
    // A cached file is decoded off the UI thread only when an activity exists to post the result
    // back; otherwise it is decoded synchronously.
    if (image != null && image.exists() && image.length() > 0) {
      // Otherwise decode from file if the image exists
      if (decodeInBackground && activity != null) {
        if (imageView != null) {
          imageView.setImageBitmap(null);
        } // end if
        PLUtil.execute(new Runnable() {
          @Override
          public void run() {
            // Each OutOfMemoryError retries at half the previous size. If all three sizes fail,
            // finish is never called.
            double[] scaleFactors = new double[]{1.0, 0.5, 0.25};
            for (final double factor : scaleFactors) {
              try {
                final Bitmap bm = PLUtil.decodeFile(image, (int) (width * factor), (int) (height * factor));
                activity.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    finish(bm, false);
                  }
                });
                return;
              } catch (OutOfMemoryError ignored) {
                // Failed to allocated enough memory for the current size, try again with a smaller size
              } // end try catch
            }
          } // end of run
        });
      } else {
        finish(PLUtil.decodeFile(image, width, height), false);
      } // end if
    } else {
      // Otherwise load the image asynchronously in the background
      if (imageView != null) {
        imageView.setImageResource(placeholderResID);
      } // end if

      // Loaders with the same key share one download task; later loaders attach their callback
      // instead of starting another.
      PLUtil.LoadBitmapTask task = PLUtil.loadBitmapTasks.get(cacheKey);
      PLUtil.BitmapLoadedCallback callback = new PLUtil.BitmapLoadedCallback() {
        @Override
        public void bitmapLoaded(String imgURL, Bitmap bmp) {
          // Ignores results for other URLs, since a shared task may report a different one.
          if (imageUrl.equals(imgURL)) {
            finish(bmp, true);
          } // end if
        } // end of bitmapLoaded
      };

      // A finished task cannot be run again, so it is dropped and a new one is started.
      if (task != null && task.getStatus() == AsyncTask.Status.FINISHED) {
        PLUtil.loadBitmapTasks.remove(task);
        task = null;
      } // end if

      if (task == null) {
        task = new PLUtil.LoadBitmapTask(imageUrl, cacheKey, width, height, callback, activity);
        PLUtil.loadBitmapTasks.put(cacheKey, task);
        PLUtil.executePooledAsyncTask(task);
      } else {
        task.addCallback(callback);
      } // end if
    } // end if
    return this;
  } // end of load

  public PLBitmapLoader resizeToFitImage(boolean resize) {
    this.resizeImageView = resize;
    return this;
  } // end of resizeToFitImage

  public PLBitmapLoader resizeToFitDefaultImage(boolean resize) {
    this.resizeDefaultImageView = resize;
    return this;
  } // end of resizeToFitDefaultImage

  public PLBitmapLoader withAspectRatio(float aspectRatio) {
    this.aspectRatio = aspectRatio;
    return this;
  } // end of withAspectRatio

  public PLBitmapLoader withActivity(PLActivity activity) {
    this.activity = activity;
    return this;
  } // end of withActivity

  public PLBitmapLoader withCache(LruCache<String, Bitmap> cache) {
    this.cache = cache;
    return this;
  } // end of withCache

  public PLBitmapLoader withBorder(int w, int color) {
    this.borderWidth = w;
    this.halfBorderWidth = w / 2;
    this.borderColor = color;
    return this;
  } // end of withBorder

  public PLBitmapLoader withCallback(PLUtil.BitmapLoadedCallback cb) {
    this.callback = cb;
    return this;
  } // end of withCallback

  public PLBitmapLoader withDecodeInBackground(boolean decodeInBackground) {
    this.decodeInBackground = decodeInBackground;
    return this;
  } // end of withDecodeInBackground

  public PLBitmapLoader withPlaceholderID(int imgResID) {
    placeholderResID = imgResID;
    return this;
  } // end of withPlaceholderID

  public static PLBitmapLoader getLoader(String imgURL, int width, int height) {
    return new PLBitmapLoader(imgURL, width, height);
  } // end of getLoader

  public static PLBitmapLoader getLoader(String imgURL, String filename, int width, int height) {
    return new PLBitmapLoader(imgURL, filename, width, height);
  } // end of getLoader

} // end of PLBitmapLoader
