// Stand-in for the Urban Airship SDK (not served by any registry): counts the activities reported started; sends nothing.
package com.urbanairship.analytics;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class Analytics {

    private static final List<Activity> startedActivities = new ArrayList<Activity>();

    public static synchronized void activityStarted(Activity activity) {
        startedActivities.add(activity);
    }

    public static synchronized void activityStopped(Activity activity) {
        startedActivities.remove(activity);
    }

    /** Activities reported started and not yet stopped. */
    public static synchronized List<Activity> getStartedActivities() {
        return new ArrayList<Activity>(startedActivities);
    }
}
