/*
 * Shows one story from the host StoryView's shared content list in a WebView and turns taps on
 * links in that page into app actions. onCreate reads the story index and section, onCreateView
 * finds the WebView and busy icon, and onActivityCreated configures the WebView and loads the
 * story HTML through the host's StoryWorker. Playback in the page is paused and resumed by
 * reflection on WebView.onPause/onResume as the fragment is paused, hidden, shown or reconfigured.
 * The WebViewClient sends login, mail, restore, subscribe, media, iframe and external links to
 * their own handlers, and subscription checks can block media.
 */
package com.calvabex.pager;

import java.lang.reflect.Method;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.calvabex.activity.MediaViewer;
import com.calvabex.activity.PayMeterOverlay;
import com.calvabex.activity.Settings;
import com.calvabex.activity.StoryHtmlBuilder;
import com.calvabex.activity.StoryView;
import com.calvabex.activity.YouTubeVideoPlayer;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.database.ContentTable;
import com.calvabex.loginmanager.Subscription;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

public class StoryDetailFragment extends Fragment {
	/**
	 * Bundle key under which newInstance stores the story index and onCreate reads it back.
	 */
	private static final String STORY_DATA_EXTRA = "resId";
	/**
	 * Static, so the value is shared by every instance; setupWebView replaces it only with a
	 * positive saved font size, e.g. a stored 0 keeps the current value (3 at start).
	 */
	public static int mTextSize = 3; // default text size
	private ProgressBar mProgressBar;
	private SectionHandler.NewsSection mSection;
	private int mStoryNum;
	private StoryWorker mStoryWorker;
	private WebView mWebView;

