/*
 * Keeps a logcat capture file in the app's files directory across runs and reports it on the next
 * start. initialize first sends any file left by an earlier run through LogStorage.saveCrash and
 * deletes it, then starts a logcat process writing to the same path; the order matters because
 * both steps use that one file.
 */
package com.calvabex.logging;

import android.app.Application;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

public class LogCat {
    private static JSONObject jObject;
    private static Application mApplication;

    private static String fileName() {
        return new File(mApplication.getFilesDir(), "logcat.txt").getPath();
    }

    public static void initialize(Application application) {
        // Set before the calls below, since fileName reads it.
        mApplication = application;

        sendLogCat(application);
        saveLogCat();
    }

    private static void readLogCat(JSONObject jObect, File file) {
        try {
            InputStream inputStream = new FileInputStream(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder total = new StringBuilder();
            String line;

            while ((line = reader.readLine()) != null) {
                total.append(line + '\n');
            }

            reader.close();

            String logCat = total.toString();

            // Writes into the static jObject that sendLogCat has just built, under "log_cat".
            jObject.put("log_cat", logCat);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void sendLogCat(Application application) {
        Log.w(Logging.LOG_TAG, "Sending LogCat");

        try {
            File file = new File(fileName());

            if (file.exists()) {
                jObject = new AppData(application).getAppData();

                readLogCat(jObject, file);
                // Deleted before saving, so a capture file is reported at most once; if the send
                // fails the report rests in LogStorage.
                file.delete();
                LogStorage.saveCrash(jObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void saveLogCat() {
        Log.w(Logging.LOG_TAG, "Starting save of LogCat");

        try {
            Runtime.getRuntime().exec(new String[] { "logcat", "-f", fileName() });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
