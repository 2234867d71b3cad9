/*
 * Wraps the billing service that startSetup fetches, for subscription work: startSetup records
 * whether subscriptions are supported, queryInventoryAsync, getPurchaseReceipt and
 * querySkuPriceDetails read from the service, and launchPurchaseFlow asks for a buy bundle and
 * hands it straight to handleActivityResult. Purchases reported by queryPurchases and
 * handleActivityResult pass through verifyPurchase, so one whose signature does not check is left
 * out of the inventory or reported as a failure. All of these share mService; before startSetup,
 * or after dispose, each call reports "Billing is not set up." or returns null. startSetup and
 * queryInventoryAsync deliver through mHandler on the main looper, while launchPurchaseFlow and
 * handleActivityResult call their listener on the caller's thread.
 */
package com.calvabex.iap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Talks to the store's in-app billing service for subscriptions. Each purchase the service reports
 * is accepted only when its signature verifies against the app's licence key. Listeners are called
 * on the main thread.
 */
public class IabHelper {
	/**
	 * Zero is the service's success code; codes at or below IABHELPER_ERROR_BASE are the helper's
	 * own, which getResponseDesc looks up in HELPER_DESC rather than RESPONSE_DESC.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int IABHELPER_ERROR_BASE = -1000;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_UNKNOWN_ERROR = -1008;
	public static final String ITEM_TYPE_SUBS = "subs";

	private static final String TAG = "IabHelper";
	/**
	 * Each entry is "code:text", so getResponseDesc finds one by the prefix "code:" and returns
	 * what follows the first colon.
	 */
	private static final String[] RESPONSE_DESC = ("0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/"
			+ "5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");
	private static final String[] HELPER_DESC = ("-1001:Remote exception during initialization/-1002:Bad response received/"
			+ "-1003:Purchase signature verification failed/-1004:Send intent failed/-1005:User cancelled/"
			+ "-1006:Unknown purchase response/-1007:Missing token/-1008:Unknown error").split("/");

	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * Bound to the main looper, so posted listener calls run on the main thread whichever thread
	 * startSetup or the inventory worker finished on.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private InAppBillingService mService;
	private boolean mDebugLog;
	/**
	 * Set only by startSetup, so it reads false until setup has run.
	 */
	private boolean mSubscriptionsSupported;
	/**
	 * This and mPurchaseListener are armed together by launchPurchaseFlow; handleActivityResult
	 * acts only when the request code matches and a listener is waiting.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
		// The application context is kept instead of ctx, so an Activity passed in is not held by
		// the helper.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		mService = InAppBillingService.getInstance();
		String packageName = mContext.getPackageName();
		// API version 3 is passed on every service call; the response also becomes the setup
		// result, so any non-zero code reaches the listener as a failure with a null message.
		int response = mService.isBillingSupported(3, packageName, ITEM_TYPE_SUBS);
		mSubscriptionsSupported = response == BILLING_RESPONSE_RESULT_OK;
		final IabResult result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : null);
		logDebug("Setup finished: " + result);
		// Posted even when startSetup runs on the main thread, so the listener is always called
		// after startSetup has returned.
		mHandler.post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(result);
			}
		});
	}

	public boolean subscriptionsSupported() {
		return mSubscriptionsSupported;
	}

	public void dispose() {
		// After this, queries report "Billing is not set up." and a pending purchase result makes
		// handleActivityResult return false.
		mService = null;
		mPurchaseListener = null;
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		// A new thread per call; the Inventory is handed to the listener even on failure, and may
		// then hold the purchases read before the failing one.
		new Thread(new Runnable() {
			public void run() {
				final Inventory inv = new Inventory();
				final IabResult result = queryPurchases(inv);
				mHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(result, inv);
					}
				});
			}
		}).start();
	}

	/** The signed JSON of the first subscription owned, or null when none is. */
	public String getPurchaseReceipt() {
		// Runs on the caller's thread. "First" is the HashMap's iteration order, so with several
		// subscriptions which receipt comes back is not tied to product id order.
		Inventory inv = new Inventory();
		if (queryPurchases(inv).isFailure() || inv.mPurchaseMap.isEmpty()) {
			return null;
		}
		return inv.mPurchaseMap.values().iterator().next().getOriginalJson();
	}

