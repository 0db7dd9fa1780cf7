/*
 * Tests how opened links are shown. CustomLink checks a link's type with the test server, loads
 * pages in its WebView, and downloads PDFs into the cache to show them through a document viewer
 * address. InternalPDFViewer, OrganizationInfo and FullScreenImage download and show files
 * themselves. Every test starts signed in, and the server keeps a list of the requests it served,
 * which requests() counts to prove how often a file was fetched.
 */
package net.dorrilin.common;

import static net.dorrilin.common.Screens.dialog;
import static net.dorrilin.common.Screens.follow;
import static net.dorrilin.common.Screens.launch;
import static net.dorrilin.common.Screens.viewWithText;
import static net.dorrilin.common.Screens.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.HandlerThread;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WebLinksTest {

  private static final String SITE = "http://test-a.dev.example";

  @Before
  public void signedIn() {
    Server.signedInAsDana();
  }

  /**
   * CustomLink reads the url and title extras; launch takes it through setup.
   */
  private static CustomLink openLink(String url) {
    return launch(CustomLink.class, new Intent(RuntimeEnvironment.getApplication(), CustomLink.class)
      .putExtra("url", url).putExtra("title", "Documents"));
  }

  private static WebView webView(CustomLink link) {
    // The WebView is the first child of the fragment's root view.
    return (WebView) ((ViewGroup) link.mWebViewFragment.getView()).getChildAt(0);
  }

  private static long requests(String request) {
    // Counts exact matches of a recorded request, written as method, host and path separated by
    // spaces.
    return Server.<List<String>>call("requests").stream().filter(request::equals).count();
  }

  @Test
  public void pdfLinkIsDownloadedIntoTheCacheAndShownInTheViewer() throws Exception {
    String url = SITE + "/files/handbook.pdf";
    CustomLink link = openLink(url);

    // The viewer address in the WebView shows the download finished; the cached file must then
    // match the server's copy byte for byte.
    waitUntil("the viewer", () -> CustomLink.getGoogleDocViewerUrl(url).equals(shadowOf(webView(link)).getLastLoadedUrl()));
    assertArrayEquals(Files.readAllBytes(new File("stubs/server/files/handbook.pdf").toPath()),
      Files.readAllBytes(PLUtil.getCachedFile(url).toPath()));
  }

  @Test
  public void pdfLinkTheServerDoesNotHaveIsNotShown() {
    String url = SITE + "/files/missing.pdf";
    CustomLink link = openLink(url);

    // Both conditions are needed: the one GET has been served and the progress dialog is gone, so
    // the download has ended.
    waitUntil("the download", () -> requests("GET test-a.dev.example /files/missing.pdf") == 1
      && !ShadowDialog.getLatestDialog().isShowing());
    assertNotEquals(CustomLink.getGoogleDocViewerUrl(url), shadowOf(webView(link)).getLastLoadedUrl());
  }

  @Test
  public void pdfDownloadThatBreaksOffLeavesNoCachedFile() throws Exception {
    // A socket on a free loopback port plays a server that breaks off mid-download; the 20 s
    // timeout keeps accept from waiting forever.
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      server.setSoTimeout(20_000);
      String url = "http://127.0.0.1:" + server.getLocalPort() + "/files/handbook.pdf";
      openLink(url);
      try (Socket connection = server.accept()) {
        // The header promises 100000 bytes but only a few follow, so the download stays open.
        connection.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\n%PDF-1.4".getBytes());
        // Some bytes in the cache file show that the download writes there as it reads.
        waitUntil("the first bytes", () -> PLUtil.getCachedFile(url).length() > 0);
        connection.setSoLinger(true, 0); // the connection is reset
      }
      waitUntil("the download", () -> !ShadowDialog.getLatestDialog().isShowing());
      // After the reset the partial file must be gone.
      assertFalse(PLUtil.getCachedFile(url).exists());
    }
  }

  @Test
  public void pdfCheckWithoutAWebViewPassesOverAnEmptyLink() {
    // An empty link and no WebView; the test only needs the task to reach FINISHED.
    CheckIfPdfAsyncTask check = new CheckIfPdfAsyncTask("", null, openLink(SITE + "/pages/welcome.html"));
    PLUtil.executePooledAsyncTask(check);
    waitUntil("the check", () -> check.getStatus() == AsyncTask.Status.FINISHED);
  }

  @Test
  public void htmlLinkShowsInTheWebView() {
    String url = SITE + "/pages/welcome.html";
    CustomLink link = openLink(url);

    waitUntil("the type check", () -> requests("HEAD test-a.dev.example /pages/welcome.html") == 1
      && !ShadowDialog.getLatestDialog().isShowing());
    // The single HEAD shows that the type was checked without downloading the page.
    assertEquals(url, shadowOf(webView(link)).getLastLoadedUrl());
  }

  @Test
  public void epubWithNoReaderAppGetsTheGetAReaderMessage() {
    CustomLink link = openLink(SITE + "/pages/welcome.html");
    WebView page = webView(link);

    // the page's link to the reading list is followed
    shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, SITE + "/files/summer-reading.epub");

    assertEquals("No applications found that can open EPUB documents. Please download Google Play Books or another similar application.",
      shadowOf(dialog()).getMessage().toString());
    // The epub is fetched once before the app finds no reader for it.
    assertEquals(1, requests("GET test-a.dev.example /files/summer-reading.epub"));
  }

  @Test
  public void internalPdfViewerDownloadsOnceAndReusesTheCachedFile() {
    // The shared file cache is emptied so the first viewer must download; the second must reuse
    // the same file, as the single GET shows.
    InternalPDFViewer.fileCache.evictAll();
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), InternalPDFViewer.class)
      .putExtra("url", SITE + "/files/handbook.pdf").putExtra("title", "Family handbook");

    InternalPDFViewer first = launch(InternalPDFViewer.class, intent);
    waitUntil("the pdf", () -> first.pdfView.getFile() != null);
    InternalPDFViewer second = launch(InternalPDFViewer.class, intent);
    waitUntil("the pdf again", () -> second.pdfView.getFile() != null);

    assertEquals(first.pdfView.getFile(), second.pdfView.getFile());
    assertEquals(1, second.pdfView.getPageCount());
    assertEquals(1, requests("GET test-a.dev.example /files/handbook.pdf"));
  }

  @Test
  public void closingTheInternalPdfViewerEndsItsDownloadThread() throws Exception {
    ActivityController<InternalPDFViewer> viewer = Robolectric.buildActivity(InternalPDFViewer.class,
      new Intent(RuntimeEnvironment.getApplication(), InternalPDFViewer.class)
        .putExtra("url", SITE + "/files/handbook.pdf").putExtra("title", "Family handbook")).setup();
    waitUntil("the pdf", () -> viewer.get().pdfView.getFile() != null);
    // downloadThread is a private field, read by reflection.
    HandlerThread thread = ReflectionHelpers.getField(viewer.get(), "downloadThread");

    viewer.pause().stop().destroy();
    // join waits up to 5 s for the thread to end after destroy.
    thread.join(5_000);
    assertFalse(thread.isAlive());
  }

  @Test
  public void internalPdfViewerShowsTheErrorWhenTheDownloadFails() {
    InternalPDFViewer viewer = launch(InternalPDFViewer.class, new Intent(RuntimeEnvironment.getApplication(), InternalPDFViewer.class)
      .putExtra("url", SITE + "/files/missing.pdf").putExtra("title", "Family handbook"));

    assertEquals(viewer.getString(R.string.unable_to_retrieve, "the document"), shadowOf(dialog()).getMessage().toString());
    // The loading overlay is hidden once the error shows.
    assertEquals(View.GONE, viewer.findViewById(R.id.loading_overlay).getVisibility());
  }

  @Test
  public void imageOpensFullScreenFromOrganizationInfo() {
    OrganizationInfo info = launch(OrganizationInfo.class,
      new Intent(RuntimeEnvironment.getApplication(), OrganizationInfo.class).putExtra("orgID", 10));
    TextView name = info.findViewById(R.id.organization_name);
    // The organization must have loaded before its image is tapped.
    waitUntil("the organization", () -> name.getText().toString().startsWith("Lakeside Unified School District"));

    info.findViewById(R.id.organization_image).performClick();

    FullScreenImage image = follow(FullScreenImage.class);
    ViewFlipper flipper = image.findViewById(R.id.flipper);
    // The flipper shows child 1 once the image has loaded.
    waitUntil("the image", () -> flipper.getDisplayedChild() == 1);
    assertNotNull(((TouchImageView) image.findViewById(R.id.image)).getDrawable());
  }

  @Test
  public void downloadRefusedByTheServerShowsTheError() {
    // The server refuses this token, so the download fails and the error text must show.
    PLUtil.setAuthToken("expired-token");
    FullScreenImage image = launch(FullScreenImage.class, new Intent(RuntimeEnvironment.getApplication(), FullScreenImage.class)
      .putExtra(FullScreenImage.URL_KEY, SITE + "/files/crest.png"));

    viewWithText(image, image.getString(R.string.error_downloading_resource));
  }
}
