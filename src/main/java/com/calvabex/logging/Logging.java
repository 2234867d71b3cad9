package com.calvabex.logging;

import android.app.Application;
import android.util.Log;

import com.calvabex.mflib_common.R;

public class Logging {
    public static final String LOG_TAG = "Crash Logger";

    private static Application mApplication;

    public static void initialize(Application application) {
        Log.w(LOG_TAG, "Logging::initialize()");

        mApplication = application;

        // Resource flags decide which loggers are on; each one is turned on separately.
        if (mApplication.getResources().getBoolean(R.bool.whizCrashLogger)) {
            CrashHandler handler = new CrashHandler(mApplication);

            Thread.setDefaultUncaughtExceptionHandler(handler);

            // Also resends a report left pending by an earlier run.
            LogStorage.initialize(application);
        }

        if (mApplication.getResources().getBoolean(R.bool.whizLogCatLogger)) {
            // The log report is sent through LogStorage, which needs the Application.
            if (!mApplication.getResources().getBoolean(R.bool.whizCrashLogger))
                LogStorage.initialize(application);
            LogCat.initialize(application);
        }
    }

}
