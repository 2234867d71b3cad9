/*
 * Keeps process-wide user state in one static table: login and subscriber are present-or-absent
 * keys, and the current section is a stored string; WhizGoogleAnalytics reads the two flags into
 * custom dimensions on every hit.
 */
package com.calvabex.analytics;

import java.util.Hashtable;

public class AnalyticsData {

    private static Hashtable<String, Object> data = new Hashtable<String, Object>();

    public static final String SUBSCRIBER = "subscriber";
    public static final String LOGIN = "login";

    public static final String SECTION = "section";

    public static void logIn() {
        data.put(LOGIN, true);
    }

    public static void logOut() {
        data.remove(LOGIN);
    }

    public static boolean isLoggedIn() {
        return data.containsKey(LOGIN);
    }

    public static void subscribe() {
        data.put(SUBSCRIBER, true);
    }

    public static void unsubscribe() {
        data.remove(SUBSCRIBER);
    }

    public static boolean isSubscriber() {
        return data.containsKey(SUBSCRIBER);
    }

    /**
     * Hashtable rejects null values, so passing null here throws NullPointerException rather than
     * clearing the section.
     */
    public static void setSection(String section) {
        data.put(SECTION, section);
    }

    public static String getSection() {
        if (data.containsKey(SECTION)) {
            return (String) data.get(SECTION);
        }
        return null;
    }

}
