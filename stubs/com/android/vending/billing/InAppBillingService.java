// Stand-in for the store's in-app billing service (a billing host that can't be had here): it answers
// as the service does for a reader who has paid for nothing. Only a test's own call to setOwnedPurchase
// makes it report a purchase, and only a test's own call to setNextBuyPaid makes it answer one buy as paid.
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

public class InAppBillingService {

	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;

	private static final InAppBillingService sInstance = new InAppBillingService();

	private String mOwnedSku;
	private String mOwnedData;
	private String mOwnedSignature;
	private String mBuyData;
	private String mBuySignature;

	public static InAppBillingService getInstance() {
		return sInstance;
	}

	/** For tests only: the service then reports this signed purchase as owned. */
	public static void setOwnedPurchase(String sku, String purchaseData, String signature) {
		sInstance.mOwnedSku = sku;
		sInstance.mOwnedData = purchaseData;
		sInstance.mOwnedSignature = signature;
	}

	/** For tests only: the next buy is answered as paid with this signed purchase; the buys after it as before. */
	public static void setNextBuyPaid(String purchaseData, String signature) {
		sInstance.mBuyData = purchaseData;
		sInstance.mBuySignature = signature;
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return RESULT_OK;
	}

	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		if (mOwnedSku != null) {
			skus.add(mOwnedSku);
			data.add(mOwnedData);
			signatures.add(mOwnedSignature);
		}
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", RESULT_OK);
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	/** The reader leaves the store's purchase screen without paying, unless a test has set the next buy paid. */
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle bundle = new Bundle();
		if (mBuyData == null) {
			bundle.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
			return bundle;
		}
		// Unlike the store's service, whose bundle carries a BUY_INTENT to launch, this stub puts
		// the purchase data and signature in the bundle itself.
		bundle.putInt("RESPONSE_CODE", RESULT_OK);
		bundle.putString("INAPP_PURCHASE_DATA", mBuyData);
		bundle.putString("INAPP_DATA_SIGNATURE", mBuySignature);
		mBuyData = null;
		mBuySignature = null;
		return bundle;
	}

	/** No product details are listed for this app. */
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", RESULT_OK);
		bundle.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
		return bundle;
	}
}
