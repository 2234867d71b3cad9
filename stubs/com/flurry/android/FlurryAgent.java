// Stand-in for the Flurry analytics SDK (not served by any registry): keeps the sessions, page views and events the
// app logs; sends nothing.
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {

    /** One logged event. */
    public static final class Event {
        public final String name;
        public final Map<String, String> params;

        Event(String name, Map<String, String> params) {
            this.name = name;
            this.params = params == null ? Collections.<String, String>emptyMap()
                    : Collections.unmodifiableMap(new HashMap<String, String>(params));
        }
    }

    private static String apiKey;
    private static String userId;
    private static int openSessions;
    private static int pageViews;
    private static final List<Event> events = new ArrayList<Event>();

    private FlurryAgent() {
    }

    public static synchronized void init(Context context, String key) {
        if (key == null || key.length() == 0) {
            throw new IllegalArgumentException("API key not specified");
        }
        apiKey = key;
    }

    public static synchronized void setUserId(String id) {
        userId = id;
    }

    /**
     * Only counts an open session and keeps the first key it is given; Flurry's SDK starts a
     * session that reports to its servers, while this stub sends nothing.
     */
    public static synchronized void onStartSession(Context context, String key) {
        if (apiKey == null) {
            apiKey = key;
        }
        openSessions++;
    }

    public static synchronized void onEndSession(Context context) {
        if (openSessions > 0) {
            openSessions--;
        }
    }

    public static synchronized void onPageView() {
        pageViews++;
    }

    /**
     * The timed flag is ignored here, unlike Flurry's SDK, which starts a timed event; the event
     * is only added to the in-memory list.
     */
    public static synchronized void logEvent(String eventId, boolean timed) {
        events.add(new Event(eventId, null));
    }

    public static synchronized void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
        events.add(new Event(eventId, parameters));
    }

    public static synchronized boolean isSessionActive() {
        return openSessions > 0;
    }

    public static synchronized int getPageViews() {
        return pageViews;
    }

    public static synchronized List<Event> getEvents() {
        return new ArrayList<Event>(events);
    }
}
