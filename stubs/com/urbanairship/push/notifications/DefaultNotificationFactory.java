// Stand-in for the Urban Airship SDK (not served by any registry): keeps the notification icons the app sets.
package com.urbanairship.push.notifications;

import android.content.Context;

public class DefaultNotificationFactory extends NotificationFactory {

    /**
     * Icons are only stored here; the SDK's factory builds notifications with them.
     */
    private int largeIcon;
    private int smallIconId;

    public DefaultNotificationFactory(Context context) {
        super(context);
    }

    public void setLargeIcon(int largeIcon) {
        this.largeIcon = largeIcon;
    }

    public void setSmallIconId(int smallIconId) {
        this.smallIconId = smallIconId;
    }
}
