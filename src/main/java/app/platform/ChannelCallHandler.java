/*
 * Dispatches calls arriving on platform channels to Android features and answers each one through
 * a ReplyResult. It also acts as a record filter and as a key-reply callback. Each instance holds
 * a kind and an untyped owner, and every entry point casts owner to the type it needs, so a
 * mismatched owner throws ClassCastException when that entry point runs. For method calls, kind 1
 * drives a navigation-bar preference, kind 2 posts notifications for MainActivity, and any other
 * kind serves update requests through UpdateController. The update branch hands slow work to
 * executors that reply later.
 */
package app.platform;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.util.Collections;
import java.util.Map;
import java.util.regex.Pattern;

import app.update.UpdateDownloader;

import channel.CallResult;
import channel.MethodHandler;
import channel.MethodInvocation;
import channel.ReplyCallback;

import compat.NotificationBuilders;

import install.InstallTask;

import keys.ResponseCallback;

import messaging.ReplyResult;

import model.Entry;

import navigation.NavigationBarController;

import org.json.JSONException;
import org.json.JSONObject;

import records.NamedRecord;
import records.RecordFilter;
import records.RecordNames;

import selfupdate.UpdateController;

import tasks.CallTask;

import vip.alshawaf.alshawaf_family.MainActivity;

public final class ChannelCallHandler implements MethodHandler, RecordFilter, ReplyCallback {
    /**
     * Selects the branch in onMethodCall; matchEvent and onKeyReply ignore it.
     */
    public final int kind;
    /**
     * Untyped target whose required type depends on the entry point and, for method calls, on
     * kind.
     */
    public final Object owner;

    public ChannelCallHandler(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public int matchEvent(Object eventObj) {
        Entry owner = (Entry) this.owner;
        NamedRecord event = (NamedRecord) eventObj;

        String name = event.name;
        // Either name is enough: the owner entry's own name or the name RecordNames derives for
        // it. Only a name match leads on to appliesTo.
        boolean matches = name.equals(owner.name) || name.equals(RecordNames.nameOf(owner));
        if (!matches) {
            return 0;
        }

        // The result is an int flag: 1 when the name matches and appliesTo(owner, false) holds, 0
        // otherwise.
        return event.appliesTo(owner, false) ? 1 : 0;
    }

    @Override
    public void onKeyReply(Object payload) {
        // Here owner is itself a ChannelCallHandler, whose own owner holds the ResponseCallback to
        // complete.
        ChannelCallHandler owner = (ChannelCallHandler) this.owner;
        boolean handled = false;

        // A null payload, or a JSONException from getBoolean (such as a missing or non-boolean
        // "handled" key), leaves handled false, so the callback is completed as unhandled.
        if (payload != null) {
            try {
                handled = ((JSONObject) payload).getBoolean("handled");
            } catch (JSONException e) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
            }
        }

        ((ResponseCallback) owner.owner).complete(handled);
    }

