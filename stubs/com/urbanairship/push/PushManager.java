// Stand-in for the Urban Airship SDK (not served by any registry): keeps the push settings the app sets so they
// can be read back.
package com.urbanairship.push;

import com.urbanairship.push.notifications.NotificationFactory;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the push settings the app sets in synchronized fields so they can be read back; unlike the
 * Urban Airship SDK, changing them registers and notifies nothing.
 */
public class PushManager {

    private NotificationFactory notificationFactory;
    private boolean userNotificationsEnabled = false;
    private boolean pushEnabled = true;
    private boolean soundEnabled = true;
    private boolean vibrateEnabled = true;
    private Set<String> tags = new HashSet<String>();

    public synchronized void setNotificationFactory(NotificationFactory factory) {
        notificationFactory = factory;
    }

    public synchronized void setUserNotificationsEnabled(boolean enabled) {
        userNotificationsEnabled = enabled;
    }

    public synchronized void setPushEnabled(boolean enabled) {
        pushEnabled = enabled;
    }

    public synchronized boolean isPushEnabled() {
        return pushEnabled;
    }

    public synchronized void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
    }

    public synchronized boolean isSoundEnabled() {
        return soundEnabled;
    }

    public synchronized void setVibrateEnabled(boolean enabled) {
        vibrateEnabled = enabled;
    }

    public synchronized boolean isVibrateEnabled() {
        return vibrateEnabled;
    }

    public synchronized void setTags(Set<String> newTags) {
        if (newTags == null) {
            throw new IllegalArgumentException("Tags must be non-null.");
        }
        tags = new HashSet<String>(newTags);
    }

    public synchronized Set<String> getTags() {
        return new HashSet<String>(tags);
    }
}
