/*
 * Shows a subscription offer page, built from HTML stored in the app's in-app config, inside a
 * WebView. It turns taps on links whose URL ends in cancel, login, restore, buy1m or buy12m into
 * actions such as closing, opening Settings, restoring or starting a purchase. The billing helper
 * is set up asynchronously in onCreate, and purchase results come back through onActivityResult,
 * which hands them to the helper and so to mPurchaseFinishedListener. The stored
 * restore-subscription flag decides whether the restore link or the buy links respond. onDestroy
 * nulls mHelper, so late billing callbacks and activity results return early.
 */
package com.calvabex.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.calvabex.actionx.ActionX;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.iap.IABConfig;
import com.calvabex.iap.IabHelper;
import com.calvabex.iap.IabResult;
import com.calvabex.iap.Purchase;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.Utils;

import org.json.JSONObject;

public class SubscriptionPromptWebview extends MFActivity {
	private String monthlySubscription;
	private String yearlySubscription;
	
	private IabHelper mHelper;
	/**
	 * Request code passed to both launchPurchaseFlow calls; onActivityResult gives every result to
	 * the helper first and only falls back to super when the helper does not handle it.
	 */
	static final int RC_REQUEST = 10001;

	/**
	 * Class of the launching activity from the "CallerActivity" extra; may be null, and is
	 * compared with Settings to choose between finishing and forwarding.
	 */
	private Class<?> mCallerActivity;

