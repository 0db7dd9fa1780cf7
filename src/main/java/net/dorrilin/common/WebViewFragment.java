package net.dorrilin.common;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

/**
 * Shows a web page in a WebView with a loading spinner over it. Arguments: "address" (String),
 * the page to show, and "refresh" (boolean), whether a Refresh item is offered in the options
 * menu (the host forwards onCreateOptionsMenu/onOptionsItemSelected).
 *
 * The host may replace the page with another address (loadWebsite), e.g. a document in the online
 * viewer, and marks whether a document is shown (setPdf). Each link the page follows is also
 * checked with CheckIfPdfAsyncTask, which hands PDF and EPUB documents on.
 */
public class WebViewFragment extends Fragment {

  private String address;
  private boolean refresh;
  private boolean isPdf;
  private String pendingUrl;

  private WebView webView;
  private ProgressBar spinner;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle args = getArguments();
    if (args != null) {
      address = args.getString("address");
      refresh = args.getBoolean("refresh", false);
    }
  }

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    FrameLayout root = new FrameLayout(inflater.getContext());

    webView = new WebView(inflater.getContext());
    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setBuiltInZoomControls(true);
    // Pinch zoom stays available without the on-screen zoom buttons.
    settings.setDisplayZoomControls(false);
    // Pages are laid out at their own width and shown zoomed out to fit.
    settings.setLoadWithOverviewMode(true);
    settings.setUseWideViewPort(true);
    webView.setWebViewClient(new Client());
    root.addView(webView, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    spinner = new ProgressBar(inflater.getContext());
    spinner.setIndeterminate(true);
    spinner.setVisibility(View.GONE);
    root.addView(spinner, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

    // A URL passed to loadWebsite before the view existed wins over "address". Clearing it means a
    // later recreated view loads "address" again.
    if (pendingUrl != null) {
      webView.loadUrl(pendingUrl);
      pendingUrl = null;
    } else if (PLUtil.validateString(address)) {
      webView.loadUrl(address);
    }

    return root;
  }

  @Override
  public void onDestroyView() {
    // The WebView is destroyed with the view and then nulled. After that, loadWebsite queues its
    // URL, while the other calls do nothing.
    if (webView != null) {
      webView.stopLoading();
      webView.destroy();
      webView = null;
    }
    spinner = null;
    super.onDestroyView();
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    // This avoids adding a second Refresh item when the menu already has one.
    if (refresh && menu.findItem(R.id.menu_refresh) == null) {
      menu.add(Menu.NONE, R.id.menu_refresh, Menu.NONE, R.string.Refresh)
          .setIcon(R.drawable.ic_menu_refresh)
          .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.menu_refresh && webView != null) {
      webView.reload();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Loads url in the WebView (once the view exists, if it does not yet).
   */
  public void loadWebsite(String url) {
    if (webView != null) {
      webView.loadUrl(url);
    } else {
      // Only the latest URL is kept for loading once the view exists.
      pendingUrl = url;
    }
  }

  /**
   * Marks whether the page shown is a document in the online viewer. A document page keeps no
   * useful history, so Back leaves the screen.
   */
  public void setPdf(boolean isPdf) {
    this.isPdf = isPdf;
  }

  public void startLoadingSpinner() {
    if (spinner != null) {
      spinner.setVisibility(View.VISIBLE);
    }
  }

  private void stopLoadingSpinner() {
    if (spinner != null) {
      spinner.setVisibility(View.GONE);
    }
  }

  /**
   * Goes back in the WebView's history; false when there is nothing to go back to.
   */
  public boolean onBackPressed() {
    // On a document page, Back is not consumed, so the screen is left.
    if (webView != null && !isPdf && webView.canGoBack()) {
      webView.goBack();
      return true;
    }
    return false;
  }

  public void pause() {
    if (webView != null) {
      webView.onPause();
    }
  }

  public void unpause() {
    if (webView != null) {
      webView.onResume();
    }
  }

  private class Client extends WebViewClient {

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      super.onPageStarted(view, url, favicon);
      startLoadingSpinner();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      stopLoadingSpinner();
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      PLActivity activity = (PLActivity) getActivity();
      // The host activity must be a PLActivity; the check task is registered with it.
      activity.addTask(PLUtil.executePooledAsyncTask(new CheckIfPdfAsyncTask(url, WebViewFragment.this, activity)));
      // Returning false lets the WebView load the link itself while the document check runs
      // alongside.
      return false;
    }
  }
}
