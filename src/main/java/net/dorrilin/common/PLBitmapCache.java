package net.dorrilin.common;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.util.LruCache;

import java.io.File;
import java.security.InvalidParameterException;

import net.dorrilin.common.util.NetworkUtil;

public class PLBitmapCache extends LruCache<String, Bitmap> {

  public static final int ONE_MEBIBYTE = 1024 * 1024;

  private static final int DEFAULT_MAX_BYTES = 20 * ONE_MEBIBYTE;

  private int imgWidth = -1;
  private int imgHeight = -1;

  public PLBitmapCache(int maxBytes) {
    super(maxBytes);
  } // end of PLBitmapCache

  public PLBitmapCache(int maxBytes, int imgWidth, int imgHeight) {
    super(maxBytes);
    this.imgWidth = imgWidth;
    this.imgHeight = imgHeight;
  } // end of PLBitmapCache

  /**
   * Lookup order is memory, then the on-disk file, then a network download; only non-null results
   * are cached.
   */
  public Bitmap load(String imgURL) throws Exception {
    Bitmap bmp = get(imgURL);

    // If nothing was cached, download via HTTP
    if (bmp == null) {
      File imgFile = PLUtil.getCachedFile(imgURL);
      if (imgFile.exists() && imgFile.length() > 0) {
        bmp = PLUtil.decodeFile(imgFile, imgWidth, imgHeight);
      } else {
        bmp = PLUtil.decodeFile(NetworkUtil.download(imgURL), imgWidth, imgHeight);
      } // end if

      // Cache the bitmap so we don't need to download the image again
      if (bmp != null) {
        put(imgURL, bmp);
      } // end if
    } // end if

    return bmp;
  } // end of load

  @Override
  @TargetApi(Build.VERSION_CODES.KITKAT)
  protected int sizeOf(String key, Bitmap value) {
    if (value == null) return 1;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      return value.getAllocationByteCount();
    } // end if
    return value.getRowBytes() * value.getHeight();
  } // end of sizeOf

  @SuppressWarnings("unused")
  public static LruCache<String, Bitmap> buildCache() {
    return buildCache(DEFAULT_MAX_BYTES, -1, -1);
  } // end of buildCache

  @SuppressWarnings({"unchecked", "incomplete-switch"})
  public static LruCache<String, Bitmap> buildCache(int byteLimit, final int imgWidth, final int imgHeight) {
    return new PLBitmapCache(byteLimit, imgWidth, imgHeight);
  } // end of buildCache

  /**
   * Both present: "url-file-w-h"; one present: "key-w-h", e.g. "a.png-64-64". Both null throws.
   */
  public static String cacheKey(String imgURL, String filename, int width, int height) {
    String key;
    StringBuilder formatString = new StringBuilder();

    if (imgURL != null && filename != null) {
      formatString.append("%1$s");
      formatString.append("-%2$s");
      formatString.append("-%3$s");
      formatString.append("-%4$s");
      return String.format(formatString.toString(), imgURL, filename, width, height);
    } // end if

    if (imgURL == null && filename != null) {
      key = filename;
    } else if (filename == null && imgURL != null) {
      key = imgURL;
    } else {
      throw new InvalidParameterException("Either URL or filename must not be null");
    } // end if

    formatString.append("%1$s");
    formatString.append("-%2$s");
    formatString.append("-%3$s");
    return String.format(formatString.toString(), key, width, height);
  } // end of cacheKey

  public static String cacheKey(String imgURL, int width, int height) {
    return String.format("%1$s-%2$s-%3$s", imgURL, width, height);
  } // end of cacheKey

  public static void loadBitmap(final String imageURL, final int width, final int height,
                                final LruCache<String, Bitmap> cache,
                                final PLUtil.BitmapLoadedCallback callback) {
    Bitmap bmp = null;

    // If it isn't in the cache, start load in a background thread
    if (cache != null) {
      bmp = cache.get(imageURL);
    } // end if

    // The callback runs on the main thread in both paths: directly on a cache hit, or from
    // onPostExecute. It also runs with a null bitmap when the load fails.
    if (bmp == null) {
      PLUtil.executePooledAsyncTask(new AsyncTask<Void, Void, Bitmap>() {
        @Override
        protected Bitmap doInBackground(Void... params) {
          File imgFile = PLUtil.getCachedFile(imageURL);
          if (imgFile.exists() && imgFile.length() > 0) {
            return PLUtil.decodeFile(imgFile, width, height);
          } else {
            imgFile = NetworkUtil.download(imageURL);
            if (imgFile != null) {
              return PLUtil.decodeFile(imgFile, width, height);
            } // end if
          } // end if
          return null;
        } // end of doInBackground

        @Override
        protected void onPostExecute(Bitmap bmp) {
          if (bmp == null) {
            PLLog.error("Image load failed for url: " + imageURL);
          } else if (cache != null) {
            cache.put(imageURL, bmp);
          } // end if
          callback.bitmapLoaded(imageURL, bmp);
        } // end of onPostExecute
      });
    } else {
      callback.bitmapLoaded(imageURL, bmp);
    } // end if
  } // end of loadBitmap

} // end of PLBitmapCache
