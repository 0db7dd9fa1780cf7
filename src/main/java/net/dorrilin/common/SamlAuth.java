package net.dorrilin.common;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class SamlAuth extends PLActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Start by clearing any cookies that may interfere
		CookieManager cookieManager = CookieManager.getInstance();
		// API 22 and up clears cookies through CookieManager alone and flushes them to disk; older
		// versions need CookieSyncManager around the removal so the cleared state is persisted
		// before the login page loads.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			cookieManager.removeAllCookies(null);
			cookieManager.flush();
		}
		else {
			CookieSyncManager cookiesync = CookieSyncManager.createInstance(this);
			cookiesync.startSync();
			CookieManager cookiemanager = CookieManager.getInstance();
			cookiemanager.removeAllCookie();
			cookiemanager.removeSessionCookie();
			cookiesync.stopSync();
			cookiesync.sync();
		}

		// Web view settings and client
		WebView webView = new WebView(this);
		WebSettings settings = webView.getSettings();
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setBuiltInZoomControls(true);
		settings.setDefaultTextEncodingName("utf-8");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// The https sign-in pages may not load plain http resources, which the network could alter.
			settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		}
		webView.setScrollbarFadingEnabled(true);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setWebViewClient(new SamlWebViewClient());

		// Load auth url, including querystring param to indicate that we are in app
		webView.loadUrl("https://" + PLUtil.getVirtualHost() + "/main/login/saml?mobile=true");

		setContentView(webView);
	}

	/**
	 * This web view client captures the "token" page custom field that is sent as the "title" of the webview
	 * by the server, and extracts it before setting it as the auth token so we can make requests for the server
	 * in this session
	 */
	private class SamlWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView webView, String url) {
			super.onPageFinished(webView, url);
			String title = webView.getTitle();
			// Runs after every page load; only a title carrying "authtoken=" ends the flow, so
			// intermediate identity-provider pages pass through untouched.
			if (PLUtil.validateString(title) && title.contains("authtoken=")) {
				// Everything after the first "authtoken=" (10 characters) becomes the token, e.g.
				// title "x authtoken=abc" gives "abc".
				title = title.substring(title.indexOf("authtoken=") + 10);
				PLLog.error("token received");
				PLUtil.setAuthToken(title);
				// An SSO login has no login ID, so any stored one is blanked.
				PLUtil.setLoginID("");
				setResult(Activity.RESULT_OK);
				finish();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected String getAnalyticsViewTitle() {
		return "Saml Auth";
	}
}
