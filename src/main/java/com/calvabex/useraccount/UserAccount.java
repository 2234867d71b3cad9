/*
 * Posts account-creation and receipt data to server endpoints as form-encoded POST requests and
 * reports each outcome through a listener. The constructor reads both endpoint URLs and the
 * authorization token from an IABConfig built on the app context. createAccount and setReceipt add
 * device fields to the caller's Bundle, then connect flattens it to key=value pairs, sends it and
 * parses a JSON reply carrying "success" and "display". HTTP errors and exceptions also reach the
 * listener as false plus a message, if a listener was given. connect blocks the calling thread
 * until the reply arrives or a timeout fires.
 */
package com.calvabex.useraccount;

import android.os.Bundle;

import com.calvabex.iap.IABConfig;
import com.calvabex.utils.MFApp;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Set;

import org.json.JSONObject;

public class UserAccount {
	private final String createAccountApiUrl;
	private final String setReceiptApiUrl;
	private final String authToken;
	
	/**
	 * The boolean is true only when the server answered 200 and its JSON "success" field is true;
	 * the string is the server's "display" text, an "HTTP Error: <code>" message, or an exception
	 * message.
	 */
	public interface NetworkResponseListener {
		void onResponseReceived(boolean responseValue, String responseString);
	}
	/**
	 * When null, all results and errors are dropped without notice.
	 */
	private NetworkResponseListener responseListener = null;

	public UserAccount(NetworkResponseListener networkResponseListener) {
		responseListener = networkResponseListener;
		
		IABConfig config = new IABConfig(MFApp.getMFAppContext());
		createAccountApiUrl = config.getCreateAccountApi();
		setReceiptApiUrl = config.getSetReceiptApi();
		authToken = config.getAuthToken();
	}

	public void createAccount(Bundle params) {
		try {
      // This writes into the caller's Bundle, so these keys replace any same-named values the
      // caller set.
      params.putString("devicetype", "android");
      params.putString("device", "android_id");
			this.connect(this.createAccountApiUrl, params);
		} catch (Exception e) {
			e.printStackTrace();
			if (this.responseListener != null) {
				String errMsg = e.getMessage();
				if (errMsg == null || errMsg.length() == 0)
					errMsg = "createAccount():Unknown Error.";
				this.responseListener.onResponseReceived(false, errMsg);
			}
		}
	}

	public void setReceipt(Bundle params) {
		try {
			params.putString("devicetype", "android");
			params.putString("device", "android_id");
			this.connect(this.setReceiptApiUrl, params);
		} catch (Exception e) {
			e.printStackTrace();
			if (this.responseListener != null) {
				String errMsg = e.getMessage();
				if (errMsg == null || errMsg.length() == 0)
					errMsg = "createAccount():Unknown Error.";
				this.responseListener.onResponseReceived(false, errMsg);
			}
		}
	}

	public boolean getReceiptStatus(String userName, String password, String receiptText) {
		return false;
	}

	private void connect(String api_url, Bundle params) {

		try {
			URL url = new URL(api_url);
			HttpURLConnection client = (HttpURLConnection) url.openConnection();
      // Both waits are 15 seconds; a timeout throws and is reported as false through the catch
      // below.
      client.setReadTimeout(15000 /* milliseconds */);
      client.setConnectTimeout(15000 /* milliseconds */);
      client.setDoOutput(true);
      client.setDoInput(true);
			client.setRequestMethod("POST");
			client.setRequestProperty("Content-Type" /* field */, "application/x-www-form-urlencoded" /* new value */);
			client.setRequestProperty("Authorization", this.authToken);
			client.setUseCaches(false);
			String outParams = flattenBundleToString(params);

			 //Send request
		     OutputStream os = client.getOutputStream();
		     BufferedWriter writer = new BufferedWriter(
				     new OutputStreamWriter(os, "UTF-8"));
		     writer.write(outParams);
		     writer.flush();
		     writer.close();
		     os.close();

			client.connect();
			// Only exactly 200 is parsed; for example a 201 or 204 reply is reported as "HTTP
			// Error: 201" or "HTTP Error: 204".
			int statusCode = client.getResponseCode();
			if (statusCode == 200) {
				InputStream responseStream = new BufferedInputStream(client.getInputStream());
				BufferedReader responseStreamReader = new BufferedReader(new InputStreamReader(responseStream));
				String line = "";
				StringBuilder stringBuilder = new StringBuilder();
				// Lines are joined without separators, which leaves JSON content intact.
				while ((line = responseStreamReader.readLine()) != null) {
					stringBuilder.append(line);
				}
				responseStreamReader.close();

				String response = stringBuilder.toString();
				JSONObject jsonResponse = new JSONObject(response);
				// A missing "success" or "display" key throws JSONException, which the catch
				// reports as false with that exception's message.
				boolean status = jsonResponse.getBoolean("success");
				String display = jsonResponse.getString("display");

				if (this.responseListener != null) {
					this.responseListener.onResponseReceived(status, display);
				}
			} else {
				if (this.responseListener != null) {
					this.responseListener.onResponseReceived(false, "HTTP Error: " + statusCode);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (this.responseListener != null) {
				String errMsg = e.getMessage();
				if (errMsg == null || errMsg.length() == 0)
					errMsg = "createAccount():Unknown Error.";
				this.responseListener.onResponseReceived(false, errMsg);
			}
		}
	}

	/**
	 * Convert the bundle that api needs to to format String key1=value1&key2=value2
	 *
	 * @param bundle bundle to convert
	 * @return String representing key=value pairs
     */
	private String flattenBundleToString(Bundle bundle) {
		// Stays null if any step throws; writing a null body then fails in connect and is reported
		// as an error.
		String queryString=null;
		try {
		    Set<String> paramKeySetString = bundle.keySet();
			String[] paramTypes = new String[20];
			paramKeySetString.toArray(paramTypes);
			int len = bundle.size();
			StringBuilder postData = new StringBuilder(len);
			for (int i = 0; i < len; i++) {
				if (i > 0) {
					postData.append("&");
				}
				String value = bundle.getString(paramTypes[i]);
				// Only values are URL-encoded and pair order follows the key set, so
				// {devicetype=android, name=a b} yields devicetype=android&name=a+b.
				postData.append(paramTypes[i] + "=" + (value == null ? null : URLEncoder.encode(value, "UTF-8")));
			}
			queryString = postData.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return queryString;
	}

}
