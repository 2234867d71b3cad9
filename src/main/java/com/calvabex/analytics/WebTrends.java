/*
 * Wraps the WebTrends data collector: configureWebTrends reads an on/off boolean resource and
 * configures the collector only when it is on, and every log method checks that flag before
 * building a hit. Each method packs one URL-like value into a custom data map and derives the
 * event path by appending a fixed suffix to a category or section, e.g. "Sports" becomes
 * "Sports/event". Parameter errors are written to the collector's own log and other exceptions are
 * printed, so no failure propagates to the caller.
 */
package com.calvabex.analytics;

import android.content.Context;

import com.webtrends.mobile.analytics.IllegalWebtrendsParameterValueException;
import com.webtrends.mobile.analytics.WebtrendsConfigurator;
import com.webtrends.mobile.analytics.WebtrendsDataCollector;
import com.calvabex.mflib_common.R;

import java.util.HashMap;
import java.util.Map;

public class WebTrends {

    /**
     * Set from a resource in configureWebTrends; while false, each log method returns without
     * touching the collector.
     */
    private static boolean isWebtrendsEnabled = false;

    public static void configureWebTrends(Context activityContext) {
        try {
            isWebtrendsEnabled = activityContext.getResources().getBoolean(R.bool.isWebtrendsEnabled);
            if (isWebtrendsEnabled) {
                WebtrendsConfigurator.ConfigureDC(activityContext);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The screen path is the page name plus "/ScreenView", e.g. "Home" gives "Home/ScreenView",
     * and the page name is passed again as the second argument.
     */
    public static void logPageView(String pageName) {
        if (isWebtrendsEnabled) {
            try {
                final Map<String, String> customData = new HashMap<String, String>();
                customData.put("custom_key", "custom_value");
                final WebtrendsDataCollector wtEvent = WebtrendsDataCollector.getInstance();
                wtEvent.onScreenView(pageName + "/ScreenView", pageName, "PageView", customData, "Content");


            } catch (IllegalWebtrendsParameterValueException e) {
                WebtrendsDataCollector.getLog().e(e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The URL is keyed "url" in custom data and the path is the category plus "/event".
     */
    public static void logEvent(String category, String dcsUri) {
        if (isWebtrendsEnabled) {
            try {
                final Map<String, String> customData = new HashMap<String, String>();
                customData.put("url", dcsUri);
                final WebtrendsDataCollector wtEvent = WebtrendsDataCollector.getInstance();
                wtEvent.onCustomEvent(category + "/event", category, customData);
            } catch (IllegalWebtrendsParameterValueException e) {
                WebtrendsDataCollector.getLog().e(e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * The section, not the event id, forms the path, e.g. "Video/MediaEvent"; the event id fills
     * both of the next two arguments.
     */
    public static void logMediaEvent(String eventId, String sectionName, String url, String title, String mediaType,
                                     String eventType) {
        if (isWebtrendsEnabled) {
            try {
                final Map<String, String> customData = new HashMap<String, String>();
                customData.put("mediaurl", url);
                final WebtrendsDataCollector wtEvent = WebtrendsDataCollector.getInstance();
                wtEvent.onMediaEvent(sectionName + "/MediaEvent", eventId, eventId, customData, "Media", title,
                        mediaType, eventType);
            } catch (IllegalWebtrendsParameterValueException e) {
                WebtrendsDataCollector.getLog().e(e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The category serves three roles: path prefix ("Ads/AdEvent"), event name, and the only entry
     * in the ad names array; the action is always "View".
     */
    public static void logOnAdImpressionEvent(String category, String url) {
        if (isWebtrendsEnabled) {
            try {
                final Map<String, String> customData = new HashMap<String, String>();
                customData.put("url", url);
                final String[] adNames = {category};
                final WebtrendsDataCollector wtEvent = WebtrendsDataCollector.getInstance();
                wtEvent.onAdImpressionEvent(category + "/AdEvent", category, "View", customData, adNames);
            } catch (IllegalWebtrendsParameterValueException e) {
                WebtrendsDataCollector.getLog().e(e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The search phrase goes in its own argument while the URL rides in custom data under
     * "searchurl"; the final argument is passed as null.
     */
    public static void onSearchEvent(String category, String url, String searchPhrase) {
        if (isWebtrendsEnabled) {
            try {
                final Map<String, String> customData = new HashMap<String, String>();
                customData.put("searchurl", url);
                final WebtrendsDataCollector wtEvent = WebtrendsDataCollector.getInstance();
                wtEvent.onSearchEvent(category + "/SearchEvent", category, "Search", customData, searchPhrase, null);
            } catch (IllegalWebtrendsParameterValueException e) {
                WebtrendsDataCollector.getLog().e(e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