	/**
	 * Passing the index through the arguments bundle lets it survive when the system re-creates
	 * the fragment.
	 */
	public static StoryDetailFragment newInstance(int storyNum) {
		final StoryDetailFragment f = new StoryDetailFragment();

		final Bundle args = new Bundle();
		args.putInt(STORY_DATA_EXTRA, storyNum);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Missing arguments fall back to story 0; the host must be a StoryView or the cast on the
		// next line throws.
		mStoryNum = getArguments() != null ? getArguments().getInt(
				STORY_DATA_EXTRA) : 0;
		mSection = ((StoryView) getActivity()).getSection(mStoryNum);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mWebView != null)
			mWebView.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.story_detail_fragment, null,
				true);
		mWebView = (WebView) v.findViewById(R.id.webView);
		mProgressBar = (ProgressBar) v.findViewById(R.id.busyIcon);
		return v;
	}

	@Override
	public void onPause() {
		// Pauses WebView media whenever the fragment leaves the foreground; onResume restarts the
		// WebView if it exists.
		stopMediaPlayback();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The blank page replaces the story content before the WebView is released.
		mWebView.loadUrl("about:blank");
		mWebView.destroy();
	}

	/**
	 * Calls WebView.onPause by reflection and swallows every exception, including the one raised
	 * while mWebView is still null, so callers such as setUserVisibleHint never fail;
	 * playMediaPlayback does the same with onResume.
	 */
	public void stopMediaPlayback() {
		try {
			@SuppressWarnings("rawtypes")
			Class webView = Class.forName("android.webkit.WebView");
			Method stopping = webView.getMethod("onPause", (Class<?>[]) null);
			stopping.invoke(mWebView, (Object[]) null);
		} catch (Exception e) {
		}
	}

	public void playMediaPlayback() {
		try {
			@SuppressWarnings("rawtypes")
			Class webView = Class.forName("android.webkit.WebView");
			Method starting = webView.getMethod("onResume", (Class<?>[]) null);
			starting.invoke(mWebView, (Object[]) null);
		} catch (Exception e) {
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (!isVisibleToUser)
			stopMediaPlayback();
		else
			playMediaPlayback();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		stopMediaPlayback();
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			// Setup and loading run only when StoryView is the host, because it supplies the
			// content list, section and StoryWorker.
			if (StoryView.class.isInstance(this.getActivity())) {
				setupWebView();
				// The HTML is built from the section and the asset id of the item at mStoryNum in
				// StoryView's shared content list.
				StoryHtmlBuilder htmlBuilder = new StoryHtmlBuilder(
						getActivity(),
						mSection,
						StoryView.getContentList().get(mStoryNum)
								.getAssetId());

				mStoryWorker = ((StoryView) getActivity()).getStoryWorker();
				// setupWebView has already run at this point, so the settings and clients are in
				// place before the HTML load starts; the cache is cleared first.
				mWebView.clearCache(true);
				mStoryWorker.loadWebView(mWebView, htmlBuilder.storyHtml);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setupWebView() {
		try {
			// The settings are published through the static StoryView.mWebSettings, so the last
			// fragment to run setup decides which WebView that field refers to.
			StoryView.mWebSettings = mWebView.getSettings();
			StoryView.mWebSettings.setJavaScriptEnabled(true);
			StoryView.mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
			StoryView.mWebSettings.setUserAgentString("Mozilla/5.0 (Linux; U; " +
					"Android 4.0.4; en-us; Droid Build/ESD20) AppleWebKit/534.30 " +
			                "(KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");
			StoryView.mWebSettings.setAppCacheEnabled(false);
			StoryView.mWebSettings.setDatabaseEnabled(false);
			StoryView.mWebSettings.setDomStorageEnabled(true);
			StoryView.mWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
			StoryView.mWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
			StoryView.mWebSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
	        int savedFontSize = new ConfigPrefs.UserPrefs(getActivity()).getFontSize();
	        if (savedFontSize > 0) mTextSize = savedFontSize;
			UIUtils.setWebViewTextSize(StoryView.mWebSettings, mTextSize);
			// Each touch goes to StoryView's shared gesture handler, and its return value decides
			// whether the WebView still gets the event.
			mWebView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return StoryView.mGestureHandler.onTouchEvent(event);
				}
			});
			mWebView.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onProgressChanged(WebView view, int progress) {
					// Hide the progress bar once loading completes.
					if (progress == 100) {
						mProgressBar.setVisibility(View.GONE);
					}
				}
			});

			// Links are checked in order: the login marker anywhere in the URL, mailto,
			// whiz:restore, whiz:subscribe, whiz:mf-, whiz:iframe-, then any other URL as an
			// external VIEW intent. Returning true marks the link as handled, and the fallbacks
			// leave it to the base WebViewClient.
			mWebView.setWebViewClient(new WebViewClient() {

				@Override
				public boolean shouldOverrideUrlLoading(WebView view,
						String url) {
					((StoryView) getActivity()).toggleFullScreen();
					boolean success = false;
					if (url.contains("_login_activity_")) {
						WhizGoogleAnalytics.logEvent("Article Interaction",
								"Login Button",
						 ((StoryView) getActivity())
						 		.getStoryUrl());
						Intent intent = new Intent(getActivity(),
								Settings.class);
						intent.putExtra("CallerActivity", StoryView.class);
						startActivityForResult(intent, StoryView.LOGIN_REQUEST);
						success = true;
					} else if (url.startsWith("mailto:")) {
						try {
							startActivity(Utils.createEmailIntent(url));
							success = true;
						} catch (Exception exp) {
							success = super.shouldOverrideUrlLoading(view,
									url);
						}
					} else if (url.startsWith("whiz:restore")) {
						// Restore, like subscribe below, acts only when the useIAP resource flag
						// is true; otherwise the base client handles the URL.
						if (getActivity().getResources().getBoolean(
								R.bool.useIAP)) {
							try {
								restoreSubscription(view);
								success = true;
							} catch (Exception exp) {
								success = super.shouldOverrideUrlLoading(
										view, url);
							}
						} else
							success = super.shouldOverrideUrlLoading(view,
									url);
					} else if (url.startsWith("whiz:subscribe")) {
						if (getActivity().getResources().getBoolean(
								R.bool.useIAP)) {
							Analytics.logEvent(
									"Subscription Interaction",
									"Subscribe", "");
							WhizGoogleAnalytics.logEvent(
									"Subscription Interaction",
									"Subscribe", "");
							try {
								// The result of doLogin becomes the return value, so false leaves
								// the URL to the WebView.
								success = ((StoryView) getActivity())
										.doLogin();
							} catch (Exception exp) {
								success = super.shouldOverrideUrlLoading(
										view, url);
							}
						} else
							success = super.shouldOverrideUrlLoading(view,
									url);
					} else if (url.startsWith("whiz:mf-")) {
						Subscription.Status subscriptionStatus;
						// When the pay meter is off, media counts as subscribed; otherwise the
						// status of this story's content item decides.
						if (!PayMeterOverlay
								.isPayMeterEnabled(getActivity()))
							subscriptionStatus = Subscription.Status.SL_SUBSCRIBED;
						else
							subscriptionStatus = Subscription
									.getStatus(
											getActivity(),
											StoryView
													.getContentList()
													.get(mStoryNum));
						if (subscriptionStatus != Subscription.Status.SL_SUBSCRIBED) {
					        Runnable launchLoginActivity = new Runnable() {
					            @Override
					            public void run() {
									((StoryView) getActivity())
											.doLogin();
					            }
					        };
							Utils.showDialog(
									getActivity(),
									R.string.locked_content,
									R.string.locked_content_msg,
									R.string.login,
									android.R.string.cancel, launchLoginActivity, null);
							// The link counts as handled after the locked-content dialog is shown,
							// so the WebView never loads the whiz: URL.
							success = true;
						} else {
							String assetId = StoryView.getContentList()
									.get(mStoryNum).getAssetId();

							// The media list for this asset is built before MediaViewer starts,
							// and MediaViewer receives the section through the intent.
							StoryHtmlBuilder.createMediaList(mSection, assetId);
							// Launch mediaViewer
							Intent intent = new Intent(getActivity(),
									MediaViewer.class);
							intent.putExtra("section", mSection);
							intent.putExtra("StoryUrl", ((StoryView) getActivity()).getStoryUrl());
							try {
								startActivity(intent);
								success = true;
							} catch (Exception exp) {
								success = super.shouldOverrideUrlLoading(view,
										url);
							}
						}
					} else if (url.startsWith("whiz:iframe-")) {
						try {
							Intent intent = new Intent(getActivity(),
									YouTubeVideoPlayer.class);
							// 12 is the length of "whiz:iframe-", so the extra holds everything
							// after that prefix, e.g. "whiz:iframe-<iframe>" passes "<iframe>". A
							// failure to start the player is only logged, and the link still
							// counts as handled.
							intent.putExtra("iFrameHtmlTag", url.substring(12));
							startActivity(intent);
						} catch (Exception exp) {
							exp.printStackTrace();
						}
						success = true;
					} else {
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						try {
							Analytics.logEvent("Article Link Tapped",
									"Selection", url);
							WhizGoogleAnalytics.logEvent(
									"Article Interaction",
									"Article Link Tapped", url,
									mSection.mLabel, ((StoryView) getActivity())
											.getStoryUrl(), mSection.mSearchTerm);
							startActivity(intent);
							// After 5000 ms a hint on returning to the app is shown; the isAdded
							// check skips it if the fragment was detached in the meantime and has
							// no activity.
							if (url.startsWith("vnd.youtube:")) {
								view.postDelayed(new Runnable() {
									public void run() {
										if (!isAdded())
											return;
										Toast.makeText(
												getActivity(),
												"Press back button to go back to "+getString(R.string.appName),
												Toast.LENGTH_LONG).show();
									}
								}, 5000);
							}
							success = true;
						} catch (Exception exp) {
							success = super.shouldOverrideUrlLoading(view,
									url);
						}
					}
					return success;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Logs the restore, shows a progress dialog, and after 2000 ms shows a confirmation dialog
	 * through Utils.showDialog with the restoreSub runnable as its last argument.
	 */
	private void restoreSubscription(final View v) {
		Analytics.logEvent(
				"Subscription Interaction",
				"Restore", "");
		WhizGoogleAnalytics.logEvent(
				"Subscription Interaction",
				"Restore", "");
		final ProgressDialog progress = new ProgressDialog(
				getActivity(), AlertDialog.THEME_HOLO_LIGHT);
		progress.setMessage("Restoring your subscriptions on this device...");
		progress.setTitle("Restore");
		progress.show();
		v.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				Runnable restoreSub = new Runnable() {
			
					@Override
					public void run() {
						// The runnable marks the user as subscribed to free content, clears the
						// restore flag and logs the event.
						ConfigPrefs.UserPrefs prefs = new ConfigPrefs.UserPrefs(getActivity());
						prefs.setSubscribedToFreeContent(true);
						prefs.setRestoreSubscription(false);
						WhizGoogleAnalytics.logEvent(
								"Article Interaction",
								"Restore Subscription", 
								((StoryView) getActivity())
										.getStoryUrl());
						// Dismissing the progress dialog and reloading stories are posted to the
						// main thread, whichever thread runs restoreSub.
						getActivity().runOnUiThread(new Runnable() {
			
							@Override
							public void run() {
								progress.dismiss();
								((StoryView) getActivity()).reloadStories();
							}
						});
					}
				};
				Utils.showDialog(getActivity(), new ConfigPrefs.AppPrefs(
						getActivity()).getPaperName(),
						"Subscription Restored Successfully", null,
						"Ok", null, restoreSub);
			}
		}, 2000);
	}
}
