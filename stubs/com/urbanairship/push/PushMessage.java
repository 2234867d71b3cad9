// Stand-in for the Urban Airship SDK (not served by any registry): a push payload held as a Bundle.
package com.urbanairship.push;

import android.os.Bundle;

public class PushMessage {

    /** Key of the alert text in the push bundle. */
    public static final String EXTRA_ALERT = "com.urbanairship.push.ALERT";

    private final Bundle pushBundle;

    public PushMessage(Bundle pushBundle) {
        this.pushBundle = pushBundle != null ? pushBundle : new Bundle();
    }

    public String getAlert() {
        return pushBundle.getString(EXTRA_ALERT);
    }

    public Bundle getPushBundle() {
        return pushBundle;
    }

    @Override
    public String toString() {
        return pushBundle.toString();
    }
}
