/*
 * Holds the update channel object that NotificationSetup fills in, and makes builders on the
 * update channel id.
 */
package compat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;

public final class UpdateNotifications {
    /** Set by NotificationSetup.prepareChannel() (API 26+). */
    public static NotificationChannel channel;

    public static NotificationChannel updateChannel() {
        // Returns null until prepareChannel has run.
        return channel;
    }

    public static Notification.Builder newBuilder(Context context) {
        return new Notification.Builder(context, "family_updates");
    }
}
