// Stand-in for the Urban Airship SDK (not served by any registry): takeOff builds the shared instance and calls the
// ready callback; nothing goes over the network.
package com.urbanairship;

import android.app.Application;
import android.content.Context;

import com.urbanairship.push.PushManager;

public class UAirship {

    public interface OnReadyCallback {
        void onAirshipReady(UAirship airship);
    }

    private static UAirship sharedAirship;
    private static Application application;

    private final AirshipConfigOptions options;
    private final PushManager pushManager = new PushManager();

    private UAirship(AirshipConfigOptions options) {
        this.options = options;
    }

    /** Takes off once per process; the callback gets the ready instance (also on a repeated call). */
    public static synchronized void takeOff(Application app, AirshipConfigOptions options, OnReadyCallback callback) {
        if (app == null) {
            throw new IllegalArgumentException("Application argument must not be null");
        }
        if (sharedAirship == null) {
            application = app;
            sharedAirship = new UAirship(options != null ? options : new AirshipConfigOptions());
        }
        if (callback != null) {
            callback.onAirshipReady(sharedAirship);
        }
    }

    public static synchronized UAirship shared() {
        if (sharedAirship == null) {
            throw new IllegalStateException("Take off must be called before shared()");
        }
        return sharedAirship;
    }

    public static Context getApplicationContext() {
        if (application == null) {
            throw new IllegalStateException("TakeOff must be called first.");
        }
        return application.getApplicationContext();
    }

    public PushManager getPushManager() {
        return pushManager;
    }
}
