/*
 * Activity that shows the URL passed in the "url" extra inside an embedded WebViewFragment, and
 * forwards pause, resume, back and menu events to that fragment. onCreate builds the fragment with
 * the address and a refresh flag and hosts it in a FrameLayout root. It then either hands certain
 * URLs straight to an external viewer, or starts a FileLauncher task whose callback chooses
 * between an external intent, Google's document viewer and a plain page. onDestroy cancels the
 * launcher if it is still running.
 */
package net.dorrilin.common;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class CustomLink extends PLActivity {
	private FileLauncher launcher;
	protected WebViewFragment mWebViewFragment;

	@Override
	public void onPause() {
		if (mWebViewFragment != null) {
			mWebViewFragment.pause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		if (mWebViewFragment != null) {
			mWebViewFragment.unpause();
		}
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		// The fragment gets the first chance at Back; the activity closes only when the fragment
		// reports the press as unhandled.
		if (!mWebViewFragment.onBackPressed())
			super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = new Bundle();
		final String url = getIntent().getStringExtra("url");
		args.putString("address", url);
		args.putBoolean("refresh", true);
		mWebViewFragment = (WebViewFragment) Fragment.instantiate(this,
				WebViewFragment.class.getName(), args);

		FrameLayout root = new FrameLayout(this);
		root.setId(R.id.root);
		setContentView(root);
		getSupportFragmentManager().beginTransaction()
				.add(R.id.root, mWebViewFragment).commit();

		// The offline error is shown, but loading still continues below.
		if (!PLUtil.isNetworkOn()) {
			showError(getString(R.string.network_required));
		}

		// URLs with this host prefix go to whatever app handles ACTION_VIEW, and this activity
		// finishes. If no such app exists, a toast is shown and the URL falls through to the
		// launcher below.
		if (url.startsWith("https://www.schoolcafe.com")) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			try {
				startActivity(intent);
				finish();
				return;
			} catch (ActivityNotFoundException e) {
				Toast.makeText(
						this,
						"No application can handle this request. Please install a web browser",
						Toast.LENGTH_LONG).show();
			}
		}
		// Defaults to true, so a caller must pass false to keep files inside the embedded viewer.
		final boolean launchExternalIntent = getIntent().getBooleanExtra(
				"launchExternalIntent", true);
		launcher = new FileLauncher(url, this,
				new FileLauncher.FileLauncherCallback() {

					private boolean openInGoogleDocs() {
						mWebViewFragment.setPdf(true);
						mWebViewFragment
								.loadWebsite(getGoogleDocViewerUrl(url));
						return true;
					}

					private boolean openRegularUrl() {
						mWebViewFragment.setPdf(false);
						return true;
					}

					@Override
					public boolean launchFile(String url, File file, Intent intent) {
						if (launchExternalIntent) {
							startActivity(intent);
							finish();
						} else {
							// With external launching off, a file is shown through the document
							// viewer inside the fragment instead.
							openInGoogleDocs();
						}
						return true;
					}

					@Override
					public boolean noPotentialActivities() {
						return openInGoogleDocs();
					}

					@Override
					public void noFileTypeHandlerFound() {
						openRegularUrl();
					}

				});
		PLUtil.executePooledAsyncTask(launcher);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		action_menu = menu;
		mWebViewFragment.onCreateOptionsMenu(menu, getMenuInflater());
		return true;
	}

	@Override
	protected void onDestroy() {
		// Only a task in RUNNING state is cancelled; cancel(true) allows its worker thread to be
		// interrupted.
		if (launcher != null
				&& launcher.getStatus() == AsyncTask.Status.RUNNING) {
			launcher.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The home button closes the activity directly, skipping the fragment's own back
			// handling.
			super.onBackPressed();
			return true;
		default:
			return mWebViewFragment.onOptionsItemSelected(item)
					|| super.onOptionsItemSelected(item);
		}
	}

	/**
	 * This method is used to get the URL of Google's viewer.
	 * 
	 * @param url
	 *            Url of resource
	 * @return URL of the Google viewer for the specified URL.
	 */
	public static String getGoogleDocViewerUrl(String url) {
		try {
			return "http://docs.google.com/viewer?embedded=true&url="
					+ URLEncoder.encode(url, "utf-8");
		} catch (UnsupportedEncodingException e) {
			PLLog.error("", e);
		}
		// Reached only if UTF-8 encoding fails; the URL is then appended raw.
		return "http://docs.google.com/viewer?embedded=true&url=" + url;
	}
}
