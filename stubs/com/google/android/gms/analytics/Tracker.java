// Stand-in for Google Analytics in Play services (not served by any registry): keeps the hits sent, queued until
// GoogleAnalytics.dispatchLocalHits; sends nothing.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private final String trackingId;
    private String screenName;
    private final List<Map<String, String>> queuedHits = new ArrayList<Map<String, String>>();
    private final List<Map<String, String>> dispatchedHits = new ArrayList<Map<String, String>>();

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    /** The screen name goes with this and every later hit ("&cd"). */
    public synchronized void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>();
        hit.put("&tid", trackingId);
        if (screenName != null) {
            hit.put("&cd", screenName);
        }
        hit.putAll(params);
        queuedHits.add(hit);
    }

    synchronized void dispatch() {
        dispatchedHits.addAll(queuedHits);
        queuedHits.clear();
    }

    /** Every hit sent, dispatched ones first. */
    public synchronized List<Map<String, String>> getSentHits() {
        List<Map<String, String>> all = new ArrayList<Map<String, String>>(dispatchedHits);
        all.addAll(queuedHits);
        return all;
    }
}
