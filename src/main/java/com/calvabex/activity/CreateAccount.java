package com.calvabex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.calvabex.iap.IABConfig;
import com.calvabex.iap.IabHelper;
import com.calvabex.iap.IabResult;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.useraccount.UserAccount;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.Utils;

/**
 * User account creation/ link account activity.
 */
public class CreateAccount extends MFActivity implements View.OnClickListener,
		UserAccount.NetworkResponseListener {

	private Class<?> mCallerActivity;
	private ProgressDialog mBusyDlg = null;
	private String purchaseReceipt = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.create_account);

		// This is null when the caller passes no "CallerActivity"; the nag screen's "Not now" then
		// finishes without setting RESULT_OK.
		mCallerActivity = (Class<?>) getIntent().getSerializableExtra(
				"CallerActivity");

		setupUI();

		// The receipt is fetched asynchronously; if the user submits before setup finishes, the
		// request is sent with a null receipt.
		getPurchaseReceipt();
	}

	/**
	 * Setup UI
	 */
	private void setupUI() {

		// Setup header bar
		View headerLayout = findViewById(R.id.header);
		ImageView bannerImage = (ImageView) findViewById(R.id.bannerImage);
		UIUtils.paintBanner(bannerImage, headerLayout);

		mBusyDlg = new ProgressDialog(this, AlertDialog.THEME_HOLO_LIGHT);
		mBusyDlg.setMessage("Please wait. Creating account...");
	}

	/**
	 * Try to fetch purchase receipt while user is typing the details to
	 * decrease latency during processing the details
	 */
	private void getPurchaseReceipt() {

		IABConfig config = new IABConfig(this);

		String key = config.getGoogleLicenseKey();

		final IabHelper mHelper = new IabHelper(this, key);

		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				purchaseReceipt = mHelper.getPurchaseReceipt();
			}
		});
	}

	/**
	 * Process on back pressed event
	 */
	public void onBackPressed() {
		// Back never closes the screen directly; it always goes through the nag dialog.
		showNagScreen();
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.okButton) {
			setResult(Activity.RESULT_OK);
			finish();
		} else if (id == R.id.back) {
			showNagScreen();
		} else if (id == R.id.faqs) {
			loadURL(new ConfigPrefs.AppPrefs(this).getFAQUrl(), "FAQs");
		} else if (id == R.id.privacyPolicy) {
			loadURL(new ConfigPrefs.AppPrefs(this).getPrivacyPolicyUrl(), "Privacy Policy");
		} else if (id == R.id.terms) {
			loadURL(new ConfigPrefs.AppPrefs(this).getTermsConditionsUrl(), "Terms of Service");
		} else if (id == R.id.createAccount) {
			// Perform create account
			createAccount();
		} else if (id == R.id.linkAccount) {
			startActivity(new Intent(this, LinkAccount.class).putExtra("CallerActivity", mCallerActivity).addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
			finish();
		}
	}

	public void loadURL(String url, String title) {
		
		try {
			Intent intent = new Intent(this, Webkit.class);
			intent.putExtra("WebKitUrl", url);
			intent.putExtra("Title", title);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			overridePendingTransition(R.anim.grow_20percent, R.anim.fade_out);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Show nag screen asking to link account
	 */
	private void showNagScreen() {

		Runnable noButtonAction = new Runnable() {
			public void run() {
				if (mCallerActivity != null) {
					setResult(Activity.RESULT_OK);
				}
				finish();
			}
		};

		String msg = "You must have an account to view stories outside of the "
				+ "Daily Courier app.";
		Utils.showDialog(CreateAccount.this, "", msg, "Create account",
				"Not now", null, noButtonAction);
	}

	/**
	 * Create account
	 */
	private void createAccount() {

		// Verify first name
		String firstName = getInputText(R.id.firstName, true);
		// Each field is checked in form order and the first empty one stops with its hint shown,
		// so only one message appears at a time.
		if (firstName == null)
			return;

		// Verify last name
		String lastName = getInputText(R.id.lastName, true);
		if (lastName == null)
			return;

		// Verify email address
		String email = getInputText(R.id.email, true);
		if (email == null)
			return;

		// The email format check runs only after the field is known to be non-empty.
		if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			findViewById(R.id.email).requestFocus();
			showToast("Please enter a valid email address");
			return;
		}

		// Verify User name
		String userName = getInputText(R.id.userName, true);
		if (userName == null)
			return;

		// Verify password
		String password = getInputText(R.id.password, true);
		if (password == null)
			return;

		// Verify password again
		String confirmPassword = getInputText(R.id.verifyPassword, true);
		if (confirmPassword == null)
			return;

		// The two password fields must match exactly, with no trimming.
		if (!password.equals(confirmPassword)) {
			showToast("Passwords do not match!");
			return;
		}

		// All details are given, send the create account request
		final Bundle params = new Bundle();
		params.putString("firstname", firstName);
		params.putString("lastname", lastName);
		params.putString("email", email);
		params.putString("username", userName);
		params.putString("password", password);
		// This may be null if billing setup has not finished yet.
		params.putString("receipt", purchaseReceipt);

		// The busy dialog is dismissed only in onResponseReceived, so UserAccount must call back
		// on every outcome or the dialog stays up.
		mBusyDlg.show();
		// Since processing of http requests may take time, perform them in the
		// background
		new Thread() {

			public void run() {
				UserAccount userAccountSession = new UserAccount(CreateAccount.this);
				// The network call runs off the UI thread; its result arrives through
				// onResponseReceived, which switches back to the UI thread.
				userAccountSession.createAccount(params);
			};

		}.start();
	}

	/**
	 * Get input text value of the given input object
	 * 
	 * @param inputObjectId
	 * @param isMandatory
	 * @return the entered text, or null if a mandatory field is empty
	 */
	private String getInputText(int inputObjectId, boolean isMandatory) {
		EditText inputObj = (EditText) findViewById(inputObjectId);
		String txtVal = inputObj.getText().toString();
		// Text is not trimmed, so a field holding only spaces counts as filled.
		if (isMandatory && (txtVal == null || txtVal.length() == 0)) {
			showToast("Please enter " + inputObj.getHint());
			return null;
		}

		return txtVal;
	}

	@Override
	public void onResponseReceived(final boolean success, final String displayMessage) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mBusyDlg.dismiss();
				showToast(displayMessage);

				if (success) {
					// Add account value is stored in preferences only when user
					// created the account & registered.
					ConfigPrefs.UserPrefs userPrefs = new ConfigPrefs.UserPrefs(
							CreateAccount.this);
					// The linked account is stored only on success, so a failed attempt leaves the
					// earlier link state untouched.
					userPrefs.setLinkedGoogleAccount(Utils
							.getPrimaryGoogleAccount(CreateAccount.this));

					findViewById(R.id.createAccountLayout).setVisibility(View.GONE);
					findViewById(R.id.successMessageLayout).setVisibility(View.VISIBLE);
				}
			}
		});
	}
}
