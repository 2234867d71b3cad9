// Stand-in for the WebTrends mobile SDK (not served by any registry): marks the data collector configured.
package com.webtrends.mobile.analytics;

import android.content.Context;

public class WebtrendsConfigurator {

    private static Context configuredContext;

    public static synchronized void ConfigureDC(Context context) {
        configuredContext = context.getApplicationContext();
    }
}
