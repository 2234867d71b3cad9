package com.calvabex.utils;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * This is a helper class for handling the play services status on the device
 *
 */
public class PlayServices {
	/**
	 * @param context
	 * @return boolean True if the play services are available
	 */
	public static boolean available(Context context) {
		GoogleApiAvailability avail = GoogleApiAvailability.getInstance();
		int status = avail.isGooglePlayServicesAvailable(context);
		// Any status other than SUCCESS, including ones the user could resolve by updating, counts
		// as unavailable.
		return status == ConnectionResult.SUCCESS;
	}
	/**
	 * @param activity
	 * @return String representation of the current play services status if is not available. Null otherwise
	 */
	public static String errorString(Activity activity) {
		GoogleApiAvailability avail = GoogleApiAvailability.getInstance();
		int status = avail.isGooglePlayServicesAvailable(activity);
		// Returns null on SUCCESS; any other status is mapped to the text from getErrorString.
		if (status == ConnectionResult.SUCCESS) {
			return null;
		} else {
			return avail.getErrorString(status);
		}
	}
}
