/*
 * Records an uncaught exception as a JSON report and hands it to LogStorage before passing the
 * exception on. uncaughtException starts from a fresh AppData object in the shared jObject field,
 * then the get helpers add the exception text, the cause's frames, the full stack trace and a
 * logcat dump; each helper swallows its own errors, so a failure only drops its key. The handler
 * that was the default when this object was built is called last, so that earlier handling still
 * runs.
 */
package com.calvabex.logging;

import android.app.Application;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import org.json.JSONObject;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private Application mApplication;
    private JSONObject jObject;

    public CrashHandler(Application application) {
        mApplication = application;
        // Captured at construction, before the caller installs this object as the default, so it
        // holds the previous handler rather than this one.
        defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }

    private void getCause(final Throwable e) {
        Log.w(Logging.LOG_TAG, "getCause");

        try {
            Throwable exceptCause = e.getCause();
            String cause = "";

            if (exceptCause != null) {
                StackTraceElement[] trace = exceptCause.getStackTrace();

                // Only the cause's frames are kept, one per line and without its message; there is
                // no "cause" key when the exception has no cause.
                for (int i = 0; i < trace.length; i++) {
                    cause += trace[i].toString() + "\n";
                }

                jObject.put("cause", cause);
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    private void getException(final Throwable e) {
        Log.w(Logging.LOG_TAG, "getException");

        try {
            String exception = e.toString();

            jObject.put("exception", exception);
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    private void getStackTrace(final Throwable e) {
        Log.w(Logging.LOG_TAG, "getStackTrace");

        try {
            final Writer result = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(result);

            e.printStackTrace(printWriter);

            String message = result.toString();

            jObject.put("stack_trace", message);
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    private void getLogCat() {
        Log.w(Logging.LOG_TAG, "getLogCat");

        try {
            StringBuilder log = new StringBuilder();

            // logcat -d prints the buffered log and exits, so the read loop below ends at end of
            // stream.
            Process process = Runtime.getRuntime().exec("logcat -d");
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            String line;

            while ((line = bufferedReader.readLine()) != null) {
                log.append(line + '\n');
            }

            String logCat = log.toString();

            jObject.put("log_cat", logCat);
        } catch (Exception e) {
        }
    }

    @Override
    public void uncaughtException(final Thread t, final Throwable e) {
        Log.w(Logging.LOG_TAG, "Uncaught Exception");

        // Must come before the get helpers, which write into jObject.
        jObject = new AppData(mApplication).getAppData();

        getException(e);
        getCause(e);
        getStackTrace(e);
        getLogCat();

        LogStorage.saveCrash(jObject);

        if (defaultUEH != null) {
            defaultUEH.uncaughtException(t, e);
        }
    }

    private Thread.UncaughtExceptionHandler defaultUEH;
}
