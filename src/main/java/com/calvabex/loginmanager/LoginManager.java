/*
 * Performs a blocking form POST login against a configured URL and stores the returned product
 * list when the server reports success. reLogin reads saved login state and replays it: through
 * Gigya's sUID for facebook sessions, through GigyaLoginManager when an API key is set, or
 * directly through login. Callbacks from login always pass isSocialLogin false.
 */
package com.calvabex.loginmanager;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.calvabex.analytics.AnalyticsData;
import com.calvabex.database.ProductsTable;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.Utils;

import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginManager extends NetworkHelper {
	public interface LoginResponseListener {
		public void onLoginResponseReceived(boolean loginSuccess, String errMessage, boolean isSocialLogin, boolean noSubscription);
	}
	
	/**
	 * Blocks on network I/O, so it must run off the Android main thread. Returns true only when
	 * the server's result code is 1.
	 */
	public static boolean login(Context applicationContext, String username, String password, LoginResponseListener loginResponseListener) {
		boolean isLoggedIn = false;
		try {
			ConfigPrefs.AppPrefs appPrefs = new ConfigPrefs.AppPrefs(applicationContext);

			String pubname = appPrefs.getPubWSMName();			
			// String.valueOf turns a null username or password into "null" before encoding;
			// pubname is appended without encoding.
			String postdata = "username=" + URLEncoder.encode(String.valueOf(username), "UTF-8") + "&password=" + URLEncoder.encode(String.valueOf(password), "UTF-8") + "&pubname=" + pubname + "&" + "device=" + "android"; 

			// The auth_ip field is added only when the useAuthIp resource flag is set.
			if (applicationContext.getResources().getBoolean(R.bool.useAuthIp)) {
				postdata += "&auth_ip=" + Utils.getDeviceIpAddress(applicationContext);
			}
			

			// The resource URL takes priority; the stored pref is the fallback when the resource
			// is empty.
			String loginUrl = applicationContext.getString(R.string.loginUrl);
			if (TextUtils.isEmpty(loginUrl))
				loginUrl = appPrefs.getLoginUrl();
			HttpURLConnection urlConn = (HttpURLConnection) new URL(loginUrl).openConnection();
			urlConn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; U; Android 4.0.4; en-us; Droid Build/ESD20) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");				
			urlConn.setConnectTimeout(15000);
			urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			urlConn.setDoOutput(true);
			urlConn.setDoInput(true);
			urlConn.setRequestMethod("POST");
	
			// The credentials are also sent as a Basic Authorization header, encoded with the
			// platform default charset.
			String authorize = username + ":" + password;    
			String encoding = Base64.encodeToString(authorize.getBytes(), Base64.NO_WRAP);    
			urlConn.setRequestProperty("Authorization", "Basic " + encoding);
			
			// The body has to be written before getResponseCode, which sends the request and waits
			// for the reply.
			OutputStreamWriter streamToAuthorize = new OutputStreamWriter(urlConn.getOutputStream());
			streamToAuthorize.write(postdata);
			streamToAuthorize.flush();
			streamToAuthorize.close();
	
			int responsecode = urlConn.getResponseCode();
			
			// For any status other than 200, the server's reason phrase becomes the listener's
			// message.
			if (responsecode != HttpURLConnection.HTTP_OK)
			{
				Utils.log("HTTP Error " + responsecode + ": " + urlConn.getResponseMessage());
				
				// Notify login response
				if (loginResponseListener != null)
					loginResponseListener.onLoginResponseReceived(false, urlConn.getResponseMessage(), false, false);
				
				return false;
			}

			InputStream is;
			is = (urlConn.getInputStream());  
			if("gzip".equals(urlConn.getContentEncoding()) ){    
				is = new GZIPInputStream(is);
			}
			
			String responseString = readInputStream(is, 0);
			
			JSONObject jObj = new JSONObject(responseString);
			// "result" is read as a string and parsed, so a non-numeric value throws and is
			// reported as a failure.
			int resultCode = Integer.parseInt(jObj.getString("result"));
			
			// For example {"result":"1","response":[...]} succeeds and stores that response array
			// as the product list.
			if (resultCode == 1) {
				isLoggedIn = true;
				
				JSONArray jsonArr = jObj.getJSONArray("response");
				ProductsTable productsObj = new ProductsTable();
				productsObj.addProducts(jsonArr);
				
				// Notify login response
				if (loginResponseListener != null)
					loginResponseListener.onLoginResponseReceived(true, null, false, true);
				
				AnalyticsData.logIn();
			}
			else {
				isLoggedIn = false;
				
				// Notify login response
				if (loginResponseListener != null)
					loginResponseListener.onLoginResponseReceived(false, null, false, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (loginResponseListener != null)
				loginResponseListener.onLoginResponseReceived(false, null, false, false);
		}
				
		return isLoggedIn;
	}
	
	

	/*
	 * Logs in again with the stored credentials
	 */
	public static void reLogin(Context applicationContext)
	{
		try {
			final ConfigPrefs.UserPrefs cp = new ConfigPrefs.UserPrefs(applicationContext);
			boolean isLoggedIn = false;
			// A password login or a facebook login both count as logged in.
			if (cp.isLoggedIn() || cp.isLoggedInWithFacebook())
				isLoggedIn = true;
			
			ConfigPrefs.AppPrefs appPrefs = new ConfigPrefs.AppPrefs(applicationContext);
			boolean isLoginUrlAvl = false;
			String loginUrl = appPrefs.getLoginUrl();
			if (loginUrl != null && loginUrl.length() > 0)
				isLoginUrlAvl = true;
			
			
			// A replay happens only when a login URL is stored and a login flag is set.
			if (isLoginUrlAvl && isLoggedIn)
			{
				String gigyaApiKey = applicationContext.getString(R.string.gigyaApiKey);
				
				if (cp.isLoggedInWithFacebook())
				{
					// Without a Gigya key, a facebook login is left as it is.
					if (gigyaApiKey != null && gigyaApiKey.length() > 0)
					{
						boolean isGigyaSessionValid = GigyaLoginManager.getInstance(applicationContext).isSessionValid();
						if (!isGigyaSessionValid)
						{
							// An expired Gigya session clears the facebook flag and the stored
							// sUID instead of retrying.
							GigyaLoginManager.getInstance(applicationContext).logout();
							cp.setLoggedInWithFacebook(false);
							cp.setGigyaSUID(null);
						}
						else
						{
							// Login with SUID as username
							String sUID = cp.getGigyaSUID();
							LoginManager.login(applicationContext, sUID, "", null);
						}
					}
				}
				else
				{
					String username = cp.getLoginName();
					String password = cp.getPassword();
					
					// With a Gigya key, saved credentials go through Gigya, which chains on to the
					// sUID login.
					if (gigyaApiKey != null && gigyaApiKey.length() > 0)
						GigyaLoginManager.getInstance(applicationContext).login(username, password, null);
					else
						login(applicationContext, username, password, null);
				}
			}
			else if (!isLoginUrlAvl && isLoggedIn) {
				// With no login URL, the saved login state and credentials are cleared.
				cp.setLoggedIn(false);
				cp.setLoggedInWithFacebook(false);
				cp.setLoginName("");
				cp.setPassword("");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
