/*
 * Keeps one pending report as text in ConfigPrefs and posts it as JSON over HTTPS from a
 * background thread, retrying with growing waits. saveCrash stores the text and starts a send with
 * 4 tries; initialize starts one with 2 tries for anything left from an earlier run. A send that
 * gets a full response clears the stored text to an empty string, which the next sendCrashData
 * treats as nothing to send.
 */
package com.calvabex.logging;

import android.app.Application;
import android.util.Log;

import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.ConfigPrefs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class LogStorage {
    /**
     * Must be set by initialize before saveCrash, since every prefs and network call here uses it.
     */
    private static Application mApplication;
    private static long START_SLEEP = 1 * 1000 * 60;
    private static final long MAX_SLEEP = 1 * 1000 * 60 * 10;

    public static void initialize(Application application) {
        Log.w(Logging.LOG_TAG, "initialize");

        mApplication = application;

        sendCrashData(2);
    }

    public static void saveCrash(JSONObject crashData) {
        Log.w(Logging.LOG_TAG, "saveCrash");

        try {
            String data = crashData.toString();

            new ConfigPrefs.AppPrefs(mApplication).setCrashData(data);

            sendCrashData(4);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void sendCrashData(final int tries) {
        Log.w(Logging.LOG_TAG, "saveCrashData");

        try {
            final String data = new ConfigPrefs.AppPrefs(mApplication).getCrashData();

            // Null or empty means nothing is pending, so no thread is started.
            if ((data != null) && (data.length() != 0)) {
                new Thread(new Runnable() {
                    public void run() {
                        if (sendToCrashServer(data, tries) != null) {
                            new ConfigPrefs.AppPrefs(mApplication).setCrashData("");
                        }
                    }
                }).start();
            }
        } catch (Exception e) {
        }
    }

    // Doubles the wait between retries, capped at MAX_SLEEP
    private static long getNextSleep(long sleepTime) {
        // A non-positive value starts the sequence: -1 becomes 60000 and doubles to 120000, and
        // later calls give 240000, 480000, then 960000 capped to 600000 ms.
        if (sleepTime <= 0) {
            sleepTime = START_SLEEP;
        }

        sleepTime = sleepTime * 2;

        return (sleepTime > MAX_SLEEP) ? MAX_SLEEP : sleepTime;
    }

    private static String sendToCrashServer(final String data, int tries) {
        Log.w(Logging.LOG_TAG, "sendToCrashServer");

        // Starting at -1 makes the first wait 2 minutes; with 4 tries the attempts come at about
        // 0, 2, 6 and 14 minutes, with no sleep after the last.
        long sleepTime = -1;

        while (true) {
            sleepTime = getNextSleep(sleepTime);

            // With no network the attempt is skipped but still counts against tries below.
            if (NetworkHelper.isNetworkConnected(mApplication, false) == true) {
                BufferedReader reader = null;
                OutputStreamWriter writer = null;

                try {
                    URL url = new URL(mApplication.getResources().getString(R.string.whizCrashLoggerUrl));
                    HttpsURLConnection httpsCon = (HttpsURLConnection) url.openConnection();

                    httpsCon.setDoOutput(true);
                    httpsCon.setDoInput(true);
                    httpsCon.setUseCaches(false);
                    httpsCon.setConnectTimeout(NetworkHelper.CONNECTION_TIME_OUT);
                    httpsCon.setRequestMethod("POST");
                    httpsCon.setRequestProperty("Content-Type", "application/json");
                    // Counts bytes in the default charset, the same one the OutputStreamWriter
                    // below uses, so the declared length matches what is written.
                    httpsCon.setFixedLengthStreamingMode(data.getBytes().length);
                    httpsCon.connect();

                    writer = new OutputStreamWriter(httpsCon.getOutputStream());

                    writer.write(data);
                    writer.flush();

                    // HttpsURLConnection throws here for an error status, which lands in the catch
                    // and leads to a retry; any body read to the end, even an empty one, is a
                    // non-null result that the caller treats as sent.
                    reader = new BufferedReader(new InputStreamReader(httpsCon.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;

                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }

                    Log.w(Logging.LOG_TAG, "Crash Sent");

                    return sb.toString();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (reader != null) {
                            reader.close();
                        }

                        if (writer != null) {
                            writer.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            tries--;

            if (tries <= 0) {
                break;
            }

            try {
                Thread.sleep(sleepTime);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Log.w(Logging.LOG_TAG, "Crash Send Failed");

        return null;
    }
}