	public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		if (mService == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR, "Billing is not set up."), null);
			return;
		}
		// extraData is passed through to the service unchanged.
		Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, itemType, extraData);
		int response = buyIntentBundle.getInt("RESPONSE_CODE");
		if (response != BILLING_RESPONSE_RESULT_OK) {
			logDebug("Unable to buy item, Error response: " + getResponseDesc(response));
			listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
			return;
		}
		// The service hands back the result of its purchase screen.
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		// The bundle's extras are copied into an Intent so handleActivityResult can read
		// INAPP_PURCHASE_DATA and INAPP_DATA_SIGNATURE as it would from a purchase screen;
		// mRequestCode was set just before, so its match check passes.
		Intent data = new Intent();
		data.putExtras(buyIntentBundle);
		handleActivityResult(requestCode, Activity.RESULT_OK, data);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning false tells the calling activity that this result was not the helper's to
		// handle.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before any callback, so a repeated result returns false and a listener that
		// starts another purchase can arm it afresh.
		mPurchaseListener = null;
		if (data == null || resultCode != Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Purchase was not completed."), null);
			return true;
		}
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		try {
			// verifyPurchase catches its own exceptions, including a null purchaseData or
			// signature, and reports them as a failed check; the catch below then covers JSON that
			// Purchase cannot parse.
			if (!verifyPurchase(purchaseData, signature)) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, null), null);
				return true;
			}
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"),
					new Purchase(purchaseData));
		} catch (Exception e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
		}
		return true;
	}

	/** The price that the store lists for the product, or null when it lists none. */
	public String querySkuPriceDetails(String itemType, String sku) {
		if (mService == null) {
			return null;
		}
		Bundle query = new Bundle();
		ArrayList<String> skus = new ArrayList<String>();
		skus.add(sku);
		query.putStringArrayList("ITEM_ID_LIST", skus);
		// Only the one product id is queried; the loop still matches productId and returns its
		// "price" field as the store formatted it. A missing DETAILS_LIST fails inside the try, so
		// the method returns null.
		Bundle details = mService.getSkuDetails(3, mContext.getPackageName(), itemType, query);
		ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
		try {
			for (String json : list) {
				JSONObject o = new JSONObject(json);
				if (sku.equals(o.optString("productId"))) {
					return o.optString("price");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Fills inv with each verified subscription. A purchase that does not parse, or a signature
	 * list shorter than the data list (get throws), stops the loop with IABHELPER_BAD_RESPONSE
	 * while earlier purchases stay in inv.
	 */
	private IabResult queryPurchases(Inventory inv) {
		if (mService == null) {
			return new IabResult(IABHELPER_UNKNOWN_ERROR, "Billing is not set up.");
		}
		Bundle owned = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_SUBS, null);
		int response = owned.getInt("RESPONSE_CODE");
		if (response != BILLING_RESPONSE_RESULT_OK) {
			return new IabResult(response, "Error refreshing inventory (querying owned items).");
		}
		ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		if (data == null || signatures == null) {
			return new IabResult(IABHELPER_BAD_RESPONSE, null);
		}
		for (int i = 0; i < data.size(); ++i) {
			try {
				if (verifyPurchase(data.get(i), signatures.get(i))) {
					inv.addPurchase(new Purchase(data.get(i)));
				} else {
					// An unverified purchase is skipped rather than failing the query, so the
					// result stays OK with that purchase missing.
					logDebug("Purchase signature verification FAILED for " + data.get(i));
				}
			} catch (Exception e) {
				return new IabResult(IABHELPER_BAD_RESPONSE, null);
			}
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	// Checks the purchase's signature (SHA1withRSA) against the licence key handed to this helper.
	private boolean verifyPurchase(String signedData, String signature) {
		try {
			// The key is decoded and parsed on every call; any failure here, such as an unparsable
			// key or signature, is logged and yields false instead of an exception.
			byte[] decodedKey = Base64.decode(mSignatureBase64, Base64.DEFAULT);
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodedKey));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// getBytes uses the platform's default charset to turn the JSON into the bytes that
			// were signed.
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.e(TAG, "Signature verification failed: " + e);
			return false;
		}
	}

	public static String getResponseDesc(int code) {
		// For example, -1003 gives "Purchase signature verification failed" and 7 gives "Item
		// Already Owned"; an unlisted 9 falls through to "9:Unknown" and -1009 to "-1009:Unknown
		// IAB Helper Error".
		for (String desc : code <= IABHELPER_ERROR_BASE ? HELPER_DESC : RESPONSE_DESC) {
			if (desc.startsWith(code + ":")) {
				return desc.substring(desc.indexOf(':') + 1);
			}
		}
		return code + ":Unknown" + (code <= IABHELPER_ERROR_BASE ? " IAB Helper Error" : "");
	}

	private void logDebug(String msg) {
		if (mDebugLog) Log.d(TAG, msg);
	}
}
