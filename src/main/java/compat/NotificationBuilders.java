/*
 * Registers the shared notification channel and returns a builder bound to that channel's id.
 */
package compat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

public final class NotificationBuilders {
    /** Creates the app's notifications channel (API 26+) and returns a builder on it. */
    public static Notification.Builder channelBuilder(Context context) {
        // Creating a channel whose id already exists does not add a second one, and Android keeps
        // the user's settings for it, so repeated calls are allowed.
        NotificationChannel channel = new NotificationChannel(
                "family_notifications", "تنبيهات العائلة", NotificationManager.IMPORTANCE_DEFAULT);
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        return new Notification.Builder(context, channel.getId());
    }
}
