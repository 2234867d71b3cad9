/*
 * Reports app events to the Action-X service as HTTP GET URLs, each sent from its own background
 * thread. initActionXSession must succeed first: its request carries only the token resource, and
 * on HTTP 200 the X-Ax-Session response header is stored in user prefs. Every event method builds
 * its base URL through getActionXParams, which returns null until that session is stored, so
 * events logged before then are dropped rather than queued. Each event name is appended after a
 * colon to the app-name parameter, optionally followed by extra query parameters. Exceptions are
 * printed and never propagate to callers.
 */
package com.calvabex.actionx;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.Utils;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Action-X integration class.
 */
public class ActionX {

	/**
	 * Start ActionX session
	 * 
	 * @param activityContext
	 */
	public static void initActionXSession(final Context activityContext) {

		try {
			// An empty token resource turns the integration off, and no session request is made.
			final String actionXToken = activityContext.getResources()
					.getString(R.string.actionXToken);

			if (!TextUtils.isEmpty(actionXToken)) {

				String url = "https://data.actnx.com/v2d?tok="
						+ actionXToken;

				// The true flag marks this as the session-start request, so the response header is
				// kept as the session.
				sendHttpRequestForActionXAPIs(activityContext, url, true);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called when App Comes to Foreground (or)
	 * 
	 * Called when App is Launched in background
	 * 
	 * @param activityContext
	 */
	public static void startAppSession(Context activityContext) {

		try {
			// Spaces become %20 so the model can sit in the query, for example "Pixel 7" gives
			// "Pixel%207".
			String deviceModel = Build.MODEL.replace(" ", "%20");
			String osVersion = Build.VERSION.RELEASE;
			String params = getActionXParams(activityContext);

			// The base URL is read here, on the caller's thread, so an event fired before the
			// session thread has stored its token is silently lost.
			if (params == null || params.length() == 0)
				return;

			// This extends the a= value, for example
			// "...&a=Daily%20News:appActive&t=dm:s:Pixel%207&t=os:s:14".
			params += ":appActive&t=dm:s:" + deviceModel + "&t=os:s:"
					+ osVersion;

			sendHttpRequestForActionXAPIs(activityContext, params, false);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called when App Goes to Background
	 * 
	 * @param activityContext
	 */
	public static void endAppSession(Context activityContext) {

		try {

			String params = getActionXParams(activityContext);

			if (params == null || params.length() == 0)
				return;

			// The background event carries no device model or OS details.
			params += ":appInactive";

			sendHttpRequestForActionXAPIs(activityContext, params, false);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called when Application is Installed
	 * 
	 * @param activityContext
	 */
	public static void logAppInstall(Context activityContext) {

		try {
			String deviceModel = Build.MODEL.replace(" ", "%20");
			String osVersion = Build.VERSION.RELEASE;
			String params = getActionXParams(activityContext);

			if (params == null || params.length() == 0)
				return;

			params += ":appInstall&t=dm:s:" + deviceModel + "&t=os:s:"
					+ osVersion;

			sendHttpRequestForActionXAPIs(activityContext, params, false);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called when user starts In App Subscription
	 * 
	 * @param activityContext
	 */
	public static void logAppSubscription(Context activityContext) {

		try {

			String params = getActionXParams(activityContext);

			if (params == null || params.length() == 0)
				return;

			params += ":signupStarted";

			sendHttpRequestForActionXAPIs(activityContext, params, false);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called when Monthly Subscription is successful
	 * 
	 * @param activityContext
	 */
	public static void logMonthlySubscriptionSuccess(Context activityContext,
			String amount) {

		try {

			String params = getActionXParams(activityContext);

			if (params == null || params.length() == 0)
				return;

			// The amount is appended as given, with no encoding.
			params += ":signupM&m=" + amount;

			sendHttpRequestForActionXAPIs(activityContext, params, false);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called when Yearly Subscription is successful
	 * 
	 * @param activityContext
	 */
	public static void logYearlySubscriptionSuccess(Context activityContext,
			String amount) {

		try {

			String params = getActionXParams(activityContext);

			if (params == null || params.length() == 0)
				return;

			params += ":signupY&m=" + amount;

			sendHttpRequestForActionXAPIs(activityContext, params, false);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called when user logins into app (or) links to account
	 * 
	 * @param activityContext
	 */
	public static void logCustomerLogin(Context activityContext, String userId) {

		try {

			String params = getActionXParams(activityContext);

			if (params == null || params.length() == 0)
				return;

			// The user id is appended as given after the "u:" prefix.
			params += ":login&i=u:" + userId;

			sendHttpRequestForActionXAPIs(activityContext, params, false);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called when user reads an article
	 * 
	 * @param activityContext
	 */
	public static void logReadArticle(Context activityContext,
			String articleSection) {

		try {

			String params = getActionXParams(activityContext);

			if (params == null || params.length() == 0)
				return;

			// A null section throws here, and the catch below skips the event.
			articleSection = articleSection.replaceAll(" ", "%20");
			params += ":v&t=interests:s:" + articleSection;

			sendHttpRequestForActionXAPIs(activityContext, params, false);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Return basic action-x params to append for any metrics/actions
	 * 
	 * @param context
	 * @return the base request url, or null if there is no session yet
	 */
	public static String getActionXParams(Context context) {
		String params = null;
		try {

			// The session is written by the session-start thread in sendHttpRequestForActionXAPIs.
			String actionXSession = new ConfigPrefs.UserPrefs(context).getActionXSession();

			if (!TextUtils.isEmpty(actionXSession)) {

				String appName = new ConfigPrefs.AppPrefs(context).getPaperName();
				// The paper name is trimmed and its spaces are encoded for the a= parameter.
				appName = appName.trim().replaceAll(" ", "%20");

				// Query order is token, the device's ANDROID_ID as i=a:, the session as s=, then
				// the app name as a=, which callers extend with ":event".
				params = "https://data.actnx.com/v2d?tok="
						+ context.getResources().getString(R.string.actionXToken)
						+ "&i=a:"
						+ Settings.Secure.getString(context.getContentResolver(),
								Settings.Secure.ANDROID_ID)
						+ "&s="
						+ new ConfigPrefs.UserPrefs(context).getActionXSession() + "&a="
						+ appName;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// This is null when no session is stored or when building the URL throws.
		return params;
	}

	/**
	 * Send http request
	 * 
	 * @param context
	 * @param serverUrl
	 * @param isSessionStartReq
	 */
	private static void sendHttpRequestForActionXAPIs(final Context context,
			final String serverUrl, final boolean isSessionStartReq) {

		// Every call starts a new thread, so concurrent requests may finish in any order.
		new Thread(new Runnable() {

			@Override
			public void run() {

				HttpURLConnection urlConnection = null;
				// The request is dropped when NetworkHelper reports no connection or
				// UIUtils.isKindleFire() is true.
				if (!NetworkHelper.isNetworkConnected(context, false) || UIUtils.isKindleFire())
					return;

				try {
					URL url = new URL(serverUrl);

					urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setRequestMethod("GET");
					urlConnection.connect();
					// Only status 200 is acted on, and other codes are ignored without logging.
					if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
					{
						// Event requests need nothing from the response body or headers.
						if (!isSessionStartReq) {
							Utils.log("Request Susccess");
							return;
						}

						// The inner try swallows failures from logging or storing the header, so a
						// failed store leaves no session and later events stay disabled.
						String token = urlConnection
								.getHeaderField("X-Ax-Session");
						try {
							Log.d("ActionX token::", token);
							new ConfigPrefs.UserPrefs(context)
									.setActionXSession(token);

						} catch (Exception e) {
						}

					}

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// This runs on every path, including the early return after a successful
					// event.
					if (urlConnection != null)
						urlConnection.disconnect();
				}
			}
		}).start();
	}
}
