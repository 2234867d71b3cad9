/*
 * Static facade that forwards each app-level page view or event to both the Flurry and WebTrends
 * wrappers, so callers report it once. startTracking must run before the log methods, because both
 * wrappers drop calls until it has set their enabled flags. It also creates the Google Analytics
 * tracker, which none of the log methods here feed.
 */
package com.calvabex.analytics;

import android.content.Context;

public class Analytics {

    /**
     * Flurry gets the activity context for its session, while Google Analytics and WebTrends get
     * the application context.
     */
    public static void startTracking(Context activityContext) {
        Flurry.startFlurrySession(activityContext, null);
        WhizGoogleAnalytics.startTracking(activityContext.getApplicationContext());
        WebTrends.configureWebTrends(activityContext.getApplicationContext());
    }

    public static void stopTracking(Context activityContext) {
        Flurry.stopFlurrySession(activityContext);
    }

    public static void logPageView(String pageName) {
        Flurry.logPageView();
        WebTrends.logPageView(pageName);
    }

    public static void logEvent(String category, String action, String eventLabel) {
        Flurry.logEvent(category, action);
        WebTrends.logEvent(category, action);
    }


    public static void logSocialEvent(String network, String target) {
        Flurry.logEvent(network, target);
        WebTrends.logEvent(network, target);
    }

    public static void logMediaEvent(String eventId, String sectionName, String url, String title, String mediaType, String eventType) {
        Flurry.logEvent(eventId, url);
        WebTrends.logMediaEvent(eventId, sectionName, url, title, mediaType, eventType);
    }

    public static void onAdImpressionEvent(String category, String url) {
        Flurry.logEvent(category, url);
        WebTrends.logOnAdImpressionEvent(category, url);
    }


    public static void onSearchEvent(String category, String url, String searchPhrase) {
        Flurry.logEvent(category, url);
        WebTrends.onSearchEvent(category, url, searchPhrase);
    }

}
