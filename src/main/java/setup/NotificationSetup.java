/*
 * Builds the update channel object once, on first use, and stores it where UpdateNotifications
 * hands it out.
 */
package setup;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import compat.UpdateNotifications;

public final class NotificationSetup {
    /** Prepares the update notification channel that UpdateNotifications.updateChannel() hands out. */
    public static synchronized void prepareChannel() {
        // Because the method is synchronized, concurrent first calls still create only one
        // channel.
        if (UpdateNotifications.channel == null) {
            UpdateNotifications.channel = new NotificationChannel(
                    "family_updates", "تحديثات التطبيق", NotificationManager.IMPORTANCE_DEFAULT);
        }
    }
}
