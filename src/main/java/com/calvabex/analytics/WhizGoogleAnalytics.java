/*
 * Maintains a primary Google Analytics tracker and an optional rollup tracker, created once by
 * startTracking from either a bundled tracking id or keys in app preferences. Every log method is
 * a no-op until the primary tracker exists; each builds a hit, stamps login and subscriber status
 * from AnalyticsData as custom dimensions 2 and 3, adds any optional section, search or story
 * dimensions, and sends the same map to both trackers. A counter forces a dispatch of queued hits
 * after every fourth sent hit.
 */
package com.calvabex.analytics;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.ConfigPrefs;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class WhizGoogleAnalytics {

    private static final String LOG_TAG = "WhizGAV";
    private static final int LOGGED_IN = 2;
    private static final int SUBSCRIBER_STATUS = 3;
    /**
     * These stay 0 until initCustomDimensions runs, so calls with a section, search term or story
     * URL made before then pass index 0 to the builder.
     */
    private static int CATEGORY;
    private static int SEARCH_TERM;
    private static int STORY_URL;
    private static Tracker mTracker = null;
    private static Tracker mRollupTracker = null;
    private static Context mContext;
    /**
     * The dispatches counter tracks hits since the last forced dispatch, cycling from 1 up to 4
     * and back to 0.
     */
    private static final int logsPerDispatch = 4;
    private static int dispatches = 0;

    public static void initCustomDimensions(Context context) {
        CATEGORY = context.getResources().getInteger(R.integer.gaCategory);
        STORY_URL = context.getResources().getInteger(R.integer.gaStoryUrl);
        SEARCH_TERM = context.getResources().getInteger(R.integer.gaSearchTerm);
    }

    /**
     * Called after each send: hits 1 to 3 only increment the counter, hit 4 calls
     * dispatchLocalHits and resets it, so hits 5 to 8 repeat the cycle.
     */
    private static void dispatch() {
        dispatches++;
        if (dispatches == logsPerDispatch) {
            GoogleAnalytics.getInstance(mContext).dispatchLocalHits();
            dispatches = 0;
        }
    }

    public static void stopTracking(Context activityContext) {
    }

    /**
     * Runs its body only while mTracker is null, so after one successful start later calls return
     * at once; if no usable key is found, the next call tries again.
     */
    public static void startTracking(Context activityContext) {
        if (mTracker == null) {
            GoogleAnalytics analytics;
            Log.i(LOG_TAG, "startTracking: " + activityContext.getPackageName());
            final boolean useHardCodedGAId = activityContext.getResources().getBoolean(R.bool.usehardcodedgaid);
            String googleAnalyticsKey = null;
            String googleAnalyticsKeyRollup = null;
            // With the hard-coded id, no rollup key is read, so mRollupTracker stays null.
            if (useHardCodedGAId) {
                googleAnalyticsKey = activityContext.getString(R.string.ga_trackingId);
            } else {
                final ConfigPrefs.AppPrefs prefs = new ConfigPrefs.AppPrefs(activityContext);
                googleAnalyticsKey = prefs.getGoogleAnalyticsKey();
                googleAnalyticsKeyRollup = prefs.getGoogleAnalyticsKeyRollup();
            }
            // A key that is null, empty or the text "null" in any case leaves both trackers null,
            // keeping every log method a no-op.
            if (googleAnalyticsKey != null && googleAnalyticsKey.length() > 0 && !googleAnalyticsKey.equalsIgnoreCase
                    ("null")) {
                analytics = GoogleAnalytics.getInstance(activityContext);
                mTracker = analytics.newTracker(googleAnalyticsKey);
                // StringUtils.isEmpty treats null and "" alike, so the rollup tracker is created
                // only for a non-empty key.
                if (!StringUtils.isEmpty(googleAnalyticsKeyRollup)) {
                    mRollupTracker = analytics.newTracker(googleAnalyticsKeyRollup);
                }
                mContext = activityContext;
                // 0 is the verbose log level
                GoogleAnalytics.getInstance(activityContext).getLogger().setLogLevel(0);
            }
        }
    }

    private static String isLoggedIn() {
        return AnalyticsData.isLoggedIn() ? "True" : "False";
    }

    private static String isSubscriber() {
        return AnalyticsData.isSubscriber() ? "True" : "False";
    }

    /**
     * Logs every key and value of the hit, then sends the identical map to the primary tracker
     * and, if present, the rollup tracker; callers must check mTracker first.
     */
    private static void send(Map<String, String> trackableData) {
        for (Map.Entry<String, String> entry : trackableData.entrySet()) {
            Log.i(LOG_TAG, "Key: \"" + entry.getKey() + "\" Value: \"" + entry.getValue() + "\"");
        }

        mTracker.send(trackableData);
        // send to rollup tracker
        if (mRollupTracker != null) {
            mRollupTracker.send(trackableData);
        }
    }

    public static void logScreenView(String screenName) {
        Log.i(LOG_TAG, "logPageView('" + screenName + "')");
        if (mTracker != null) {
            // The screen name is set on the tracker itself, so it also applies to later hits sent
            // through the same tracker.
            mTracker.setScreenName(screenName);
            send(new HitBuilders.ScreenViewBuilder().setCustomDimension(LOGGED_IN, isLoggedIn())
                    .setCustomDimension(SUBSCRIBER_STATUS, isSubscriber()).build());

            dispatch();
        }
    }

    /**
     * Each optional dimension is added only when its argument is non-null, e.g. a null searchTerm
     * sends the hit with the section, story URL, login and subscriber dimensions only.
     */
    public static void logScreenView(String screenName, String sectionName, String searchTerm, String storyUrl) {
        Log.i(LOG_TAG, "logPageView('" + screenName + "')");
        if (mTracker != null) {
            mTracker.setScreenName(screenName);
            final HitBuilders.ScreenViewBuilder svb = new HitBuilders.ScreenViewBuilder();
            if (sectionName != null) {
                svb.setCustomDimension(CATEGORY, sectionName);
            }
            if (searchTerm != null) {
                svb.setCustomDimension(SEARCH_TERM, searchTerm);
            }
            if (storyUrl != null) {
                svb.setCustomDimension(STORY_URL, storyUrl);
            }

            svb.setCustomDimension(LOGGED_IN, isLoggedIn());
            svb.setCustomDimension(SUBSCRIBER_STATUS, isSubscriber());

            send(svb.build());

            dispatch();
        }
    }

    public static void logEvent(String category, String action, String label) {
        Log.i(LOG_TAG, "logEvent('" + category + "', '" + action + "', '" + label + "')");
        if (mTracker != null) {
            final HitBuilders.EventBuilder eb = new HitBuilders.EventBuilder().setCategory(category).setAction(action)
                    .setLabel(label).setCustomDimension(LOGGED_IN, isLoggedIn())
                    .setCustomDimension(SUBSCRIBER_STATUS, isSubscriber());
            send(eb.build());
            dispatch();
        }
    }

    /**
     * Same as the three-argument form, plus section, story URL and search term dimensions for
     * whichever of them are non-null.
     */
    public static void logEvent(String category, String action, String label, String sectionName, String storyUrl,
                                String searchTerm) {
        Log.i(LOG_TAG, "logEvent('" + category + "', '" + action + "', '" + label + "')");
        if (mTracker != null) {
            final HitBuilders.EventBuilder eb = new HitBuilders.EventBuilder().setCategory(category).setAction(action)
                    .setLabel(label).setCustomDimension(LOGGED_IN, isLoggedIn())
                    .setCustomDimension(SUBSCRIBER_STATUS, isSubscriber());
            if (sectionName != null) {
                eb.setCustomDimension(CATEGORY, sectionName);
            }
            if (storyUrl != null) {
                eb.setCustomDimension(STORY_URL, storyUrl);
            }
            if (searchTerm != null) {
                eb.setCustomDimension(SEARCH_TERM, searchTerm);
            }
            send(eb.build());
            dispatch();
        }
    }

    /**
     * The social action is always "Share"; the network and target come from the caller, and a
     * story URL dimension is never added here.
     */
    public static void logSocialEvent(String network, String target, String sectionName, String searchTerm) {
        Log.i(LOG_TAG, "logEvent('" + network + "', '" + target + "')");
        if (mTracker != null) {
            final HitBuilders.SocialBuilder sb = new HitBuilders.SocialBuilder();
            sb.setNetwork(network).setAction("Share").setTarget(target)
                    .setCustomDimension(LOGGED_IN, isLoggedIn())
                    .setCustomDimension(SUBSCRIBER_STATUS, isSubscriber());

            if (sectionName != null) {
                sb.setCustomDimension(CATEGORY, sectionName);
            }
            if (searchTerm != null) {
                sb.setCustomDimension(SEARCH_TERM, searchTerm);
            }
            send(sb.build());
            dispatch();
        }
    }

}
