/*
 * Downloads a PDF from the address in the intent and shows it in a PDFView, with a loading overlay
 * shown meanwhile. The download runs on its own HandlerThread. Its result goes as a Message to a
 * main-thread handler, which rebuilds the PDFView and loads the file. Files are kept in a static
 * two-entry LRU cache keyed by address, shared by all instances and locked by synchronizing on it.
 * downloadComplete is shared by both threads and tells the main-thread poll when to stop.
 */
package net.dorrilin.common;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;

import java.io.File;
import java.net.URL;

import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.util.network.DownloadRequestBuilder;

/**
 * View class for viewing internal PDFs.
 */

public class InternalPDFViewer extends PLActivity {

  //<editor-fold desc="Members">

  View mainView, overlayView;
  PDFView pdfView;

  // Caching
  static final int PDF_CACHE_SIZE = 2;
  /**
   * sizeOf is not overridden, so the limit counts entries: at most two files stay, and the least
   * recently used is evicted first.
   */
  static LruCache<String, File> fileCache = new LruCache<String, File>(PDF_CACHE_SIZE);

  // Async
  boolean downloadComplete = false;
  private Handler downloadHandler = null;
  private HandlerThread downloadThread = null;
  private Handler downloadCompleteHandler = null;

  String mAddress; // Currently loaded address
  
  //</editor-fold>

  //<editor-fold desc="Setup">

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.internal_pdf_view);

    mainView = findViewById(R.id.mainView);
    overlayView = findViewById(R.id.loading_overlay);
    pdfView = (PDFView) findViewById(R.id.pdfView);
    // The application context is captured for the scroll handle built later inside the handler.
    final Context context = this.getApplicationContext();

    String title = getIntent().getStringExtra("title");
    setTitle(title);
    // The address is read once here, and every load() downloads this same address.
    mAddress = getIntent().getStringExtra("url");

    // Set up threading for downloading
    downloadThread = new HandlerThread("DownloadThread");
    downloadThread.start();
    downloadHandler = new Handler(downloadThread.getLooper());
    // A Handler made without a looper binds to the calling thread, here the main thread, so
    // handleMessage does its view work on the UI thread.
    downloadCompleteHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {

        // Each loaded document gets a fresh PDFView instead of reusing the one from the layout.
        reinitPdfView();

        File pdf = (File) msg.obj;

        pdfView.fromFile(pdf)
                .enableAnnotationRendering(true)
                .scrollHandle(new DefaultScrollHandle(context))
                .enableDoubletap(true)
                .enableSwipe(true)
                .load();

        overlayView.setVisibility(View.GONE);
        downloadComplete = true;
      }
    };
    load();
  }

  // Destroys the old PDFView instance and creates a new one in its place.
  private void reinitPdfView() {
    ViewGroup view = (ViewGroup) mainView;
    view.removeView(pdfView);
    pdfView = null;
    // The new view has no attributes and gets MATCH_PARENT params in code. It is added as the last
    // child of mainView, which must be a ViewGroup.
    pdfView = new PDFView(getApplicationContext(), null);
    pdfView.setLayoutParams(new ViewGroup.LayoutParams(
            (ViewGroup.LayoutParams.MATCH_PARENT),
            (ViewGroup.LayoutParams.MATCH_PARENT)));
    view.addView(pdfView);
  }

  @Override
  protected void onDestroy() {
    // quitSafely lets already-due messages run and then stops the download looper.
    downloadThread.quitSafely();
    super.onDestroy();
  }

  //</editor-fold>

  //<editor-fold desc="Load">

  public void load() {
    if (overlayView != null) overlayView.setVisibility(View.VISIBLE);
    downloadComplete = false;
    // The download jumps ahead of anything pending on the download thread, while the poll is
    // queued on the main thread at the same time.
    downloadHandler.postAtFrontOfQueue(downloadTask);
    downloadCompleteHandler.post(downloadCompleteTask);
  }

  // Download the file in the background and report back to the download complete handler.
  private Runnable downloadTask = new Runnable() {
    @Override
    public void run() {
      try {
        // Lookup, download and store all run under the static cache lock. A second request for the
        // same address waits, then finds the cached file instead of downloading again.
        synchronized (fileCache) {
          File pdf = fileCache.get(mAddress);
          if (pdf == null) {
            URL url = new URL(mAddress);
            VolleyFuture<File> future = new VolleyFuture<File>();
            // get() blocks this background thread until the request finishes or throws.
            pdf = DownloadRequestBuilder.with(
                    PLUtil.HttpMethod.GET,
                    url,
                    future).buildAndAdd().get();
            fileCache.put(mAddress, pdf);
          }
          Message returnMsg = new Message();
          returnMsg.obj = pdf;
          downloadCompleteHandler.sendMessage(returnMsg);
          downloadComplete = true;

        }
      } catch (Exception e) {
        // On failure the poll stops and showError hides the loading overlay.
        PLLog.debug("Error : " + e.toString());
        // Any exception lands here, including a malformed address from new URL. Setting the flag
        // ends the poll.
        downloadComplete = true;
        showError(getString(R.string.unable_to_retrieve, "the document"));
      }
    }
  };

  // Polls until the downloadTask has completed.
  private Runnable downloadCompleteTask = new Runnable() {
    @Override
    public void run() {
      // Reposts itself every 10 ms while the flag is false and does no other work.
      if (!downloadComplete) {
        downloadCompleteHandler.postDelayed(this, 10);
      }
    }
  };

  //</editor-fold>
}
