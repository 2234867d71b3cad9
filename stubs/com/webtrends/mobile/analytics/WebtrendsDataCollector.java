// Stand-in for the WebTrends mobile SDK (not served by any registry): keeps the events the app logs; sends nothing.
package com.webtrends.mobile.analytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps each logged event in memory as an Event instead of sending it on, unlike the WebTrends
 * SDK, so getEvents can return a copy of what was logged. Every on* method packs its arguments
 * into an Event and hands it to record, which throws for a null or empty eventPath before storing.
 */
public class WebtrendsDataCollector {

    /** One logged event: its kind (e.g. "ScreenView"), the fields given to the call, and the custom data. */
    public static final class Event {
        public final String kind;
        public final List<String> fields;
        public final Map<String, String> customData;

        Event(String kind, Map<String, String> customData, String... fields) {
            this.kind = kind;
            this.fields = Collections.unmodifiableList(Arrays.asList(fields));
            this.customData = customData == null ? Collections.<String, String>emptyMap()
                    : Collections.unmodifiableMap(new HashMap<String, String>(customData));
        }
    }

    private static WebtrendsDataCollector instance;
    private static final WebtrendsLog log = new WebtrendsLog();

    private final List<Event> events = new ArrayList<Event>();

    public static synchronized WebtrendsDataCollector getInstance() {
        if (instance == null) {
            instance = new WebtrendsDataCollector();
        }
        return instance;
    }

    public static WebtrendsLog getLog() {
        return log;
    }

    public synchronized List<Event> getEvents() {
        return new ArrayList<Event>(events);
    }

    private synchronized void record(String eventPath, Event event) throws IllegalWebtrendsParameterValueException {
        if (eventPath == null || eventPath.length() == 0) {
            throw new IllegalWebtrendsParameterValueException("eventPath must not be empty");
        }
        events.add(event);
    }

    public void onScreenView(String eventPath, String eventDesc, String eventType, Map<String, String> customData,
                             String contentGroup) throws IllegalWebtrendsParameterValueException {
        record(eventPath, new Event("ScreenView", customData, eventPath, eventDesc, eventType, contentGroup));
    }

    public void onCustomEvent(String eventPath, String eventDesc, Map<String, String> customData)
            throws IllegalWebtrendsParameterValueException {
        record(eventPath, new Event("CustomEvent", customData, eventPath, eventDesc));
    }

    public void onMediaEvent(String eventPath, String eventDesc, String eventType, Map<String, String> customData,
                             String contentGroup, String mediaName, String mediaType, String mediaEventType)
            throws IllegalWebtrendsParameterValueException {
        record(eventPath, new Event("MediaEvent", customData, eventPath, eventDesc, eventType, contentGroup,
                mediaName, mediaType, mediaEventType));
    }

    public void onAdImpressionEvent(String eventPath, String eventDesc, String eventType,
                                    Map<String, String> customData, String[] adNames)
            throws IllegalWebtrendsParameterValueException {
        String names = adNames == null ? null : Arrays.toString(adNames);
        record(eventPath, new Event("AdImpressionEvent", customData, eventPath, eventDesc, eventType, names));
    }

    public void onSearchEvent(String eventPath, String eventDesc, String eventType, Map<String, String> customData,
                              String searchPhrase, String searchResult)
            throws IllegalWebtrendsParameterValueException {
        record(eventPath, new Event("SearchEvent", customData, eventPath, eventDesc, eventType, searchPhrase,
                searchResult));
    }
}
