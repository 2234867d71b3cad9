/*
 * Wraps FlurryAgent behind a static flag: startFlurrySession reads the key from app preferences,
 * initializes the agent once per process and opens a session, and the log and stop methods do
 * nothing until a usable key has been found. Exceptions from the preferences lookup and from
 * session calls are printed and swallowed.
 */
package com.calvabex.analytics;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.calvabex.utils.ConfigPrefs;

import java.util.HashMap;
import java.util.Map;

public class Flurry {

    /**
     * Once set true it stays true for the process; a later lookup that finds no key does not reset
     * it.
     */
    private static boolean isKeyAvailable = false;
    private static String flurryKey;
    private static boolean initialized = false;

    /**
     * A key that is null, empty or the text "null" in any case counts as absent; the initialized
     * flag keeps repeated session starts from calling FlurryAgent.init again.
     */
    private static boolean getFlurryKey(Context activityContext) {
        try {
            flurryKey = new ConfigPrefs.AppPrefs(activityContext).getFlurryKey();
            if (flurryKey != null && flurryKey.length() > 0 && !flurryKey.equalsIgnoreCase("null")) {
                isKeyAvailable = true;
                if (!initialized) {
                    FlurryAgent.init(activityContext, flurryKey);
                    initialized = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isKeyAvailable;
    }

    public static void startFlurrySession(Context activityContext, String userId) {
        try {
            if (getFlurryKey(activityContext)) {
                if (userId != null) {
                    FlurryAgent.setUserId(userId);
                }
                FlurryAgent.onStartSession(activityContext, flurryKey);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void logPageView() {
        if (isKeyAvailable) {
            FlurryAgent.onPageView();
        }
    }

    public static void logEvent(String key) {
        if(isKeyAvailable && key != null) {
            FlurryAgent.logEvent(key, true);
        }
    }

    /**
     * Sends the value as a one-entry parameter map named by the key, e.g. logEvent("Share", "url")
     * records event Share with {Share=url}.
     */
    public static void logEvent(String key, String value) {
        if (isKeyAvailable){
            Map<String, String> params = new HashMap<String, String>(0);
            params.put(key, value);
            if(key != null) {
                try {
                    FlurryAgent.logEvent(key, params, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void stopFlurrySession(Context activityContext) {
        if (isKeyAvailable) {
            try {
                FlurryAgent.onEndSession(activityContext);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }



}
