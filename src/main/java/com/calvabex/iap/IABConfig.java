/*
 * Reads the in-app purchase settings from a JSON string kept in the app's preferences and holds
 * each one for later reads. All parsing happens once, in the constructor, so later preference
 * changes are not seen by an existing instance.
 */
package com.calvabex.iap;

import android.content.Context;

import com.calvabex.utils.ConfigPrefs;

import org.json.JSONObject;

public class IABConfig {

	private String createAccountApi;
	private String setReceiptApi;
	private String checkReceiptApi;
	private String authToken;
	private String productId1M;
	private String productId1Y;	
	private String googleLicenseKey;


	/**
	 * A key missing from the JSON reads as an empty string because optString is used. If the
	 * stored text cannot be parsed, the exception is printed and every field stays null.
	 */
	public IABConfig(Context context) {
		try {
			ConfigPrefs.AppPrefs preferences = new ConfigPrefs.AppPrefs(context);
			String iapConfig = preferences.getInAppConfig();
			// Parsing comes before any field is set, so a bad string leaves all fields unset
			// rather than partly filled.
			JSONObject jo = new JSONObject(iapConfig);
			createAccountApi = jo.optString("create_account_api");
			setReceiptApi = jo.optString("set_receipt_api");
			checkReceiptApi = jo.optString("check_receipt_api");
			authToken = jo.optString("auth_token"); 
			productId1M = jo.optString("android_product_id_1m"); 
			productId1Y = jo.optString("android_product_id_1y");
			googleLicenseKey = jo.optString("google_license_key");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public String getCreateAccountApi() {
		return createAccountApi;
	}

	public String getSetReceiptApi() {
		return setReceiptApi;
	}

	public String getCheckReceiptApi() {
		return checkReceiptApi;
	}

	public String getAuthToken() {
		return authToken;
	}
	
	public String getProductId1M() {
		return productId1M;
	}

	public String getProductId1Y() {
		return productId1Y;
	}
	
	public String getGoogleLicenseKey() {
		return googleLicenseKey;
	}
}
