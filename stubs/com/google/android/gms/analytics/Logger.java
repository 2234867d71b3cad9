// Stand-in for Google Analytics in Play services (not served by any registry): keeps the log level the app sets.
package com.google.android.gms.analytics;

public class Logger {

    private int logLevel = 1;

    public void setLogLevel(int level) {
        logLevel = level;
    }
}
