/*
 * Wraps the Gigya SDK as a lazily created singleton that logs users in with an ID and password,
 * through the facebook provider, or through the SDK's social login UI. Each entry point stores the
 * caller's listener and a social flag in fields, and later SDK callbacks report to whatever
 * listener was stored last. Login replies arrive in onGSResponse, which saves the UID and profile
 * fields to user prefs, picks a display name, then requests account info. That reply stores the
 * account JSON and, when it holds an sUID, reports success and starts a background
 * LoginManager.login that uses the sUID as username; otherwise it reports a login without
 * subscription.
 */
package com.calvabex.loginmanager;

import android.content.Context;

import com.gigya.socialize.GSObject;
import com.gigya.socialize.GSResponse;
import com.gigya.socialize.GSResponseListener;
import com.gigya.socialize.android.GSAPI;
import com.gigya.socialize.android.event.GSLoginUIListener;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.ConfigPrefs;

/**
 * Serves as both the request listener and the login UI listener, so every SDK result comes back
 * into this one object.
 */
public class GigyaLoginManager implements GSResponseListener, GSLoginUIListener {
	private final Context mContext;
	private final GSAPI mGSApi;
	
	/**
	 * Stays null until getInstance runs with a non-empty API key.
	 */
	private static GigyaLoginManager mGigyaLoginManager = null;
	
	private final String METHOD_SOCIAL_LOGIN	= "login";
	private final String METHOD_LOGIN			= "accounts.login";
	private final String METHOD_GET_ACCOUNT_INFO= "accounts.getAccountInfo";
	
	/**
	 * State shared between the request methods and the asynchronous callbacks.
	 */
	private LoginManager.LoginResponseListener mLoginResponseListener = null;
	private boolean mIsSocialLogin = false;
	private String mLoggedInUserName = null;
	private String mUID = null;
	private String mSUID = null;
	
	
	private GigyaLoginManager(Context context, String gigyaApiKey) {
		mContext = context;
		// Initializes the SDK singleton with the key and makes logins open in a webview dialog;
		// mGSApi then caches that same singleton.
		GSAPI.getInstance().initialize(mContext, gigyaApiKey);
		GSAPI.getInstance().setLoginBehavior(GSAPI.LoginBehavior.WEBVIEW_DIALOG);
		mGSApi = GSAPI.getInstance();
	}
	
	public static boolean shouldUseGigyaLoginManager(Context context) {
		final String gigyaApiKey = context.getString(R.string.gigyaApiKey);
		// getInstance uses the same non-empty test, so when this returns false getInstance returns
		// null.
		return (gigyaApiKey != null && gigyaApiKey.length() != 0) ? true : false;
	}
	
	/**
	 * Once the instance exists, the context passed on later calls is ignored.
	 */
	public static GigyaLoginManager getInstance(Context context) {		
		if (mGigyaLoginManager == null) {
			final String gigyaApiKey = context.getString(R.string.gigyaApiKey);
			if (gigyaApiKey != null && gigyaApiKey.length() > 0) {
				mGigyaLoginManager = new GigyaLoginManager(context, gigyaApiKey);
			}
		}
		return mGigyaLoginManager;
	}
	
	public void login(final String username, final String password, final LoginManager.LoginResponseListener loginResponseListener) {
		try {
			mLoginResponseListener = loginResponseListener;
			
			mIsSocialLogin = false;
			mLoggedInUserName = null;
			
			GSObject paramsObj = new GSObject();
            paramsObj.put("loginID", username);
            paramsObj.put("password", password);
            
            // Asynchronous: the result arrives in onGSResponse under the "accounts.login" method
            // name.
            mGSApi.sendRequest(METHOD_LOGIN, paramsObj, true, this, null);				
			
		} catch (Exception e) {
			e.printStackTrace();
			
			// Notify login response
			notifyLoginResponse(false, null);
		}
	}
	
	public void loginWithFacebook(final LoginManager.LoginResponseListener loginResponseListener) {
		try {
			mLoginResponseListener = loginResponseListener;
			
			mIsSocialLogin = true;
			mLoggedInUserName = null;
			
			GSObject paramsObj = new GSObject();
			paramsObj.put("provider", "facebook");
			// The result arrives in onGSResponse under the "login" method name.
			mGSApi.login(paramsObj, this, null);
		} catch (Exception e) {
			e.printStackTrace();
			
			// Notify login response
			notifyLoginResponse(false, null);
		}
	}

	public void showSocialLoginUI(final LoginManager.LoginResponseListener loginResponseListener) {
		try {
			mLoginResponseListener = loginResponseListener;
			
			mIsSocialLogin = true;
	
			final String enabledProviders = mContext.getString(R.string.gigyaSocialProviders);
			GSObject paramsObj = new GSObject();
			paramsObj.put("enabledProviders", enabledProviders);
			// This object is also the UI listener, so onLogin receives the provider the user
			// picked.
			mGSApi.showLoginUI(paramsObj, this, null);
		} catch (Exception e) {
			e.printStackTrace();
			
			// Notify login response
			notifyLoginResponse(false, null);
		}
	}
	
