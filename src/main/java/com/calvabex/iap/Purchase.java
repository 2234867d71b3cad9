package com.calvabex.iap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase whose signature checked out: its JSON and the fields read from it.
 */
public class Purchase {
	String mSku;
	int mPurchaseState;
	String mOriginalJson;

	public Purchase(String jsonPurchaseInfo) throws JSONException {
		mOriginalJson = jsonPurchaseInfo;
		JSONObject o = new JSONObject(mOriginalJson);
		// Missing fields come back as "" and 0. Only JSON that fails to parse throws.
		mSku = o.optString("productId");
		mPurchaseState = o.optInt("purchaseState");
	}

	public String getSku() { return mSku; }

	public int getPurchaseState() { return mPurchaseState; }

	public String getOriginalJson() { return mOriginalJson; }
}
