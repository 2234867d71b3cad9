package com.calvabex.ua;

import android.app.Activity;
import android.app.Application;

import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.analytics.Analytics;
import com.urbanairship.push.notifications.DefaultNotificationFactory;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.PlayServices;

import java.util.Set;

/**
 * Wrapper around UAirship. Except for isEnablePush and the analytics calls, methods throw until
 * onAirshipReady has run.
 */
public class UAInterface {

    private static boolean initialized = false;
    private static boolean pushReady = false;
    private static Application mContext;

    public static void startUp(Application context) {
        // A second call does nothing once started. If Play services are missing, initialized stays
        // false, so a later call can try again.
        if (!initialized) {
            if (PlayServices.available(context)) {
                initialized = true;

                mContext = context;

                final String gcmSender = mContext.getResources().getString(R.string.gcmSender);
                final String uaAppKey = mContext.getResources().getString(R.string.uaAppKey);
                final String uaAppSecret = mContext.getResources().getString(R.string.uaAppSecret);
                final boolean inProduction = mContext.getResources().getBoolean(R.bool.inProduction);

                // All three strings must be non-empty. Otherwise takeOff is never called,
                // pushReady stays false and PushNotificationData.setReady is not reached from
                // here.
                if ((gcmSender != null) && (gcmSender.length() != 0) && (uaAppKey != null)
                        && (uaAppKey.length() != 0) && (uaAppSecret != null) && (uaAppSecret.length() != 0)) {
                    try {
                        AirshipConfigOptions options = new AirshipConfigOptions();
                        options.gcmSender = gcmSender;
                        // GCM is the only transport allowed.
                        options.allowedTransports = new String[]{"GCM"};
                        options.inProduction = inProduction;
                        options.autoLaunchApplication = true;
                        options.analyticsEnabled = true;
                        options.minSdkVersion = 14;
                        // The same key pair goes into the production or the development slot,
                        // depending on inProduction.
                        if (inProduction) {
                            options.productionAppKey = uaAppKey;
                            options.productionAppSecret = uaAppSecret;
                        } else {
                            options.developmentAppKey = uaAppKey;
                            options.developmentAppSecret = uaAppSecret;
                        }

                        final DefaultNotificationFactory notificationFactory = new DefaultNotificationFactory(
                                mContext);

                        notificationFactory.setLargeIcon(R.drawable.app_icon);
                        notificationFactory.setSmallIconId(R.drawable.ic_stat_name);

                        // Inside the callback, the notification factory and user notifications are
                        // set before the flags flip, so any call passing the readiness check sees
                        // a configured push manager. setReady may then start the deferred
                        // initialisation task.
                        UAirship.takeOff(mContext, options, new UAirship.OnReadyCallback() {
                            @Override
                            public void onAirshipReady(UAirship airship) {
                                airship.getPushManager().setNotificationFactory(notificationFactory);
                                airship.getPushManager().setUserNotificationsEnabled(true);
                                pushReady = true;
                                PushNotificationData.setReady();
                            }
                        });

                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            }
        }
    }


    public static void startAnalytics(Activity activity) {
        // Activity starts and stops before the library is ready are not reported.
        if (pushReady) {
            Analytics.activityStarted(activity);
        }
    }

    public static void stopAnalytics(Activity activity) {
        if (pushReady) {
            Analytics.activityStopped(activity);
        }
    }

    /**
     * Sets the channel opt-in status.
     *
     * @param enable true to enable the channel, false otherwise.
     */
    public static void setPushEnabled(boolean enable) {
        if (!pushReady) {
            throw new RuntimeException("Called before initialized");
        }
        UAirship.shared().getPushManager().setPushEnabled(enable);
    }

    /**
     * Checks whether the channel is currently opt-in.
     *
     * @return true if enabled, false otherwise (also before the library is ready).
     */
    public static boolean isEnablePush() {
        return pushReady && UAirship.shared().getPushManager().isPushEnabled();
    }

    /**
     * Sets the tags.
     *
     * @param tags
     */
    public static void setTags(Set<String> tags) {
        if (!pushReady) {
            throw new RuntimeException("Called before initialized");
        }
        // The given set is sent to the channel as its tags, including the version tag added by
        // PushNotificationData.setTags.
        UAirship.shared().getPushManager().setTags(tags);
    }

    /**
     * Check whether sound is enabled for the current channel.
     *
     * @return true if sound is enabled, false if it is not.
     */
    public static boolean isEnableSound() {
        if (!pushReady) {
            throw new RuntimeException("Called before initialized");
        }
        return UAirship.shared().getPushManager().isSoundEnabled();
    }

    /**
     * Checks whether vibrate is enabled for the current channel.
     *
     * @return true if vibrate is enabled, false if it is not.
     */
    public static boolean isEnableVibration() {
        if (!pushReady) {
            throw new RuntimeException("Called before initialized");
        }
        return UAirship.shared().getPushManager().isVibrateEnabled();
    }

    /**
     * Sets whether to enable sound or not.
     *
     * @param flag true to enable sound, false if sound should be disabled.
     */
    public static void enableSound(boolean flag) {
        if (!pushReady) {
            throw new RuntimeException("Called before initialized");
        }
        UAirship.shared().getPushManager().setSoundEnabled(flag);
    }

    /**
     * Sets whether to enable vibrate mode or not.
     *
     * @param flag true to enable vibrate, false to disable it.
     */
    public static void enableVibration(boolean flag) {
        if (!pushReady) {
            throw new RuntimeException("Called before initialized");
        }
        UAirship.shared().getPushManager().setVibrateEnabled(flag);
    }
}
