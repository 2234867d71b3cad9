package com.calvabex.iap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the billing service reports it: its signed JSON and the fields read from it.
 */
public class Purchase {
	String mItemType;
	String mSku;
	int mPurchaseState;
	String mOriginalJson;
	String mSignature;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		JSONObject o = new JSONObject(mOriginalJson);
		mSku = o.optString("productId");
		mPurchaseState = o.optInt("purchaseState");
		mSignature = signature;
	}

	public String getSku() { return mSku; }

	public int getPurchaseState() { return mPurchaseState; }

	public String getOriginalJson() { return mOriginalJson; }
}
