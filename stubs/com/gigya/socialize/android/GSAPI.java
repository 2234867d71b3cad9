// Stand-in for the Gigya socialize SDK (not served by any registry): nothing goes over the network, so every login
// and request answers on the main thread as an unreachable sign-in service would (errorCode 500026), unless a test
// has set a user with setUser; then that user's account answers.
package com.gigya.socialize.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.gigya.socialize.GSObject;
import com.gigya.socialize.GSResponse;
import com.gigya.socialize.GSResponseListener;
import com.gigya.socialize.android.event.GSLoginUIListener;

/**
 * Sign-in state in mLoggedIn ties the calls together: with an account set, a matching
 * accounts.login, login or showLoginUI turns it on. setUser and logout turn it off,
 * accounts.getAccountInfo is refused while it is off, and getSession reports it.
 */
public class GSAPI {
	public enum LoginBehavior { BROWSER, WEBVIEW_DIALOG }

	private static final int NETWORK_ERROR = 500026;
	private static final int INVALID_LOGIN = 403042;
	private static final GSAPI sInstance = new GSAPI();

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private String mApiKey;
	private LoginBehavior mLoginBehavior = LoginBehavior.BROWSER;
	private String mUserLoginId;
	private String mUserPassword;
	private GSObject mUser;
	private boolean mLoggedIn;

	public static GSAPI getInstance() {
		return sInstance;
	}

	/**
	 * The API key is only stored here; no call reads it.
	 */
	public void initialize(Context context, String apiKey) {
		mApiKey = apiKey;
	}

	public void setLoginBehavior(LoginBehavior behavior) {
		mLoginBehavior = behavior;
	}

	/** For tests: the account that answers logins (loginID/password for accounts.login); null for none. */
	public void setUser(String loginId, String password, GSObject account) {
		mUserLoginId = loginId;
		mUserPassword = password;
		mUser = account;
		mLoggedIn = false;
	}

	public GSSession getSession() {
		return new GSSession(mLoggedIn);
	}

	public void logout() {
		mLoggedIn = false;
	}

	public void sendRequest(final String method, final GSObject params, boolean useHttps, final GSResponseListener listener, final Object context) {
		final GSResponse response;
		if (mUser == null) {
			response = error(NETWORK_ERROR, "Network error");
		} else if ("accounts.login".equals(method) && !(params.containsKey("loginID") && params.containsKey("password")
				&& params.getString("loginID").equals(mUserLoginId) && params.getString("password").equals(mUserPassword))) {
			response = error(INVALID_LOGIN, "Invalid LoginID");
		} else if ("accounts.getAccountInfo".equals(method) && !mLoggedIn) {
			response = error(403005, "Unauthorized user");
		} else {
			response = new GSResponse(mUser, 0);
			if ("accounts.login".equals(method))
				mLoggedIn = true;
		}
		answer(method, response, listener, context);
	}

	/**
	 * The params are ignored, so any call signs in whenever an account is set.
	 */
	public void login(GSObject params, GSResponseListener listener, Object context) {
		GSResponse response = mUser == null ? error(NETWORK_ERROR, "Network error") : new GSResponse(mUser, 0);
		mLoggedIn = mUser != null;
		answer("login", response, listener, context);
	}

	public void showLoginUI(GSObject params, final GSLoginUIListener listener, final Object context) {
		mHandler.post(new Runnable() {
			public void run() {
				listener.onLoad(context);
				if (mUser == null) {
					listener.onError(error(NETWORK_ERROR, "Network error"), context);
					listener.onClose(true, context);
				} else {
					mLoggedIn = true;
					listener.onLogin(mUser.containsKey("loginProvider") ? mUser.getString("loginProvider") : "site", mUser, context);
					listener.onClose(false, context);
				}
			}
		});
	}

	private void answer(final String method, final GSResponse response, final GSResponseListener listener, final Object context) {
		mHandler.post(new Runnable() {
			public void run() {
				if (listener != null)
					listener.onGSResponse(method, response, context);
			}
		});
	}

	private static GSResponse error(int code, String message) {
		GSObject data = new GSObject();
		data.put("errorCode", code);
		data.put("errorMessage", message);
		data.put("statusCode", code / 1000);
		return new GSResponse(data, code);
	}
}
