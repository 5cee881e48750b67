/*
 * Drives the navigation and notifications channels of a set-up MainActivity through
 * AppExample.call. It checks stored settings, the window's requested navigation bar visibility,
 * posted notifications and started activities.
 */
package vip.alshawaf.alshawaf_family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static vip.alshawaf.alshawaf_family.AppExample.call;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.WindowInsets;

import java.util.Map;

import messaging.ReplyResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NavigationAndNotificationsTest {
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();

    private boolean navigationBarShown() {
        // Reads what the window was last asked to show, which is where applyVisibility's effect
        // can be seen.
        int visible = activity.getWindow().getDecorView().getWindowInsetsController().getRequestedVisibleTypes();
        return (visible & WindowInsets.Type.navigationBars()) != 0;
    }

    @Test
    public void navigationSettingIsStoredAndApplied() throws Exception {
        // An unset setting reads as enabled.
        assertEquals(true, call("family/navigation", "enabled", null).value);
        assertEquals("success", call("family/navigation", "set", false).kind);
        assertEquals(false, call("family/navigation", "enabled", null).value);
        // Storing false leaves the navigation bar requested visible.
        assertEquals(true, navigationBarShown());
        call("family/navigation", "set", true);
        // Storing true hides it again.
        assertEquals(false, navigationBarShown());

        // A string is not accepted as the boolean; the call fails with code invalid.
        ReplyResult invalid = call("family/navigation", "set", "false");
        assertEquals("invalid", invalid.code);
        // The rejected call leaves the last stored value, true, in place.
        assertEquals(true, call("family/navigation", "enabled", null).value);
        assertEquals("success", call("family/navigation", "restore", null).kind);
        // Unknown method names answer notImplemented.
        assertEquals("notImplemented", call("family/navigation", "toggle", null).kind);
    }

    @Test
    public void notificationTapReopensTheActivityOnce() throws Exception {
        call("family/notifications", "show", Map.of("test", true));
        call("family/notifications", "show", null);
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // 15007 and 15008 are the ids the test expects for the test and the regular notification.
        Notification test = shadowOf(manager).getNotification(15007);
        Notification real = shadowOf(manager).getNotification(15008);
        assertEquals("اختبار تنبيهات تطبيق عائلتي", test.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("عائلة المثال", real.extras.getString(Notification.EXTRA_TITLE));

        // No tap has happened yet, so consumeOpen answers false.
        assertEquals(false, call("family/notifications", "consumeOpen", null).value);
        // Delivering the notification's saved content intent plays the tap through onNewIntent.
        controller.newIntent(shadowOf(real.contentIntent).getSavedIntent());
        assertEquals(true, call("family/notifications", "consumeOpen", null).value);
        // A second read answers false, so each tap is reported once.
        assertEquals(false, call("family/notifications", "consumeOpen", null).value);
    }

    @Test
    public void blockedNotificationsAnswerPermissionAndSettingsOpen() throws Exception {
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // With notifications disabled, show answers permission and posts nothing.
        shadowOf(manager).setNotificationsEnabled(false);
        assertEquals("permission", call("family/notifications", "show", null).code);
        assertNull(shadowOf(manager).getNotification(15008));

        call("family/notifications", "settings", null);
        // settings opens the app notification settings screen for this package.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.getAction());
        assertEquals(activity.getPackageName(), settings.getStringExtra("android.provider.extra.APP_PACKAGE"));
        assertEquals("notImplemented", call("family/notifications", "hide", null).kind);
    }
}
