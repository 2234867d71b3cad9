/*
 * Links an account by sending a username, password and in-app purchase receipt. onCreate records
 * the caller class from the intent, builds the busy dialog, and starts billing setup, whose
 * callback stores the receipt. The link button checks both fields, shows the busy dialog and runs
 * UserAccount.setReceipt on a new thread. onResponseReceived hides the dialog, shows the message
 * and, on success, saves the primary Google account and closes.
 */
package com.calvabex.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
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

public class LinkAccount extends MFActivity implements View.OnClickListener, UserAccount.NetworkResponseListener
{	
	/**
	 * Read from the "CallerActivity" extra; only whether it is non-null matters, in which case
	 * cancel or back returns RESULT_OK.
	 */
	private Class<?> mCallerActivity;
	private ProgressDialog mBusyDlg = null;
	/**
	 * Stays null until billing setup finishes, so a link attempt made before then sends a null
	 * receipt.
	 */
	private String purchaseReceipt = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.link_account);
		
		mCallerActivity = (Class<?>) getIntent().getSerializableExtra("CallerActivity");
		
		setupUI();
		getPurchaseReceipt();
	}
	
	private void setupUI()
	{
		final View header = findViewById(R.id.header);
		final ImageView bannerImage = (ImageView) findViewById(R.id.bannerImage);
		UIUtils.paintBanner(bannerImage, header);
		
		// Created once here, shown in linkAccount and dismissed in onResponseReceived.
		mBusyDlg = new ProgressDialog(this, AlertDialog.THEME_HOLO_LIGHT);
		mBusyDlg.setMessage("Please wait...");
	}
	
	private void getPurchaseReceipt()
	{
		IABConfig config = new IABConfig(this);
		String publicKey = config.getGoogleLicenseKey();
		final IabHelper iabHelper = new IabHelper(this, publicKey);
		iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
		{
			public void onIabSetupFinished(IabResult result)
			{
				// The receipt is read whatever the setup result was.
				purchaseReceipt = iabHelper.getPurchaseReceipt();
			}
		});
	}
	
	public void onClick(View v)
	{
		int buttonId = v.getId();
		if(buttonId == R.id.cancel || buttonId == R.id.back)
		{
			if(mCallerActivity != null) setResult(RESULT_OK);
			finish();
		}
		else if(buttonId == R.id.linkAccount)
		{
			linkAccount();
		}
		else if(buttonId == R.id.forgotPassword)
		{
			// The forgot-password button only closes this screen.
			finish();
		}
	}

	private void linkAccount()
	{
		String txtUserName = getInputText(R.id.userName, true);
		if(txtUserName != null)
		{
			String txtPassword = getInputText(R.id.password, true);
			if(txtPassword != null)
			{
				final Bundle params = new Bundle();
				params.putString("username", txtUserName);
				params.putString("password", txtPassword);
				params.putString("receipt", purchaseReceipt);
				
				mBusyDlg.show();
				
				// The network call runs off the UI thread so the busy dialog stays responsive.
				Thread t = new Thread()
				{
					public void run()
					{
						new UserAccount(LinkAccount.this).setReceipt(params);
					}
				};
				t.start();
			}
		}
	}

	private String getInputText(int resId, boolean isMandatory)
	{
		EditText inputField = (EditText) findViewById(resId);
		String txtInput = inputField.getText().toString();
		// Input is not trimmed, so spaces pass the check; an empty mandatory field shows a toast
		// naming the field's hint and returns null, which stops linkAccount.
		if(isMandatory && ((txtInput == null) || (txtInput.length() == 0)))
		{
			showToast("Please enter "+inputField.getHint());
			txtInput = null;
		}
		
		return txtInput;		
	}

	@Override
	public void onResponseReceived(final boolean success, final String displayMessage)
	{
		// Dialog and toast work is posted to the UI thread because the callback is not assumed to
		// run there.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				mBusyDlg.dismiss();
				showToast(displayMessage);
			}
		});
				
		// On failure the screen stays open so the user can try again.
		if(success)
		{
			final ConfigPrefs.UserPrefs cp = new ConfigPrefs.UserPrefs(this);
			cp.setLinkedGoogleAccount(Utils.getPrimaryGoogleAccount(this));
			finish();
		}
	}
}