	public void logout() {
		try {
			mGSApi.logout();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns false if getting or checking the session throws.
	 */
	public boolean isSessionValid() {
		boolean isSessionValid = false;
		try {
			isSessionValid = mGSApi.getSession().isValid();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return isSessionValid;
	}
	
	/**
	 * Second step of the login chain; its reply is handled by the account-info branch of
	 * onGSResponse. A failure here still reports success, with a null message, because a UID was
	 * already obtained.
	 */
	private void getSUID() {
		try {
			GSObject gsObjUID = new GSObject();
			gsObjUID.put("UID", mUID);
			mGSApi.sendRequest(METHOD_GET_ACCOUNT_INFO, gsObjUID, true, this, null);
		} catch (Exception e) {
			e.printStackTrace();
			
			// Notify login response
			notifyLoginResponse(true, null);
		}
	}
	
	/**
	 * Runs on a new thread because LoginManager.login does blocking HTTP; it calls the same
	 * listener again, so that listener gets a second callback carrying the sUID login result.
	 */
	private void loginWithSUID() {
		(new Thread () {
			public void run () {
				// Login with SUID as username
				LoginManager.login(mContext, mSUID, "", mLoginResponseListener);
			}
		}).start();
	}

	@Override
	public void onGSResponse(String methodName, GSResponse gsResponse, Object context) {
		GSObject jsonObject = gsResponse.getData();
		

		// Password and social logins share the same parsing.
		if (METHOD_SOCIAL_LOGIN.equals(methodName) || METHOD_LOGIN.equals(methodName)) {
			try {
				// Get UID
				mUID = jsonObject.getString("UID");
				
				final ConfigPrefs.UserPrefs cp = new ConfigPrefs.UserPrefs(mContext);
				// The UID is saved before any optional field is read, so it persists even if a
				// later read throws.
				cp.setGigyaUID(mUID);
				
				// Get Age
				if (jsonObject.containsKey("age")) {
					int age = jsonObject.getInt("age");
					cp.setGigyaAge(age);
				}
				
				// Get Gender
				if (jsonObject.containsKey("gender")) {
					String gender = jsonObject.getString("gender");
					cp.setGigyaGender(gender);
				}
				
				// Get Zip code
				if (jsonObject.containsKey("zip")) {
					String zipCode = jsonObject.getString("zip");
					cp.setGigyaZip(zipCode);
				}
				
				// Get LoggedIn UserName
				if (jsonObject.containsKey("nickname")) {
					// The name is taken in this order: nickname, then firstName, then
					// profile.firstName. For example, a reply with only profile {firstName: "Ana"}
					// gives "Ana"; if none of these is present, the name stays null.
					mLoggedInUserName = jsonObject.getString("nickname");
				}
				else if (jsonObject.containsKey("firstName")) {
					mLoggedInUserName = jsonObject.getString("firstName");					
				}
				else if (jsonObject.containsKey("profile")) {
					// Take the firstName from the profile object
					GSObject profileObj = jsonObject.getObject("profile");
					if (profileObj != null && profileObj.containsKey("firstName"))
						mLoggedInUserName = profileObj.getString("firstName");
				}


				// Get SUID
				getSUID();
				
			} catch (Exception e) {
				// A failed reply is only caught when reading its data throws; the error code then
				// separates a cancellation from other failures.
				if (gsResponse.getErrorCode() == 200001) {		// 200001 = Login Cancelled
					notifyLoginResponse(false, "Login cancelled");
				} else {
					e.printStackTrace();
				
					// Notify login response
					notifyLoginResponse(false, null);
				}
			}			
		}
		else if (METHOD_GET_ACCOUNT_INFO.equals(methodName)) {
			try {
				ConfigPrefs.UserPrefs cp = new ConfigPrefs.UserPrefs(mContext);
				// The whole reply is stored before parsing, so it is kept even when no sUID
				// follows.
				cp.setGigyaAccountInfoJson(jsonObject.toJsonString());
				
				GSObject dataObj = jsonObject.getObject("data");				
				// A missing "data" object throws and is reported as a failed login.
				if (dataObj.containsKey("sUID")) {
					mSUID = dataObj.getString("sUID");
					
					cp.setGigyaSUID(mSUID);
					
					// Notify login response
					notifyLoginResponse(true, mLoggedInUserName);
					loginWithSUID();
				}
				else {
					// Notify login response
					notifyLoginResponseForNoSubscription(mLoggedInUserName);
				}				
			} catch (Exception e) {
				e.printStackTrace();
				
				// Notify login response
				notifyLoginResponse(false, null);
			}
		}
	}

	@Override
	public void onLogin(String provider, GSObject user, Object context) {
		try {
			mLoggedInUserName = null;
			
			// Only facebook triggers a follow-up provider login, whose reply reaches onGSResponse;
			// other providers do nothing here.
			if (provider.equals("facebook")) {
				GSObject paramsObj = new GSObject();
				paramsObj.put("provider", "facebook");
				mGSApi.login(paramsObj, this, context);
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Closing or cancelling the UI does not notify the listener.
	 */
	@Override
	public void onClose(boolean canceled, Object context) {
	}

	@Override
	public void onError(GSResponse gsResponse, Object context) {
	}

	@Override
	public void onLoad(Object context) {
	}
	
	
	/**
	 * The second argument is an error text on failure but the display name on success, as
	 * onGSResponse passes mLoggedInUserName.
	 */
	private void notifyLoginResponse(boolean loginSuccess, String errMessage) {
		if (mLoginResponseListener != null) {
			mLoginResponseListener.onLoginResponseReceived(loginSuccess, errMessage, mIsSocialLogin, false);
		}
	}
	
	/**
	 * Passes the user name in the message slot and sets noSubscription.
	 */
	private void notifyLoginResponseForNoSubscription(String userName) {
		if (mLoginResponseListener != null) {
			// Reported as a successful login without a subscription
			mLoginResponseListener.onLoginResponseReceived(/*loginSuccess*/ true, userName, mIsSocialLogin, /*noSubscription*/ true);
		}
	}
}