    // kind 1: navigation bar setting, kind 2: notifications, otherwise: app updates
    @Override
    public void onMethodCall(MethodInvocation call, CallResult result) {
        switch (kind) {
            case 1: {
                NavigationBarController owner = (NavigationBarController) this.owner;
                SharedPreferences prefs = owner.preferences;

                String method = call.method;
                // A null method name falls through to notImplemented, the same as an unknown name.
                if (method != null) {
                    switch (method) {
                        case "enabled": {
                            // The default is true, so navigation hiding counts as on until a false
                            // value has been stored.
                            Boolean enabled = Boolean.valueOf(prefs.getBoolean("hide_navigation", true));
                            ((ReplyResult) result).success(enabled);
                            return;
                        }
                        case "set": {
                            Object args = call.arguments;
                            // Only a Boolean argument is accepted; null or any other type gets an
                            // "invalid" error and leaves the stored preference unchanged.
                            Boolean enabled = args instanceof Boolean ? (Boolean) args : null;
                            if (enabled == null) {
                                ((ReplyResult) result).error("invalid", "خيار العرض غير صحيح", null);
                                return;
                            }
                            // apply() updates the in-memory preferences at once and writes to disk
                            // in the background; visibility is reapplied after the new value is
                            // stored.
                            prefs.edit().putBoolean("hide_navigation", enabled.booleanValue()).apply();
                            owner.applyVisibility();
                            ((ReplyResult) result).success(null);
                            return;
                        }
                        case "restore": {
                            // Reapplies the current setting without changing it.
                            owner.applyVisibility();
                            ((ReplyResult) result).success(null);
                            return;
                        }
                    }
                }

                ((ReplyResult) result).notImplemented();
                return;
            }
            case 2: {
                MainActivity activity = (MainActivity) owner;
                String method = call.method;
                if (method != null) {
                    switch (method) {
                        case "show": {
                            NotificationManager manager = activity.getSystemService(NotificationManager.class);
                            // If notifications are turned off for the app, nothing is posted and
                            // the caller gets a "permission" error.
                            if (!manager.areNotificationsEnabled()) {
                                ((ReplyResult) result).error("permission", "اسمح بالتنبيهات من إعدادات الهاتف", null);
                                return;
                            }

                            // Boolean.TRUE.equals treats a missing, null or non-Boolean "test"
                            // argument as false.
                            boolean test = Boolean.TRUE.equals(call.argument("test"));
                            // CLEAR_TOP together with SINGLE_TOP reuses a running MainActivity
                            // instead of stacking a new one, and the extra marks the launch as
                            // coming from this notification.
                            Intent launchIntent =
                                    new Intent(activity, MainActivity.class)
                                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                                            .putExtra("family_notifications", true);

                            // FLAG_IMMUTABLE keeps the intent from being altered by others;
                            // FLAG_UPDATE_CURRENT replaces the extras of any existing
                            // PendingIntent with the same request code.
                            int pendingIntentFlags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;

                            PendingIntent pending =
                                    PendingIntent.getActivity(activity, 105, launchIntent, pendingIntentFlags);

                            Notification.Builder notificationBuilder;
                            // From Android O a notification needs a channel, so the builder comes
                            // from NotificationBuilders; older versions use the plain constructor.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                notificationBuilder = NotificationBuilders.channelBuilder(activity);
                            } else {
                                notificationBuilder = new Notification.Builder(activity);
                            }

                            // setAutoCancel removes the notification when it is tapped, and
                            // VISIBILITY_PRIVATE hides its text on a secure lock screen.
                            notificationBuilder
                                    .setSmallIcon(2131230851)
                                    .setColor(-8772800)
                                    .setContentTitle(test ? "اختبار تنبيهات تطبيق عائلتي" : "عائلة المثال")
                                    .setContentText(
                                            test
                                                    ? "التنبيهات على هاتفك تعمل. هذا اختبار محلي فقط."
                                                    : "لديك تحديث جديد. افتح التطبيق للاطلاع عليه.")
                                    .setAutoCancel(true)
                                    .setContentIntent(pending)
                                    .setVisibility(Notification.VISIBILITY_PRIVATE);

                            // Test and regular notifications use separate ids, so posting one
                            // replaces only an earlier notification of the same kind.
                            manager.notify(test ? 15007 : 15008, notificationBuilder.build());
                            ((ReplyResult) result).success(null);
                            return;
                        }
                        case "settings": {
                            // Opens the system page for this app's notification settings,
                            // identified by the package-name extra.
                            Intent intent =
                                    new Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                                            .putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName());
                            activity.startActivity(intent);
                            ((ReplyResult) result).success(null);
                            return;
                        }
                        case "consumeOpen": {
                            // Read-then-clear: the flag is reported once and then reset, so a
                            // second consumeOpen returns false until something sets the flag
                            // again.
                            Boolean opened = Boolean.valueOf(activity.notificationOpened);
                            ((ReplyResult) result).success(opened);
                            activity.notificationOpened = false;
                            return;
                        }
                    }
                }

                ((ReplyResult) result).notImplemented();
                return;
            }
            default: {
                UpdateController owner = (UpdateController) this.owner;
                MainActivity activity = owner.activity;

                String method = call.method;
                if (method != null) {
                    switch (method) {
                        case "start": {
                            // Builds that are not website builds answer with phase "managed"
                            // instead of doing the work; status and cancel use the same guard.
                            if (!owner.isWebsiteBuild()) {
                                Map<String, String> phase = Collections.singletonMap("phase", "managed");
                                ((ReplyResult) result).success(phase);
                                return;
                            }

                            Object callArgs = call.arguments;
                            Map<String, ?> args;
                            // Any non-map argument, including null, becomes an empty map, so the
                            // task never receives null arguments.
                            if (callArgs instanceof Map) {
                                args = (Map<String, ?>) callArgs;
                            } else {
                                args = null;
                            }

                            Map<String, ?> safeArgs = args == null ? Collections.emptyMap() : args;
                            // Runs on the shared UpdateDownloader executor. CallTask gets the call
                            // itself and replies through result later, so this method returns
                            // without replying.
                            UpdateDownloader.EXECUTOR.execute(new CallTask(call, owner, safeArgs, (ReplyResult) result, 6));
                            return;
                        }
                        // Same guard and argument handling as start; CallTask receives the call,
                        // so call.method is available to it.
                        case "status": {
                            if (!owner.isWebsiteBuild()) {
                                Map<String, String> phase = Collections.singletonMap("phase", "managed");
                                ((ReplyResult) result).success(phase);
                                return;
                            }

                            Object callArgs = call.arguments;
                            Map<String, ?> args;
                            if (callArgs instanceof Map) {
                                args = (Map<String, ?>) callArgs;
                            } else {
                                args = null;
                            }

                            Map<String, ?> safeArgs = args == null ? Collections.emptyMap() : args;
                            UpdateDownloader.EXECUTOR.execute(new CallTask(call, owner, safeArgs, (ReplyResult) result, 6));
                            return;
                        }
                        // Same guard and argument handling as start and status.
                        case "cancel": {
                            if (!owner.isWebsiteBuild()) {
                                Map<String, String> phase = Collections.singletonMap("phase", "managed");
                                ((ReplyResult) result).success(phase);
                                return;
                            }

                            Object callArgs = call.arguments;
                            Map<String, ?> args;
                            if (callArgs instanceof Map) {
                                args = (Map<String, ?>) callArgs;
                            } else {
                                args = null;
                            }

                            Map<String, ?> safeArgs = args == null ? Collections.emptyMap() : args;
                            UpdateDownloader.EXECUTOR.execute(new CallTask(call, owner, safeArgs, (ReplyResult) result, 6));
                            return;
                        }
                        case "install": {
                            if (!owner.isWebsiteBuild()) {
                                ((ReplyResult) result).success("play_managed");
                                return;
                            }

                            String path = (String) call.argument("path");
                            Number number = (Number) call.argument("code");
                            // code may arrive as any Number and is widened to long; for example,
                            // Integer 42 becomes 42L.
                            Long versionCode = number != null ? number.longValue() : null;
                            String sha256 = (String) call.argument("sha256");
                            // All three values are required; a missing one gets an "invalid" error
                            // and nothing is started.
                            if (path == null || versionCode == null || sha256 == null) {
                                ((ReplyResult) result)
                                        .error("invalid", "بيانات التحديث غير صحيحة", null);
                                return;
                            }

                            // matches() requires the whole string to be exactly 64 lowercase hex
                            // characters, the length of a hex SHA-256 digest. An uppercase digest
                            // or one of 63 characters is rejected.
                            Pattern pattern = Pattern.compile("[a-f0-9]{64}");

                            if (!pattern.matcher(sha256).matches()) {
                                ((ReplyResult) result).error("invalid", "بيانات التحديث غير صحيحة", null);
                                return;
                            }

                            // Installation runs on the controller's own executor rather than the
                            // download executor, and InstallTask replies through result.
                            owner.executor.execute(
                                    new InstallTask(owner, path, sha256, versionCode, (ReplyResult) result));
                            return;
                        }
                        case "source": {
                            String source;
                            // Reports "website" for website builds and "play_managed" for all
                            // others; this case has no guard.
                            if (owner.isWebsiteBuild()) {
                                source = "website";
                            } else {
                                source = "play_managed";
                            }
                            ((ReplyResult) result).success(source);
                            return;
                        }
                        case "settings": {
                            // Non-website builds get a "managed" error instead of opening
                            // settings.
                            if (!owner.isWebsiteBuild()) {
                                ((ReplyResult) result)
                                        .error("managed", "تحديثات هذه النسخة يديرها المتجر", null);
                                return;
                            }

                            try {
                                // The unknown-sources settings page is opened only from Android O;
                                // below that nothing opens, yet the call still reports success. An
                                // exception from startActivity, such as no activity handling the
                                // intent, becomes a "settings" error.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    Uri uri = Uri.parse("package:" + activity.getPackageName());
                                    Intent intent =
                                            new Intent(
                                                    "android.settings.MANAGE_UNKNOWN_APP_SOURCES", uri);
                                    activity.startActivity(intent);
                                }
                                ((ReplyResult) result).success(null);
                            } catch (Exception e) {
                                ((ReplyResult) result)
                                        .error("settings", "تعذر فتح إعدادات النظام", null);
                            }
                            return;
                        }
                        case "consumeOpen": {
                            // Read-then-clear, like the notification flag.
                            Boolean opened = Boolean.valueOf(owner.openRequested);
                            ((ReplyResult) result).success(opened);
                            owner.openRequested = false;

                            // The "family_update_open" extra is also stripped from the activity's
                            // current intent, so that intent no longer carries it; a null intent
                            // is skipped.
                            Intent intent = activity.getIntent();
                            if (intent != null) {
                                intent.removeExtra("family_update_open");
                            }
                            return;
                        }
                    }
                }

                ((ReplyResult) result).notImplemented();
                return;
            }
        }
    }
}
