// Stand-in for the WebTrends mobile SDK (not served by any registry): the SDK's log, written to android.util.Log.
package com.webtrends.mobile.analytics;

import android.util.Log;

public class WebtrendsLog {

    private static final String TAG = "Webtrends";

    public void e(String message) {
        Log.e(TAG, String.valueOf(message));
    }
}
