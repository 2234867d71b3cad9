/*
 * Settings screen of the app. It shows or hides rows for feedback, legal pages, FAQ, notifications
 * and subscription actions, based on AppPrefs, UserPrefs and resource flags, and it hosts the
 * username/password and social login panel. onCreate builds the layout once through setupUI and
 * initLoginScreen, and onResume re-reads the prefs to refresh the subscription and link-account
 * buttons. A login runs on a background thread that hands off to GigyaLoginManager or
 * LoginManager, and both report back through onLoginResponseReceived. The mIsLoggedIn field is
 * shared by these paths and decides whether the login button logs in or out.
 */
package com.calvabex.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvabex.actionx.ActionX;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.AnalyticsData;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.database.ProductsTable;
import com.calvabex.loginmanager.GigyaLoginManager;
import com.calvabex.loginmanager.LoginManager;
import com.calvabex.mflib_common.R;
import com.calvabex.ua.PushNotification;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.Utils;

/**
 * Acts as its own click, editor-action and login-response listener, so every callback below comes
 * back to this one instance.
 */
public class Settings extends MFActivity implements View.OnClickListener, TextView.OnEditorActionListener, LoginManager.LoginResponseListener  {

	/**
	 * Class of the activity that opened this screen, read from the "CallerActivity" extra. When it
	 * is non-null, a completed restore or a login with downloaded subscription details ends this
	 * screen with RESULT_OK, and the banner is left without a click listener.
	 */
	private Class<?> mCallerActivity;

	/**
	 * Request codes passed to startActivityForResult by sendEmail; onActivityResult shows the
	 * success toast only for these two, and sendEmail uses them to pick the subject and chooser
	 * title.
	 */
	private final int REQ_CODE_SEND_FEEDBACK = 1;
	private final int REQ_CODE_SEND_REQUEST_SUPPORT = 2;

