/*
 * Routes push setup, analytics, opt-in, sound, vibration and tags to one of two backends, chosen
 * once in startUp. If neither backend is chosen, every call does nothing and every getter returns
 * false. initialize records its arguments, and the work runs in InitializeTask only once the
 * backend has also called setReady, whichever of the two comes last. That task rebuilds the tag
 * set from stored preferences, sends it with the version tag added, applies the push opt-in and
 * then marks PushNotification ready. startUp must run first, since it sets the context and version
 * that the rest uses.
 */
package com.calvabex.ua;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;

import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.Utils;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushNotificationData {

    public static final int WHIZ_PUSH = 0;
    public static final int UA_PUSH = 1;

    /**
     * Set by startUp; readNotificationInfo and setPushEnabled reach preferences and resources
     * through it, not through their own arguments.
     */
    private static Context appContext;
    /**
     * Set by the backend through setReady; together with initWaiting it decides whether initialize
     * runs its task now or defers it.
     */
    private static boolean pushReady = false;
    private static boolean initWaiting = false;
    /**
     * Makes initialize take effect only once; later calls are ignored, whatever their arguments.
     */
    private static boolean initializeCalled = false;

    private static boolean initUseDefaults;
    private static boolean initEnablePush = false;

    /**
     * Read from resources in startUp and added by setTags to every tag set sent to the backend.
     */
    private static String notificationVersion;

    /**
     * -1 means neither backend was chosen, so each switch below matches no case.
     */
    private static int pushType = -1;

    public static void startUp(Application application) {
        appContext = application;
        // UA is checked first, so if both settings allow a backend, UA is used.
        if (Utils.shallUseUA(application)) {
            pushType = UA_PUSH;
            UAInterface.startUp(application);
        } else if (Utils.shallUseWhiz(application)) {
            pushType = WHIZ_PUSH;
            WhizInterface.startUp(application);
        }

        Resources resource = application.getResources();
        notificationVersion = resource.getString(R.string.pushVersion);
    }

    public static void startAnalytics(Activity activity) {
        switch (pushType) {
            case WHIZ_PUSH:
                WhizInterface.startAnalytics(activity);
                break;
            case UA_PUSH:
                UAInterface.startAnalytics(activity);
                break;
        }
    }

    public static void stopAnalytics(Activity activity) {
        switch (pushType) {
            case WHIZ_PUSH:
                WhizInterface.stopAnalytics(activity);
                break;
            case UA_PUSH:
                UAInterface.stopAnalytics(activity);
                break;
        }
    }

    public static boolean ready() {
        return pushReady;
    }


    private static void readNotificationInfo(Context context, boolean useDefaults) throws JSONException {

        ConfigPrefs.AppPrefs appPrefs = new ConfigPrefs.AppPrefs(appContext);
        ConfigPrefs.UserPrefs userPrefs = new ConfigPrefs.UserPrefs(appContext);
        String notificationJSON = appPrefs.getNotificationJSON();
        String editedEnabledTagsJSON = userPrefs.getEnabledNotificationTags();

        // With nothing saved by the user yet, the server defaults are used and are also saved as
        // the user's choice.
        if (editedEnabledTagsJSON == null)
            useDefaults = true;

        Set<String> tags = new HashSet<String>();

        if ((notificationJSON == null) || (notificationJSON.equals(""))) {
            // Thrown before anything is stored or sent. InitializeTask catches it, then still
            // applies the push setting and marks PushNotification ready.
            throw new JSONException("Missing notification data");
        }

        // 1st we take the whole mess and turn it into an Object. An invalid
        // JSON string throws here.

        JSONObject iosNotifications = new JSONObject(notificationJSON);

        // A "url" entry means the tag list lives elsewhere: it is fetched here on the task's
        // thread and cached in app prefs, where PushNotification's parser later reads it. A null
        // fetch leaves any earlier cached copy in place.
        if (!iosNotifications.isNull("url")) {
            String url = iosNotifications.getString("url");
            String notification = NetworkHelper.getNotification(context, url);

            if (notification != null) {
                appPrefs.setNotificationJSONUrl(notification);
            }
        }

        if (useDefaults) {
            // Use the default tags from the notification data
            JSONArray defaultsArray = iosNotifications.getJSONArray("default");
            for (int i = 0; i < defaultsArray.length(); i++) {
                String tag = defaultsArray.getString(i);

                tags.add(tag);
            }

            JSONObject jObject = new JSONObject();
            // The defaults array is stored as {"enabled": [...]}, the shape the else branch reads
            // back; e.g. defaults ["a","b"] become {"enabled":["a","b"]} and tags {a, b}. These
            // tags are not checked against the known tag list.
            jObject.put("enabled", defaultsArray);
            userPrefs.setEnabledNotificationTags(jObject.toString());

        } else {
            // Lets get user specified entries and use those instead
            JSONArray enabledArray = new JSONObject(editedEnabledTagsJSON).getJSONArray("enabled");
            for (int i = 0; i < enabledArray.length(); i++) {
                String tag = enabledArray.getString(i);

                tags.add(tag);

            }
        }

        setTags(tags);
    }

    // Expects to tell the system all notification data is ready.
    //
    public static void setReady() {
        // A second call does nothing; clearing initWaiting before execute keeps the deferred task
        // from being started twice.
        if (!pushReady) {
            pushReady = true;

            if (initWaiting) {
                initWaiting = false;
                new InitializeTask().execute();
            }
        }
    }

    public static void initialize(Context context, boolean useDefaults, boolean enablePush) {
        if (!initializeCalled) {
            initializeCalled = true;

            // Only the Whiz backend sends a connection at this point; with UA nothing happens
            // here.
            switch (pushType) {
                case WHIZ_PUSH:
                    WhizInterface.sendConnection();
                    break;
            }

            initUseDefaults = useDefaults;
            initEnablePush = enablePush;

            // If the backend is not ready yet, setReady will start the task later with the saved
            // arguments.
            if (ready()) {
                new InitializeTask().execute();
            } else {
                initWaiting = true;
            }
        }
    }

    private static class InitializeTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... unused) {
            try {
                readNotificationInfo(appContext, initUseDefaults);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The task only starts after setReady, which UAInterface calls from its ready
            // callback, so UAInterface's readiness checks pass here.
            setPushEnabled(initEnablePush);

            // PushNotification methods that check ready() throw until this line has run.
            PushNotification.setReady();
            return (null);
        }
    }

    public static void setPushEnabled(boolean enable) {
        if (enable) {
            ConfigPrefs.UserPrefs userPrefs = new ConfigPrefs.UserPrefs(appContext);
            // The preference stores the pushEnabled or pushDisabled integer resource, and it is
            // written before the backend is told, even when pushType is -1.
            userPrefs.setUserPrefsForPushNotifications(appContext.getResources().getInteger(R.integer.pushEnabled));
        } else {
            ConfigPrefs.UserPrefs userPrefs = new ConfigPrefs.UserPrefs(appContext);
            userPrefs.setUserPrefsForPushNotifications(appContext.getResources().getInteger(R.integer.pushDisabled));
        }

        switch (pushType) {
            case WHIZ_PUSH:
                WhizInterface.setPushEnabled(enable);
                break;
            case UA_PUSH:
                UAInterface.setPushEnabled(enable);
                break;
        }
    }

    public static boolean isPushEnabled() {
        // Stays false when no backend was chosen; the UA path also returns false until its library
        // is ready.
        boolean enablePush = false;

        switch (pushType) {
            case WHIZ_PUSH:
                enablePush = WhizInterface.isEnablePush();
                break;
            case UA_PUSH:
                enablePush = UAInterface.isEnablePush();
                break;
        }

        return enablePush;
    }

    public static boolean isSoundEnabled() {
        boolean enableSound = false;

        switch (pushType) {
            case WHIZ_PUSH:
                enableSound = WhizInterface.isEnableSound();
                break;
            case UA_PUSH:
                enableSound = UAInterface.isEnableSound();
                break;
        }

        return enableSound;
    }


    public static boolean isVibrationEnabled() {
        boolean enableVibration = false;

        switch (pushType) {
            case WHIZ_PUSH:
                enableVibration = WhizInterface.isEnableVibration();
                break;
            case UA_PUSH:
                enableVibration = UAInterface.isEnableVibration();
                break;
        }

        return enableVibration;
    }

    public static void setSoundEnabled(boolean enable) {
        switch (pushType) {
            case WHIZ_PUSH:
                WhizInterface.enableSound(enable);
                break;
            case UA_PUSH:
                UAInterface.enableSound(enable);
                break;
        }
    }

    public static void setVibrationEnabled(boolean enable) {
        switch (pushType) {
            case WHIZ_PUSH:
                WhizInterface.enableVibration(enable);
                break;
            case UA_PUSH:
                UAInterface.enableVibration(enable);
                break;
        }
    }

    public static void setTags(Set<String> tags) {
        // The tags are copied into a new set so that the version tag added below never lands in
        // the caller's set; e.g. {"sports"} is sent as {"sports", notificationVersion}, and a
        // version already present is not duplicated.
        Set<String> clone = new HashSet<String>();
        for (String tag : tags) {
            clone.add(tag);
        }
        clone.add(notificationVersion);

        switch (pushType) {
            case WHIZ_PUSH:
                WhizInterface.setTags(clone);
                break;
            case UA_PUSH:
                UAInterface.setTags(clone);
                break;
        }
    }
}
