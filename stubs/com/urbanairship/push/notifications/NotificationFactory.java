// Stand-in for the Urban Airship SDK (not served by any registry): base of the notification factories.
package com.urbanairship.push.notifications;

import android.content.Context;

public abstract class NotificationFactory {

    private final Context context;

    public NotificationFactory(Context context) {
        this.context = context.getApplicationContext();
    }
}