	private String mSubscriptionHtml;
	private String mSubscriptionRestoreMsg;
	private WebView mWebView;
	private boolean isRestoreSubscription;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.subscription_prompt_webview);
		
		mCallerActivity = (Class<?>) getIntent().getSerializableExtra("CallerActivity");
		// The UI is built before billing setup, so the page shows even if the helper is
		// unavailable or its setup fails.
		setupUI();		
		initIAB();
		
		ActionX.logAppSubscription(this);
	}
	
	private void initIAB() {
		try {
			IABConfig config = new IABConfig(SubscriptionPromptWebview.this);
			// Both SKU ids stay null if IABConfig throws, and the buy branches then pass null to
			// launchPurchaseFlow.
			monthlySubscription = config.getProductId1M();
			yearlySubscription = config.getProductId1Y();

			// With a null helper both buy branches skip the purchase and do nothing.
			mHelper = Utils.getIabHelper(getApplicationContext());
			if(mHelper != null) {
				mHelper.enableDebugLogging(false);
				// Start setup. This is asynchronous and the specified listener
				// will be called once setup completes.
				Utils.log("Starting setup.");
				mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
					public void onIabSetupFinished(IabResult result) {
						Utils.log("Setup finished.");

						ConfigPrefs.AppPrefs appPrefs = new ConfigPrefs.AppPrefs(SubscriptionPromptWebview.this);
						if (!result.isSuccess()) {
							// Oh noes, there was a problem.
							Utils.showDialog(SubscriptionPromptWebview.this, appPrefs.getPaperName(),
									"Problem setting up in-app billing: " + result, null, "Ok", null, null); 
							return;
						}

						// Have we been disposed of in the meantime? If so, quit.
						if (mHelper == null) 
							return;

						Utils.log("Setup successful. Querying inventory.");
						// Only a dialog is shown; the page stays open and its buy links still call
						// launchPurchaseFlow.
						if(!mHelper.subscriptionsSupported())
							Utils.showDialog(SubscriptionPromptWebview.this, appPrefs.getPaperName(),
									"Subscriptions not supported on your device yet. Sorry!", null, "Ok", null, null);
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void setupUI() {
		try {
			View header = findViewById(R.id.header);
			ImageView bannerImage = (ImageView) findViewById(R.id.bannerImage);
			UIUtils.paintBanner(bannerImage, header);
			
			ConfigPrefs.AppPrefs appPrefs = new ConfigPrefs.AppPrefs(this);
			String iapConfigJson = appPrefs.getInAppConfig();
			// getString throws if either key is missing; the catch below then skips setupWebview,
			// leaving the web view empty.
			JSONObject iapConfig = new JSONObject(iapConfigJson);
			mSubscriptionHtml = iapConfig.getString("android_html");
			mSubscriptionRestoreMsg = iapConfig.getString("android_html_restore_msg");

			isRestoreSubscription = new ConfigPrefs.UserPrefs(this).isRestoreSubscription();
			// Restore mode greys out the buy buttons and keeps the restore message; otherwise the
			// buttons stay enabled and the restore message is stripped from the HTML.
			if(isRestoreSubscription)
				disableBuyButtons(true, true);
			else
				disableBuyButtons(false, false);

			// Must follow disableBuyButtons so the edited HTML is what gets loaded; mWebView is
			// still null during that call, so its reload is skipped.
			setupWebview();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void setupWebview() {

		mWebView = (WebView) findViewById(R.id.subscriptionHtml);
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		mWebView.setFocusable(true);
		WebSettings webkitSettings = mWebView.getSettings();
		
		webkitSettings.setJavaScriptEnabled(true);
		webkitSettings.setSupportZoom(true);
		webkitSettings.setBuiltInZoomControls(true);
		webkitSettings.setLoadWithOverviewMode(true);
	    webkitSettings.setUseWideViewPort(true);
	    mWebView.setWebChromeClient(new WebChromeClient() {
	        public void onProgressChanged(WebView view, int progress) {
	        }
	    });

		mWebView.setWebViewClient(new WebViewClient() 
		{
		    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		    	showToast( "Error: "+description);
		    }

		    @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) 
		    {
		    	// Matching is by URL suffix only; "buy12m" does not end with "buy1m", so the two
		    	// buy branches never overlap.
		    	if(url.endsWith("cancel")) {
		    		try {
		    			finish();
		    		} catch (Exception ignore) {
		    		}
		    	} 
		    	else if(url.endsWith("login")) {
		    		// Opened from Settings: finishing returns there. Otherwise Settings is started
		    		// with FLAG_ACTIVITY_FORWARD_RESULT, so its result goes to whoever started
		    		// this screen.
		    		if(Settings.class.equals(mCallerActivity)) {
		    			finish();
		    		} 
		    		else {
		            	Intent intent = new Intent(SubscriptionPromptWebview.this, Settings.class);
		        		intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		        		intent.putExtra("CallerActivity", StoryView.class);
		            	startActivity(intent);
		            	finish();
		    		}
		    	}
		    	else if(url.endsWith("restore") && isRestoreSubscription) {
		    		restoreSubscription();
		    	}
		    	else if(url.endsWith("buy1m") && !isRestoreSubscription) { 
					if(mHelper != null) {
						String payload = "";
						Utils.log("Launching purchase flow for monthly subscription.");
						Analytics.logEvent("Subscription Interaction", "Buy", monthlySubscription);
						WhizGoogleAnalytics.logEvent("Subscription Interaction", "Buy", monthlySubscription);

						mHelper.launchPurchaseFlow(SubscriptionPromptWebview.this, monthlySubscription, "subs", 
								RC_REQUEST, mPurchaseFinishedListener, payload);
					}
		    	}
		    	else if (url.endsWith("buy12m") && !isRestoreSubscription) { 
					if(mHelper != null) {
						String payload = "";
						Utils.log("Launching purchase flow for annual subscription.");
						Analytics.logEvent("Subscription Interaction", "Buy", yearlySubscription);
						WhizGoogleAnalytics.logEvent("Subscription Interaction", "Buy", yearlySubscription);

						mHelper.launchPurchaseFlow(SubscriptionPromptWebview.this, yearlySubscription, "subs", 
								RC_REQUEST, mPurchaseFinishedListener, payload);
					}
		    	}
		        // Returning true for every URL keeps the WebView from navigating anywhere itself;
		        // unmatched links are simply ignored.
		        return true;
		    }
		});

		// The HTML is loaded from memory; the base URL gives its relative links an origin so they
		// arrive here as full URLs.
		mWebView.loadDataWithBaseURL("http://publisher.example", mSubscriptionHtml, "text/html", "utf-8", null);
		
	}
	
	/**
	 * disableBuy swaps every class="btnEnabled" for class="btnDisabled"; enableRestore false
	 * deletes every occurrence of the restore message. replaceAll reads the restore message as a
	 * regular expression, so regex metacharacters in it act as pattern syntax. The purchase path
	 * calls (true, false), which does both.
	 */
	private void disableBuyButtons(boolean disableBuy, boolean enableRestore) {

		if(disableBuy) {
			mSubscriptionHtml = mSubscriptionHtml.replaceAll("class=\"btnEnabled\"", "class=\"btnDisabled\"");
		}
		if(!enableRestore) {
			mSubscriptionHtml = mSubscriptionHtml.replaceAll(mSubscriptionRestoreMsg, "");
		}
		if(mWebView != null)
			mWebView.reload();
	}
	
	private void restoreSubscription() {
		// A progress dialog shows for 2000 ms, then a success dialog is posted on the WebView;
		// restoreSub is given to Utils.showDialog as its last argument.
		final ProgressDialog progress = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);

		progress.setMessage("Restoring your subscriptions on this device...");
		progress.setTitle("Restore");
		progress.show(); 
		mWebView.postDelayed (new Runnable() { public void run() {
			Runnable restoreSub = new Runnable() {
				public void run() {
					// update user prefs on subscription
					ConfigPrefs.UserPrefs userPrefs = new ConfigPrefs.UserPrefs(SubscriptionPromptWebview.this);
					// Marks the user subscribed and clears the restore flag, so the next visit
					// shows the buy links instead of restore.
					userPrefs.setSubscribedToFreeContent(true);
					userPrefs.setRestoreSubscription(false);
					Analytics.logEvent("Subscription Interaction", "Restore", "");
					WhizGoogleAnalytics.logEvent("Subscription Interaction", "Restore", "");
					
					// Dismissal and finishing are posted to the UI thread; without a recorded
					// caller the screen stays open after restoring.
					runOnUiThread(new Runnable() { public void run() {
			    		progress.dismiss();
			    		if(mCallerActivity != null) {
			    			setResult(Activity.RESULT_OK);
			    			finish();
			    		}
					}});			
				}
			};
	        Utils.showDialog(SubscriptionPromptWebview.this, 
	        		new ConfigPrefs.AppPrefs(SubscriptionPromptWebview.this).getPaperName(),
	        		"Subscription Restored Successfully", null, "Ok", null, restoreSub);
		}}, 2000);
	}
	// Actually this is not verifying anything. It is assumed the purchase was verified on the device.
	private boolean verifyDeveloperPayload(Purchase p) {
		return true;
	}

	/** 
	 * Money purchase completed.. post purchase, activate the account
	 */
	private final IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		// Reached through handleActivityResult in onActivityResult once the purchase flow returns.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Utils.log("Purchase finished: " + result);
			ConfigPrefs.AppPrefs appPrefs = new ConfigPrefs.AppPrefs(SubscriptionPromptWebview.this);

			// if we were disposed of in the meantime, quit.
			if (mHelper == null) return;
			if (result.isFailure()) {
				Analytics.logEvent("Subscription Interaction","Purchase Action","Failed/Cancelled (" + result+")");
				WhizGoogleAnalytics.logEvent("Subscription Interaction","Purchase Action","Failed/Cancelled (" + result+")");
			} 
			else if (!verifyDeveloperPayload(purchase)) {
				Utils.showDialog(SubscriptionPromptWebview.this, appPrefs.getPaperName(),
						"Error purchasing. Authenticity verification failed.", null, "Ok", null, null); //No analytics for this event.
			} 
			else {
				Utils.log("Purchase successful.");
				// A purchase with any other SKU only logs success; the screen stays open.
				if (purchase.getSku().equals(monthlySubscription)  || purchase.getSku().equals(yearlySubscription))  {
					// bought a subscription
					Utils.log("Subscription purchased.");
					Analytics.logEvent("Subscription Interaction","Purchase Action","Completed");
					WhizGoogleAnalytics.logEvent("Subscription Interaction","Purchase Action","Completed");
					try {
						if (purchase.getSku().equals(monthlySubscription)) {
							// Price lookup and logging sit in a try so a failing query skips only
							// the logging, not activation.
							ActionX.logMonthlySubscriptionSuccess(SubscriptionPromptWebview.this, mHelper.querySkuPriceDetails("subs", monthlySubscription));
						} 
						else if(purchase.getSku().equals(yearlySubscription)) {
							ActionX.logYearlySubscriptionSuccess(SubscriptionPromptWebview.this, mHelper.querySkuPriceDetails("subs", yearlySubscription));						
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Greys out the buy buttons and strips the restore message before the account
					// is marked subscribed.
					disableBuyButtons(true, false);
					// update user prefs on subscription
					ConfigPrefs.UserPrefs userPrefs = new ConfigPrefs.UserPrefs(SubscriptionPromptWebview.this);
					userPrefs.setSubscribedToFreeContent(true);
					
					// With noLogin set, RESULT_OK goes straight back to the caller; otherwise
					// CreateAccount opens, forwarding the result unless the caller is Settings or
					// unknown.
					boolean noLogin = getResources().getBoolean(R.bool.noLogin);
					if(noLogin)
						setResult(Activity.RESULT_OK);
					else {
						Intent intent = new Intent(SubscriptionPromptWebview.this, CreateAccount.class);
						if(mCallerActivity != null && !mCallerActivity.equals(Settings.class)) {
							intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
							intent.putExtra("CallerActivity", StoryView.class);
						}
						startActivity(intent);
					}
					finish(); // no matter what.
				}
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();

		// very important:
		Utils.log("Destroying helper.");
		if (mHelper != null) {
			// Disposing and nulling the helper makes the setup and purchase listeners and
			// onActivityResult hit their null checks and return.
			mHelper.dispose();
			mHelper = null;
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Utils.log("onActivityResult(" + requestCode + "," + resultCode + "," + data);
		// After onDestroy there is no helper, so results are neither handled nor passed to super.
		if(mHelper == null) return;

		// Pass on the activity result to the helper for handling
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...
			super.onActivityResult(requestCode, resultCode, data);
		}
		else {
			Utils.log("onActivityResult handled by IABUtil.");
		}
	}
}
