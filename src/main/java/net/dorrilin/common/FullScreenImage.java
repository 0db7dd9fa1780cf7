/*
 * Shows one zoomable image full screen, either a bitmap passed in the intent or one fetched from a
 * URL. A view flipper switches between three children: 0 while the download runs, 1 for the image
 * and 2 for the error text. A passed bitmap wins over the URL.
 */
package net.dorrilin.common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;
import android.widget.ViewFlipper;

/**
 * Activity that is opened in full screen mode to render bitmaps
 * at larger sizes.
 */
public class FullScreenImage extends Activity {

  //<editor-fold desc="Members">

  public static final String BITMAP_KEY = "bitmap";
  public static final String URL_KEY = "url";

  private ViewFlipper flipper;
  private TouchImageView imageView;
  private TextView emptyTextView;
  private Bitmap bitmap;
  private String url;

  //</editor-fold>

  //<editor-fold desc="Setup">

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Window features must be requested before setContentView, or Android throws.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.activity_fullscreenimage);

    flipper = (ViewFlipper) findViewById(R.id.flipper);
    imageView = (TouchImageView) findViewById(R.id.image);
    emptyTextView = (TextView) findViewById(android.R.id.empty);

    bitmap = getIntent().getParcelableExtra(BITMAP_KEY);
    url = getIntent().getStringExtra(URL_KEY);

    imageView.setMaxZoom(4f);

    // Render the bitmap we were given
    if (bitmap != null) {
      imageView.setImageBitmap(bitmap);
      flipper.setDisplayedChild(1);
    } else if (PLUtil.validateString(url)) {
      // Go get the original sized bitmap
      flipper.setDisplayedChild(0);
      // The loader puts the image into imageView itself. The callback only picks the flipper
      // child: 1 on success, or 2 with the error text when the bitmap is null.
      PLBitmapLoader.getLoader(url, 0, 0).intoImageView(imageView).load(new PLUtil.BitmapLoadedCallback() {
        @Override
        public void bitmapLoaded(String url, Bitmap bitmap) {
          FullScreenImage.this.bitmap = bitmap;
          if (FullScreenImage.this.bitmap != null) flipper.setDisplayedChild(1);
          else {
            emptyTextView.setText(R.string.error_downloading_resource);
            flipper.setDisplayedChild(2);
          }
        }
      });
    }
  }

  //</editor-fold>
}
