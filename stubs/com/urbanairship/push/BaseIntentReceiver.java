// Stand-in for the Urban Airship SDK (not served by any registry): a BroadcastReceiver that hands the push intents
// it receives to the subclass's callbacks.
package com.urbanairship.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public abstract class BaseIntentReceiver extends BroadcastReceiver {

    public static final String ACTION_CHANNEL_UPDATED = "com.urbanairship.push.CHANNEL_UPDATED";
    public static final String ACTION_PUSH_RECEIVED = "com.urbanairship.push.RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.OPENED";

    /** String: the channel id (ACTION_CHANNEL_UPDATED). */
    public static final String EXTRA_CHANNEL_ID = "com.urbanairship.push.EXTRA_CHANNEL_ID";
    /** boolean: the channel registration failed (ACTION_CHANNEL_UPDATED). */
    public static final String EXTRA_ERROR = "com.urbanairship.push.EXTRA_ERROR";
    /** Bundle: the push payload, read as a PushMessage. */
    public static final String EXTRA_PUSH_MESSAGE = "com.urbanairship.push.EXTRA_PUSH_MESSAGE";
    /** int: id of the posted notification; a push without one is a background push. */
    public static final String EXTRA_NOTIFICATION_ID = "com.urbanairship.push.NOTIFICATION_ID";
    /** String: id of the notification button that was tapped (ACTION_NOTIFICATION_OPENED). */
    public static final String EXTRA_NOTIFICATION_BUTTON_ID = "com.urbanairship.push.EXTRA_NOTIFICATION_BUTTON_ID";
    /** boolean: the tapped button opens the app in the foreground. */
    public static final String EXTRA_NOTIFICATION_BUTTON_FOREGROUND = "com.urbanairship.push.EXTRA_NOTIFICATION_BUTTON_FOREGROUND";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_CHANNEL_UPDATED.equals(action)) {
            String channelId = intent.getStringExtra(EXTRA_CHANNEL_ID);
            if (intent.getBooleanExtra(EXTRA_ERROR, false) || channelId == null) {
                onChannelRegistrationFailed(context);
            } else {
                onChannelRegistrationSucceeded(context, channelId);
            }
        } else if (ACTION_PUSH_RECEIVED.equals(action)) {
            PushMessage message = readMessage(intent);
            if (message == null) {
                return;
            }
            if (intent.hasExtra(EXTRA_NOTIFICATION_ID)) {
                onPushReceived(context, message, intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1));
            } else {
                onBackgroundPushReceived(context, message);
            }
        } else if (ACTION_NOTIFICATION_OPENED.equals(action)) {
            PushMessage message = readMessage(intent);
            if (message == null) {
                return;
            }
            int notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1);
            String buttonId = intent.getStringExtra(EXTRA_NOTIFICATION_BUTTON_ID);
            boolean handled;
            boolean foreground = true;
            if (buttonId != null) {
                foreground = intent.getBooleanExtra(EXTRA_NOTIFICATION_BUTTON_FOREGROUND, false);
                handled = onNotificationActionOpened(context, message, notificationId, buttonId, foreground);
            } else {
                handled = onNotificationOpened(context, message, notificationId);
            }
            // Not handled by the app: open its launcher activity, as auto-launch does.
            if (!handled && foreground) {
                Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                if (launch != null) {
                    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(launch);
                }
            }
        }
    }

    private static PushMessage readMessage(Intent intent) {
        Bundle payload = intent.getBundleExtra(EXTRA_PUSH_MESSAGE);
        return payload == null ? null : new PushMessage(payload);
    }

    protected abstract void onChannelRegistrationSucceeded(Context context, String channelId);

    protected abstract void onChannelRegistrationFailed(Context context);

    protected abstract void onPushReceived(Context context, PushMessage message, int notificationId);

    protected abstract void onBackgroundPushReceived(Context context, PushMessage message);

    protected abstract boolean onNotificationOpened(Context context, PushMessage message, int notificationId);

    protected abstract boolean onNotificationActionOpened(Context context, PushMessage message, int notificationId,
                                                          String buttonId, boolean isForeground);
}