	/**
	 * Rebuilt in onCreate and again in every onResume, so values changed by another screen are
	 * read fresh.
	 */
	private ConfigPrefs.UserPrefs mUserPrefs = null;
	private ConfigPrefs.AppPrefs mAppPrefs = null;
	/**
	 * True while a password or social login is active. It is set from prefs in initLoginScreen and
	 * by onLoginResponseReceived, and cleared in logout; login() reads it to choose between
	 * logging in and logging out.
	 */
	private boolean mIsLoggedIn;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
        setContentView(R.layout.settings);
		// Must be read before setupUI, which attaches the banner listener only when this is null.
		mCallerActivity = (Class<?>) this.getIntent().getSerializableExtra("CallerActivity");
		// Both prefs objects must exist before setupUI and initLoginScreen, which read them
		// throughout.
		mUserPrefs = new ConfigPrefs.UserPrefs(this);
		mAppPrefs = new ConfigPrefs.AppPrefs(this);
		setupUI();
		initLoginScreen();
	}

	@Override
	protected void onResume() {
		super.onResume();
        mUserPrefs = new ConfigPrefs.UserPrefs(this);
		mAppPrefs = new ConfigPrefs.AppPrefs(this);

		// Resource flag for builds with no login at all; in that case the link button is removed
		// from the layout instead of just greyed out.
		boolean noLogin = this.getResources().getBoolean(R.bool.noLogin);
		if(noLogin){
			findViewById(R.id.linkSubToAccButton).setVisibility(View.GONE);
		}
		
		// A subscriber cannot buy or restore again and has no login panel; the link button state
		// then depends on the Google account found on the device.
		if (mUserPrefs.isSubscribedToFreeContent()) {
			disableTextView((TextView) findViewById(R.id.buySubButton));
			disableTextView((TextView) findViewById(R.id.restoreSubButton));
			findViewById(R.id.loginLayout).setVisibility(View.GONE);
			if(!noLogin){
				// If user is subscribed to free content, then check of he is 
				// logged into  different Google account than the previously linked one. 
				String primaryGoogleAccount = Utils.getPrimaryGoogleAccount(this);
				String linkedGoogleAccount = mUserPrefs.getLinkedGoogleAccount();
				// Example: primary a@x with linked b@x enables linking; primary and linked both
				// a@x greys the button; a primary account with no stored link enables it.
				if(!TextUtils.isEmpty(primaryGoogleAccount)){
					// Primary account exist
					if(!TextUtils.isEmpty(linkedGoogleAccount)){
						// Linked account exists 
						if(!primaryGoogleAccount.equals(linkedGoogleAccount)){
							enableTextView((TextView) findViewById(R.id.linkSubToAccButton));
						}else{
							// Disable the linked account button.
							disableTextView((TextView) findViewById(R.id.linkSubToAccButton));
						}
					}else{
						// Linked account name not set so enable the link subscription button
						enableTextView((TextView) findViewById(R.id.linkSubToAccButton));
					}
				}else{
					// With no primary account the stored link is cleared, so a later visit with an
					// account present treats it as unlinked and enables the button.
					mUserPrefs.setLinkedGoogleAccount(null);
					disableTextView((TextView) findViewById(R.id.linkSubToAccButton));
				}
			}
		}
		else {
			// Non-subscribers have no subscription to link, so the button stays greyed.
			if(!noLogin){
				disableTextView((TextView) findViewById(R.id.linkSubToAccButton));
			}
		}
	}

	/**
	 * Applies the layout rules once, from onCreate. Each optional row is hidden when its pref URL
	 * or email is null or empty. An exception is printed, and every setup step after the failing
	 * one is skipped.
	 */
	public void setupUI() {
		try {
			View header = findViewById(R.id.header);
			ImageView bannerImage = ((ImageView) findViewById(R.id.bannerImage));

			UIUtils.paintBanner(bannerImage, header);

			// Banner taps close the screen in onClick; that listener is only wired when no caller
			// activity was passed.
			if (mCallerActivity == null)
				bannerImage.setOnClickListener(this);

            TextView aboutText = ((TextView) findViewById(R.id.aboutApp));
            aboutText.setText("About " + mAppPrefs.getPaperName());
            // ARGB value: alpha 0x66 over mid grey 0x808080.
            aboutText.setHighlightColor(0x66808080);
			String feedbackEmailId = mAppPrefs.getFeedbackEmailId();
			if (feedbackEmailId == null || feedbackEmailId.length() == 0) {
				findViewById(R.id.feedback).setVisibility(View.GONE);
			}
			String termsUrl = mAppPrefs.getTermsConditionsUrl();
			if (termsUrl == null || termsUrl.length() == 0) {
				findViewById(R.id.terms).setVisibility(View.GONE);
			}
			String privacyPolicyUrl = mAppPrefs.getPrivacyPolicyUrl();
			if (privacyPolicyUrl == null || privacyPolicyUrl.length() == 0) {
				findViewById(R.id.privacyPolicy).setVisibility(View.GONE);
			}

			String loginHelpUrl = mAppPrefs.getLoginHelpUrl();
			if (loginHelpUrl == null || loginHelpUrl.length() == 0) {
				findViewById(R.id.loginHelp).setVisibility(View.GONE);
			}

			String faqUrl = mAppPrefs.getFAQUrl();
			if (faqUrl == null || faqUrl.length() == 0) {
				findViewById(R.id.faq).setVisibility(View.GONE);
			}

			boolean isKindle = UIUtils.isKindleFire();
			// Subscription rows disappear when in-app purchase is turned off in resources or when
			// UIUtils.isKindleFire() returns true.
			if (!this.getResources().getBoolean(R.bool.useIAP) || isKindle) {
				findViewById(R.id.subItemsLayout).setVisibility(View.GONE);
				findViewById(R.id.subsText).setVisibility(View.GONE);
				findViewById(R.id.dividerSubscription).setVisibility(View.GONE);
			}

			// Exactly one of buy and restore stays enabled here: restore when a restorable
			// subscription is flagged, buy otherwise.
			if (mUserPrefs.isRestoreSubscription()) {
				disableTextView((TextView) findViewById(R.id.buySubButton));
			}
			else {
				disableTextView((TextView) findViewById(R.id.restoreSubButton));
			}

			// A subscriber also loses buy, and a non-subscriber loses link. Example: restore flag
			// false and subscribed true greys restore, then buy, leaving only link enabled.
			if (mUserPrefs.isSubscribedToFreeContent()) {
				disableTextView((TextView) findViewById(R.id.buySubButton));
			}
			else {
				disableTextView((TextView) findViewById(R.id.linkSubToAccButton));
			}

			// The push row, its section header and its divider toggle together on
			// Utils.shallUsePush.
			if(Utils.shallUsePush(this)){
				findViewById(R.id.pushNotification).setVisibility(View.VISIBLE);
				findViewById(R.id.applicationSettings).setVisibility(View.VISIBLE);
				findViewById(R.id.dividerApp).setVisibility(View.VISIBLE);
			}
			else {
				findViewById(R.id.pushNotification).setVisibility(View.GONE);
				findViewById(R.id.applicationSettings).setVisibility(View.GONE);
				findViewById(R.id.dividerApp).setVisibility(View.GONE);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the login panel. It is hidden for no-login builds, an empty login URL or subscribers;
	 * otherwise it shows either the logged-in summary with a Log Out button or the entry fields,
	 * depending on the prefs.
	 */
	public void initLoginScreen() {

		boolean noLogin = this.getResources().getBoolean(R.bool.noLogin);
		
		// Hide the link button for apps without login.
		if(noLogin){
			findViewById(R.id.linkSubToAccButton).setVisibility(View.GONE);
		}
		
		String loginUrl = mAppPrefs.getLoginUrl();
		if (noLogin || (loginUrl == null) || (loginUrl.length() <= 0) || mUserPrefs.isSubscribedToFreeContent()) {
			findViewById(R.id.loginLayout).setVisibility(View.GONE);
		}
		else {
			findViewById(R.id.loginLayout).setVisibility(View.VISIBLE);

			EditText password = (EditText)findViewById(R.id.password);
			password.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
			// Only the password field gets the editor listener, so pressing Done there submits
			// through onEditorAction.
			password.setOnEditorActionListener(this);
			UIUtils.setEditTextClearButtonListener(password);

			EditText userName = (EditText)findViewById(R.id.userName);
			userName.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
			UIUtils.setEditTextClearButtonListener(userName);

			String forgotPasswordUrl = mAppPrefs.getForgotPasswordUrl();
			// The listener is attached before the visibility check, so the row still works if
			// logout later makes it visible.
			findViewById(R.id.forgotPassword).setOnClickListener(this);
			if (forgotPasswordUrl == null || forgotPasswordUrl.length() == 0) {
				findViewById(R.id.forgotPassword).setVisibility(View.GONE);
			}

			Button loginButton = (Button)findViewById(R.id.login);

			String loginName = null;
			// Password login is checked first; the social login name is used only when the
			// password flag is off.
			if(mUserPrefs.isLoggedIn()){
				mIsLoggedIn = true;
				loginName =  mUserPrefs.getLoginName();
			}else if(mUserPrefs.isLoggedInWithFacebook()){
				mIsLoggedIn = true;
				loginName = mUserPrefs.getFacebookLoginName();
			}

			if (mIsLoggedIn) {
				((TextView) findViewById(R.id.loginPrompt)).setText("Logged in as: " + loginName);
				loginButton.setText("Log Out");
				findViewById(R.id.userNameLayout).setVisibility(View.GONE);
				findViewById(R.id.passwordLayout).setVisibility(View.GONE);
				findViewById(R.id.forgotPassword).setVisibility(View.GONE);
				findViewById(R.id.socialLoginLayout).setVisibility(View.GONE);
				// While logged in, purchase, restore and link are all greyed out.
				disableTextView((TextView) findViewById(R.id.buySubButton));
				disableTextView((TextView) findViewById(R.id.restoreSubButton));
				disableTextView((TextView) findViewById(R.id.linkSubToAccButton));
			}
			else {
				// A non-empty gigyaApiKey resource shows the social login row; login() uses the
				// same test to pick GigyaLoginManager.
				String gigyaApiKey = this.getString(R.string.gigyaApiKey);
				if(gigyaApiKey!=null && gigyaApiKey.length()>0)
					findViewById(R.id.socialLoginLayout).setVisibility(View.VISIBLE);

				((TextView) findViewById(R.id.loginPrompt)).setText(R.string.settings_login_prompt);

				// Prefills the last stored username, so only the password needs typing.
				loginName = mUserPrefs.getLoginName();
				if (loginName != null) {
					userName.setText(loginName);
				}
			}
		}
	}

	/**
	 * Toggles input while a login is in flight, posting to the UI thread so the login thread and
	 * the login callback can both call it. Example: enableUI(false) disables both fields and both
	 * login buttons and shows the busy icon; enableUI(true) reverses this and makes the icon
	 * INVISIBLE, so it keeps its space in the layout.
	 */
	public void enableUI(final boolean enabled) {
		this.runOnUiThread(new Runnable() {
			public void run() {
				findViewById(R.id.userName).setEnabled(enabled);
				findViewById(R.id.password).setEnabled(enabled);
				findViewById(R.id.login).setEnabled(enabled);
				findViewById(R.id.socialLogin).setEnabled(enabled);
				findViewById(R.id.busyIcon).setVisibility((enabled ? View.INVISIBLE : View.VISIBLE));
				findViewById(R.id.busyIcon).bringToFront();
			}
		});
	}

	/**
	 * Logs out when mIsLoggedIn is set; otherwise it checks the fields and starts a login on a new
	 * thread named "login". An empty field shows a toast and leaves the UI enabled. The UI is
	 * disabled only once both fields are non-empty. It is re-enabled here only if starting the
	 * login throws; otherwise onLoginResponseReceived re-enables it.
	 */
	public void login() {
		if (mIsLoggedIn) {
			logout();
		}
		else {
			Thread loginThread = new Thread("login") {
				public void run() {
					try {
						final String userName = ((EditText)findViewById(R.id.userName)).getText().toString();
						if ((userName == null) || (userName.length() == 0)) {
							showToastOnUiThread("Please enter username.");
						}
						else {
							final String passWord = ((EditText)findViewById(R.id.password)).getText().toString();
							if ((passWord == null) || (passWord.length() == 0)) {
								showToastOnUiThread("Please enter password.");
							}
							else {
								enableUI(false);
								// Decide on the login type.
								String gigyaApiKey = Settings.this.getString(R.string.gigyaApiKey);
								if(gigyaApiKey!=null && gigyaApiKey.length()>0){
									GigyaLoginManager.getInstance(Settings.this).login(userName, passWord, Settings.this);
								}else{
									LoginManager.login(Settings.this, userName, passWord, Settings.this);
								}
							}
						}
					} catch (Exception e) {
						enableUI(true);
						e.printStackTrace();
					}
				}
			};
			loginThread.start();
		}
	}

	/**
	 * Touches views directly; login() reaches it from onClick or onEditorAction. It clears login
	 * state in prefs, resets the panel to the entry form, re-enables the subscription action that
	 * applies and empties the products table. An exception partway through is printed and leaves
	 * mIsLoggedIn unchanged.
	 */
	private void logout() {
		try {

			// The password-login flag is cleared on every logout; the social flag, SUID and
			// account JSON are reset only when GigyaLoginManager is in use.
			mUserPrefs.setLoggedIn(false);

			// Logout of the gigya login manager.
			if(GigyaLoginManager.shouldUseGigyaLoginManager(this.getApplicationContext())){
				GigyaLoginManager.getInstance(this).logout();
				mUserPrefs.setLoggedInWithFacebook(false);
				mUserPrefs.setGigyaSUID(null);
                mUserPrefs.setGigyaAccountInfoJson("");
			}
			AnalyticsData.logOut();
			WhizGoogleAnalytics.logEvent("Settings", "Selection", "Logout");
			showToast("Logged out.");
			((Button)findViewById(R.id.login)).setText(R.string.login);

			// The stored username is kept, so the field is prefilled for the next login; only the
			// password field is emptied.
			String loginName = mUserPrefs.getLoginName();
			if (loginName != null) {
				((EditText)findViewById(R.id.userName)).setText(loginName);
			}
			((EditText)findViewById(R.id.password)).setText("");

			findViewById(R.id.userNameLayout).setVisibility(View.VISIBLE);
			findViewById(R.id.passwordLayout).setVisibility(View.VISIBLE);
			if (mAppPrefs.getForgotPasswordUrl() != null && mAppPrefs.getForgotPasswordUrl().length() != 0) {
				findViewById(R.id.forgotPassword).setVisibility(View.VISIBLE);
			}

			// Mirrors the setupUI rules: a non-subscriber without a restorable purchase gets buy,
			// a subscriber gets link, otherwise restore.
			if (!mUserPrefs.isSubscribedToFreeContent() && !mUserPrefs.isRestoreSubscription()) {
				enableTextView((TextView) findViewById(R.id.buySubButton));
			}
			else if(mUserPrefs.isSubscribedToFreeContent()){
				enableTextView((TextView) findViewById(R.id.linkSubToAccButton));
			}
			else if (mUserPrefs.isRestoreSubscription()) {
				enableTextView((TextView) findViewById(R.id.restoreSubButton));
			}

			((TextView) findViewById(R.id.loginPrompt)).setText(R.string.settings_login_prompt);
			String gigyaApiKey = Settings.this.getString(R.string.gigyaApiKey);
			if(gigyaApiKey!=null && gigyaApiKey.length()>0){
				findViewById(R.id.socialLoginLayout).setVisibility(View.VISIBLE);
			}

			mIsLoggedIn = false;

			// Delete the products table.
			ProductsTable productsTable = new ProductsTable();
			productsTable.deleteAll();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts a social login with this activity as the listener, so the result comes back through
	 * onLoginResponseReceived, which re-enables the UI.
	 */
	public void facebookLogin(){
		enableUI(false);
		GigyaLoginManager.getInstance(Settings.this).loginWithFacebook(this);
	}

	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Accepts IME Done or action id 0 (IME_ACTION_UNSPECIFIED, sent with a KeyEvent for an
		// Enter key), and only the key-down half of a key event, so one Enter press starts one
		// login. It returns true and so consumes every editor action.
		if (((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == 0)) && (event == null || event.getAction() == KeyEvent.ACTION_DOWN)) {
			try {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null)
					imm.hideSoftInputFromWindow(this.findViewById(R.id.password).getWindowToken(), 0);
				login();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * Routes every click by view id; most branches log a "Settings"/"Selection" analytics event
	 * before acting.
	 */
	public void onClick(View v) {
		int id = v.getId();
		// The back arrow and the banner both close the screen with a slide-out animation.
		if ((id == R.id.back) || (id == R.id.bannerImage)) {
			this.finish();
			overridePendingTransition(R.anim.slide_left_middle,R.anim.slide_middle_to_right);
		}
		else if (id == R.id.login) {
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null)
				imm.hideSoftInputFromWindow(this.findViewById(R.id.password).getWindowToken(), 0);
			login();
		}else if (id == R.id.socialLogin) {
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null)
				imm.hideSoftInputFromWindow(this.findViewById(R.id.password).getWindowToken(), 0);
			((EditText)findViewById(R.id.userName)).setText("");
			((EditText)findViewById(R.id.password)).setText("");
			facebookLogin();
		}
		else if (id == R.id.aboutApp) {
			WhizGoogleAnalytics.logEvent("Settings", "Selection", "About App");
			Intent intent = new Intent(this, About.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_right_to_middle,R.anim.slide_middle_to_left);
		}
		else if (id == R.id.feedback) {
			WhizGoogleAnalytics.logEvent("Settings", "Selection", "Feedback");
			sendEmail(mAppPrefs.getFeedbackEmailId(),REQ_CODE_SEND_FEEDBACK);
		}
		else if (id == R.id.terms) {
			WhizGoogleAnalytics.logEvent("Settings", "Selection", "Terms and Conditions");
			loadURL(mAppPrefs.getTermsConditionsUrl(), "Terms & Conditions");
		}
		else if (id == R.id.privacyPolicy) {
			WhizGoogleAnalytics.logEvent("Settings", "Selection", "Privacy Policy");
			loadURL(mAppPrefs.getPrivacyPolicyUrl(), "Privacy Policy");
		}
		else if (id == R.id.credits) {
			WhizGoogleAnalytics.logEvent("Settings", "Selection", "Credits");
			// The literal "__CREDITS__" is passed to Webkit as the WebKitUrl extra for the
			// licenses page.
			loadURL("__CREDITS__", "Licenses");
		}
		else if (id == R.id.pushNotification) {
			WhizGoogleAnalytics.logEvent("Settings", "Selection", "Notifications");
			// When PushNotification.ready() is false, a toast is shown and the notification
			// settings screen is not opened.
			if(!PushNotification.ready())
				showToast("Can't connect to push server");
			else{
				Intent intent = new Intent(Settings.this, NotificationSettings.class);
				startActivity(intent);
			}
		}
		else if (id == R.id.loginHelp) {
			WhizGoogleAnalytics.logEvent("Settings", "Selection", "Login Help");
			loadURL(mAppPrefs.getLoginHelpUrl(), "Login Help");
		}
		else if (id == R.id.faq) {
			WhizGoogleAnalytics.logEvent("Settings", "Selection", "FAQ");
			loadURL(mAppPrefs.getFAQUrl(), "Frequently Asked Questions");
		}
		else if (id == R.id.forgotPassword) {
			WhizGoogleAnalytics.logEvent("Settings", "Selection", "Forgot Password");
			loadURL(mAppPrefs.getForgotPasswordUrl(), "Forgot Password");
		}
		else if (id == R.id.buySubButton) {
			WhizGoogleAnalytics.logEvent("Settings", "Selection", "Buy Subscription");
			Intent intent = new Intent(this, SubscriptionPromptWebview.class);
			// Tells the purchase screen that it was opened from Settings.
			intent.putExtra("CallerActivity", Settings.class);
			startActivity(intent);
		}
		else if(id == R.id.restoreSubButton) {
			WhizGoogleAnalytics.logEvent("Settings", "Selection", "Restore Subscription");
			restoreSubscription();
		}
		else if(id == R.id.linkSubToAccButton) {
			WhizGoogleAnalytics.logEvent("Settings", "Selection", "Link Subscription");
			startActivity(new Intent(this, CreateAccount.class));
		}
	}

	/**
	 * Shows a progress dialog, waits 2000 ms on the button's message queue, then shows a
	 * confirmation dialog. Its Ok action marks the user subscribed, clears the restore flag,
	 * updates the buttons and dismisses the progress dialog. The prefs change only when Ok runs.
	 */
	private void restoreSubscription() {

		final ProgressDialog progress = new ProgressDialog(Settings.this, ProgressDialog.THEME_HOLO_LIGHT);
		progress.setMessage("Restoring your subscriptions on this device...");
		progress.setTitle("Restore");
		progress.show();

		final View restoreSubButton = findViewById(R.id.restoreSubButton);

		// postDelayed on a view runs the Runnable on the UI thread, so the dialog can be shown
		// directly from here.
		restoreSubButton.postDelayed(new Runnable(){
			public void run(){
				final Runnable restoreSub = new Runnable() {
					@Override
					public void run() {
						// Subscribed true and restore false is the state that onResume and setupUI
						// treat as an active subscription.
						mUserPrefs.setSubscribedToFreeContent(true);
						mUserPrefs.setRestoreSubscription(false);
						Analytics.logEvent("Settings", "Selection", "Restore Subscription");
						WhizGoogleAnalytics.logEvent("Settings", "Selection", "Restore Subscription");
						// View updates go through runOnUiThread, which runs them at once when
						// already on the UI thread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								disableTextView((TextView) findViewById(R.id.restoreSubButton));
								disableTextView((TextView) findViewById(R.id.buySubButton));
								boolean noLogin = Settings.this.getResources().getBoolean(R.bool.noLogin);
								if(noLogin){
									findViewById(R.id.linkSubToAccButton).setVisibility(View.GONE);
								}else{
									enableTextView((TextView) findViewById(R.id.linkSubToAccButton));
								}
								findViewById(R.id.loginLayout).setVisibility(View.GONE);
								progress.dismiss();

								// When another activity opened this screen, a successful restore
								// returns RESULT_OK and closes it.
								if (mCallerActivity != null) {
									setResult(RESULT_OK);
									finish();
								}
							}
						});
					}
				};

				Utils.showDialog(
						Settings.this,
						mAppPrefs.getPaperName(),
						"Subscription Restored Successfully",
						null,
						"Ok", null,
						restoreSub);
			}
		}, 2000);
	}

	/**
	 * Only RESULT_OK for one of the two email request codes shows a toast; any other result is
	 * ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == REQ_CODE_SEND_FEEDBACK || requestCode == REQ_CODE_SEND_REQUEST_SUPPORT) {
				showToast("Successfully sent the email.");
			}
		}
	}

	/**
	 * Builds an ACTION_SEND email to one address, with the paper name plus " Feedback" or "
	 * Support Request" as subject and device details as body. Example: REQ_CODE_SEND_FEEDBACK
	 * gives the subject "<paper name> Feedback". If no activity handles the intent directly, it
	 * falls back to a chooser under the same request code.
	 */
	private void sendEmail(String emailId, int actionId) {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		try {
			String mailBody = "*-------------------*\n" +
					"*Technical Details*\n" +
					"App build# " + this.getString(R.string.appVersionString) + "\n" +
					"OS v " + android.os.Build.VERSION.RELEASE + " (" + android.os.Build.DISPLAY + ");\n" +
					"Phone Model " + android.os.Build.MANUFACTURER + " (" + android.os.Build.MODEL + ")\n" +
					"Android ID: " + android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID) + "\n" +
					"Serial: " + android.os.Build.SERIAL + "\n" +
					"*-------------------*\n\n";

			String[] emailIds = new String[]{emailId};
			String type = (actionId == REQ_CODE_SEND_FEEDBACK ? " Feedback" : " Support Request");

			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emailIds);
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mAppPrefs.getPaperName() + type);
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, mailBody);
			// The message/rfc822 type limits matching apps to email clients.
			emailIntent.setType("message/rfc822");

			startActivityForResult(emailIntent, actionId);
		} catch (android.content.ActivityNotFoundException e) {
			startActivityForResult(Intent.createChooser(emailIntent, (actionId == REQ_CODE_SEND_FEEDBACK ? "Submit Feedback" : "Request Support")),actionId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the Webkit activity with the URL and title as extras. FLAG_ACTIVITY_CLEAR_TOP reuses a
	 * Webkit instance already in the task by closing the activities above it.
	 */
	public void loadURL(String url, String title) {
		try {
			Intent intent = new Intent(this, Webkit.class);
			intent.putExtra("WebKitUrl", url);
			intent.putExtra("Title", title);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_right_to_middle,R.anim.slide_middle_to_left);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Greys the view, disables it and makes it unclickable; enableTextView reverses all three, so
	 * colour and state stay in step.
	 */
	@SuppressWarnings("deprecation")
	private void disableTextView(TextView tv) {
		tv.setTextColor(Color.GRAY);
		tv.setEnabled(false);
		tv.setClickable(false);
	}

	@SuppressWarnings("deprecation")
	private void enableTextView(TextView tv) {
		tv.setTextColor(Color.BLACK);
		tv.setEnabled(true);
		tv.setClickable(true);
	}

	/**
	 * Callback from both login managers. On success it saves the login to prefs and updates the
	 * panel once, guarded by mIsLoggedIn so a repeated success call does not redo it. When
	 * subscription details are downloaded and a caller activity exists, it finishes with
	 * RESULT_OK. On a failure while not logged in, it shows the message or a default error.
	 */
	@Override
	public void onLoginResponseReceived(final boolean loginSuccess, final String message, boolean isSocialLogin, boolean isSubscriptionDetailsDownloaded) {
		try{
			if(loginSuccess){
				if(!mIsLoggedIn){
					mIsLoggedIn = true;

					final String loginName;
					// For a social login the message carries the display name and the password
					// flag is cleared. For a password login the name and password are read back
					// from the fields and the social state is cleared, matching the order
					// initLoginScreen checks the two flags in.
					if(isSocialLogin){
						loginName = message;
						mUserPrefs.setLoggedIn(false);
						mUserPrefs.setLoggedInWithFacebook(true);
						mUserPrefs.setFacebookLoginName(message);		
					}else{
						mUserPrefs.setLoggedIn(true);
						mUserPrefs.setLoggedInWithFacebook(false);
						mUserPrefs.setGigyaSUID(null);
						loginName = ((EditText)findViewById(R.id.userName)).getText().toString();
						String password = ((EditText)findViewById(R.id.password)).getText().toString();
						mUserPrefs.setLoginName(loginName);
						mUserPrefs.setPassword(password);
					}
					// Prefs are written on the calling thread; only the view changes are posted to
					// the UI thread.
					this.runOnUiThread(new Runnable(){
						public void run() {
							((TextView) findViewById(R.id.loginPrompt)).setText("Logged in as: " + loginName);
							findViewById(R.id.userNameLayout).setVisibility(View.GONE);
							findViewById(R.id.passwordLayout).setVisibility(View.GONE);
							findViewById(R.id.forgotPassword).setVisibility(View.GONE);
							findViewById(R.id.socialLoginLayout).setVisibility(View.GONE);
							((Button)findViewById(R.id.login)).setText("Log Out");
							ActionX.logCustomerLogin(Settings.this, loginName);
							WhizGoogleAnalytics.logEvent("Settings", "Selection", "Login");
							disableTextView((TextView) findViewById(R.id.buySubButton));
							disableTextView((TextView) findViewById(R.id.restoreSubButton));
							disableTextView((TextView) findViewById(R.id.linkSubToAccButton));
							showToast("Login successful.");
						}
					});
				}
				if(isSubscriptionDetailsDownloaded){
					if (mCallerActivity != null) {
						setResult(RESULT_OK);
						finish();
					}
				}

			}else{
				if(!mIsLoggedIn){
					this.runOnUiThread(new Runnable(){
						public void run() {
							String errMsg = message;
							if(errMsg==null)
								errMsg = "Incorrect username/password. Please try again.";
							Toast.makeText(Settings.this, errMsg, Toast.LENGTH_LONG).show();
						}
					});
				}				
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}finally{
			// The UI stays disabled after a success whose subscription details are not yet
			// downloaded. Example: (true, false) keeps the busy icon; a later (true, true), or any
			// failure, re-enables the fields.
			if(!loginSuccess || isSubscriptionDetailsDownloaded)
				enableUI(true);
		}
	}
}
