/*
 * Shows a web page inside the app, with a title bar, back/forward/refresh controls and a loading
 * indicator. onCreate reads the URL, title and a section flag from the launching Intent, then
 * setupWebView configures the WebView, attaches page and chrome callbacks and starts the first
 * load. The callbacks keep the back/forward tints in step with the WebView history and drive the
 * progress views. Leaving through the back key, the back button or the banner loads about:blank
 * before the activity closes.
 */
package com.calvabex.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calvabex.analytics.Analytics;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.Utils;

import java.util.HashMap;

public class Webkit extends MFActivity implements View.OnClickListener {

	private TextView 	mTitleView;
	private WebView 	mWebView;
	/**
	 * Cleaned title from the Intent; onReceivedTitle reuses it as a prefix, so it is never null
	 * after onCreate.
	 */
	private String  	mTitle;
	private String 		mUrl;
	/**
	 * When true, and the boolean resource allows it, the first load carries login headers.
	 */
	private boolean 	isWebkitSection;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webkit);

		/**
		 * Init screen banner header and buttons
		 */
		{
			View header = findViewById(R.id.header);
			ImageView bannerImage = (ImageView) findViewById(R.id.bannerImage);
			UIUtils.paintBanner(bannerImage, header);
			bannerImage.setOnClickListener(this);
			findViewById(R.id.refresh).setOnClickListener(this);
		}

		/**
		 * Read Intent parameters and setup webkit view
		 */
		{
			Intent intent = getIntent();
			isWebkitSection = intent.getBooleanExtra("WebkitSection", false);

			mUrl = intent.getStringExtra("WebKitUrl");
			// An empty URL is treated like a missing one, so setupWebView shows the built-in error
			// page instead.
			if (mUrl == null || mUrl.length() == 0) mUrl = null;

			mTitle = intent.getStringExtra("Title");
			mTitleView = (TextView) findViewById(R.id.title);
			// A literal "null" string is handled like a missing title.
			if ((mTitle != null) && (mTitle.length() > 0) && (!mTitle.equalsIgnoreCase("null"))) {
				mTitle = Utils.stripHTMLTags(mTitle);
				mTitleView.setText(mTitle);
			} else {
				mTitle = "";
				mTitleView.setText("");
			}

			setupWebView(mUrl);
		}

	}

	/**
	 * Uses the same icons in both states and only changes the tint: opaque white when a move is
	 * possible, translucent grey when it is not.
	 */
	private void updateNavButtons() {
		ImageView vPrev = (ImageView) findViewById(R.id.prev);
		if (mWebView.canGoBack()) {
			vPrev.setImageResource(R.drawable.back);
			vPrev.setColorFilter(0xffffffff, PorterDuff.Mode.SRC_ATOP);
		} else {
			vPrev.setImageResource(R.drawable.back);
			vPrev.setColorFilter(0xcc777777, PorterDuff.Mode.SRC_ATOP);
		}

		ImageView vNext = (ImageView) findViewById(R.id.next);
		if (mWebView.canGoForward()) {
			vNext.setImageResource(R.drawable.front);
			vNext.setColorFilter(0xffffffff, PorterDuff.Mode.SRC_ATOP);
		} else {
			vNext.setImageResource(R.drawable.front);
			vNext.setColorFilter(0xcc777777, PorterDuff.Mode.SRC_ATOP);
		}
	}

	private void setupWebView(String strUrl) {
		mWebView = (WebView) findViewById(R.id.webkit);
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		mWebView.setBackgroundColor(Color.TRANSPARENT);

		// Multiple-window support is switched on further down, so links that open a new window
		// reach onCreateWindow here.
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onCreateWindow(WebView view, boolean dialog,
					boolean userGesture, Message resultMsg) {

				// The new WebView goes back to the requester through the transport message and is
				// not added to any layout.
				WebView newWebView = new WebView(view.getContext());
				WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
				transport.setWebView(newWebView);
				resultMsg.sendToTarget();

				return true;
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				// The page title goes in brackets after the Intent title, for example "News" and
				// "Home" give "News [Home]"; with an empty Intent title the text starts " [Home]".
				mTitleView.setText(mTitle + " [" + title + "]");
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Progress 100 hides both progress views; any lower value shows them and moves the
				// bar.
				if (newProgress == 100) {
					findViewById(R.id.busy).setVisibility(View.INVISIBLE);
					findViewById(R.id.progress).setVisibility(View.INVISIBLE);
				} else {
					findViewById(R.id.progress).setVisibility(View.VISIBLE);
					ProgressBar pBar = (ProgressBar) findViewById(R.id.busy);
					pBar.setVisibility(View.VISIBLE);
					pBar.setProgress(newProgress);
				}
			}
		});

		WebSettings webkitSettings = mWebView.getSettings();
		webkitSettings.setSavePassword(false);
		webkitSettings.setSaveFormData(false);
		webkitSettings.setJavaScriptEnabled(true);
		webkitSettings.setSupportZoom(true);
		webkitSettings.setBuiltInZoomControls(true);
		webkitSettings.setLoadWithOverviewMode(true);
		webkitSettings.setUseWideViewPort(true);
		webkitSettings.setSupportMultipleWindows(true);
		webkitSettings.setDomStorageEnabled(true);

		mWebView.setFocusable(true);
		mWebView.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				updateNavButtons();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				updateNavButtons();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				showToast("Error: " + description);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// mailto links open an email Intent; if building or starting it throws, the link
				// falls through to the normal handling below.
				if (url.startsWith("mailto:")) {
					try {
						Intent i = Utils.createEmailIntent(url);
						startActivity(i);
						return true;
					} catch (Exception ex) {
					}
				}
				//enable back button
				ImageView vPrev = (ImageView) findViewById(R.id.prev);
				vPrev.setImageResource(R.drawable.previous_button);
				vPrev.setColorFilter(0xaaeeeeee, PorterDuff.Mode.SRC_ATOP);
				// The base method's result decides whether the WebView loads the URL itself.
				return super.shouldOverrideUrlLoading(view, url);
			}
		});

		if (strUrl != null) {
			// This special value loads the credits HTML from a string resource instead of a
			// network URL.
			if (strUrl.equals("__CREDITS__")) {
				String credits = getString(R.string.credits_details);
				mWebView.loadData(credits, "text/html", "utf-8");
			} else {
				// load webkit with login headers
				if(isWebkitSection && getResources().getBoolean(R.bool.scrippsWebkitHeaders)) {
					HashMap<String, String> extraHeaders = new HashMap<String, String>();
					ConfigPrefs.UserPrefs uPrefs = new ConfigPrefs.UserPrefs(this);
					// The logged-in header is always sent as "true" or "false"; the Authorization
					// header is added only when both the login name and the password are
					// non-empty.
					String loggedIn = "false";
					if (uPrefs.isLoggedIn()) {
						loggedIn = "true";
						String username = uPrefs.getLoginName();
						String password = uPrefs.getPassword();
						if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
							String credentials = username + ":" + password;
							String encodedCredentials = Base64.encodeToString(credentials.getBytes(),
									Base64.NO_WRAP);
							extraHeaders.put("Authorization", "Basic " + encodedCredentials);
						}
						// Added whenever the user is logged in, even if the name is empty.
						extraHeaders.put("Whiz-Username", username);
					}
					extraHeaders.put("Whiz-Logged-In", loggedIn);
					mWebView.loadUrl(strUrl, extraHeaders);
				} else
					mWebView.loadUrl(strUrl);
			}
		} else {
			String errMsg = "<html><body><h1>Oops! Something went wrong!</h1><p>There was some error while loading the requested page.<br/><br/>Please try again after some time...<br/><br/><b><i>OR</i></b><br/><br/>Go to <b><i>Settings</i></b> page and write to us.</p1></body></html>";
			mWebView.loadData(errMsg, "text/html", "utf-8");
		}
		// Clears the back/forward list once the first load has been queued; onBackPressed and the
		// prev/next buttons read this list.
		mWebView.clearHistory();  	

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Logs on every resume, not just the first display; mUrl may be null here.
		Analytics.logEvent("Webkit", mUrl, null);
	}

	@Override
	public void onBackPressed() {
		boolean result = false;
		try {
			// Steps back only when the history has an entry before the current one; otherwise the
			// page is blanked and the activity closes.
			if (mWebView.canGoBack()) {
				WebBackForwardList list = mWebView.copyBackForwardList();
				if (list.getCurrentIndex() > 0) {
					mWebView.goBack();
				} else {
					mWebView.loadUrl("about:blank");
					super.onBackPressed();
				}
			} else {
				mWebView.loadUrl("about:blank");
				super.onBackPressed();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			if (!result) {
				mWebView.loadUrl("about:blank");
				super.onBackPressed();
			}
		}
		overridePendingTransition(R.anim.slide_left_middle, R.anim.slide_middle_to_right);
	}

	@Override
	public void onClick(View v) {
		int resId = v.getId();
		// The back button and the banner both close the screen with the same slide animation as
		// the back key.
		if (resId == R.id.back || resId == R.id.bannerImage) {
			mWebView.loadUrl("about:blank");
			finish();
			overridePendingTransition(R.anim.slide_left_middle, R.anim.slide_middle_to_right);
		} else if (resId == R.id.prev) {
			if (mWebView.canGoBack()) mWebView.goBack();
		} else if (resId == R.id.next) {
			if (mWebView.canGoForward()) mWebView.goForward();
		} else if (resId == R.id.refresh) {
			try {
				// Exceptions from reload are ignored, so a failed refresh leaves the screen
				// unchanged.
				mWebView.reload();
			} catch(Exception ex) { }
		}
	}


}
