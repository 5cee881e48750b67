/*
 * Replays a script of channel calls and simulated download completions against a live
 * MainActivity. It prints each reply, each newly posted notification and each started activity, so
 * a run can be compared as text. call is also imported by other tests to send channel calls the
 * way the UI engine would.
 */
package vip.alshawaf.alshawaf_family;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import app.update.UpdateDownloader;

import channel.MethodChannel;
import channel.MethodInvocation;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import messaging.ReplyResult;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Plays the UI engine's part: launches MainActivity and runs the calls file named by -Dcalls.
 * Each line is `CHANNEL METHOD [JSON]` or `download FILE`; blank and # lines are skipped.
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
    /**
     * Notification objects already printed, so each one is listed only once across lines.
     */
    private final Set<Notification> seen = new HashSet<>();

    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // Splitting into at most three parts keeps spaces inside the JSON argument.
            String[] words = line.trim().split(" ", 3);
            // A blank line splits into one empty word and is skipped along with comment lines.
            if (words[0].isEmpty() || words[0].startsWith("#")) continue;
            if (words[0].equals("download")) {
                // The named local file supplies the bytes of the finished download.
                System.out.println("download " + words[1] + " -> id " + finishDownload(activity, Paths.get(words[1])));
            } else {
                // A missing JSON part sends null args; a JSON scalar such as false goes through as
                // a Java value.
                Object args = words.length > 2 ? new JSONTokener(words[2]).nextValue() : null;
                // Only a top-level object becomes a Map; arrays stay as JSONArray.
                ReplyResult result = call(words[0], words[1], args instanceof JSONObject ? toMap((JSONObject) args) : args);
                System.out.println(words[0] + " " + words[1] + " -> " + result.kind
                        + (result.kind.equals("success") ? " " + JSONObject.wrap(result.value) : "")
                        + (result.kind.equals("error") ? " " + result.code + " " + result.message : ""));
            }
            // After each line, every notification not printed before is listed with its id, title
            // and text.
            for (StatusBarNotification posted : activity.getSystemService(NotificationManager.class).getActiveNotifications()) {
                if (!seen.add(posted.getNotification())) continue;
                System.out.println("notification " + posted.getId() + " " + posted.getNotification().extras.get(Notification.EXTRA_TITLE)
                        + " | " + posted.getNotification().extras.get(Notification.EXTRA_TEXT));
            }
            // Drains every activity started while handling the line.
            for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
                System.out.println("started " + started.getAction() + " " + started.getData());
            }
        }
    }

    /** Sends a method call on a registered channel and waits for its reply, from any thread. */
    public static ReplyResult call(String channel, String method, Object args) throws InterruptedException {
        ReplyResult result = new ReplyResult();
        MethodChannel.HANDLERS.get(channel).onMethodCall(new MethodInvocation(method, args), result);
        // Replies may come from executor threads that post back through runOnUiThread, so the main
        // looper is idled in a loop until a reply arrives or 20 seconds pass.
        long deadline = System.currentTimeMillis() + 20000;
        while (result.kind == null) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError(channel + " " + method + ": no reply");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        }
        return result;
    }

    /**
     * The system finishes the tracked download with the file's bytes and reports it, as
     * Android does, with a download-complete broadcast.
     */
    public static long finishDownload(MainActivity activity, Path file) throws Exception {
        // The downloader keeps the tracked download id under id; 0 is read if none was stored.
        long id = activity.updates.downloader.prefs.getLong("id", 0);
        ShadowDownloadManager manager = shadowOf(activity.getSystemService(DownloadManager.class));
        ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(id));
        // The file is copied to the destination the app requested, replacing any earlier copy.
        Files.copy(file, Paths.get(request.getDestination().getPath()), StandardCopyOption.REPLACE_EXISTING);
        request.setBytesSoFar(Files.size(file));
        request.setTotalSize(Files.size(file));
        // Sizes and status are set so the download manager reports a complete, successful
        // download.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        broadcastComplete(activity, id);
        return id;
    }

    public static void broadcastComplete(MainActivity activity, long id) throws Exception {
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .setPackage(activity.getPackageName()).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Idling the main looper delivers the broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        // Blocks on a no-op submitted to the same executor the receiver uses before returning.
        UpdateDownloader.EXECUTOR.submit(() -> { }).get();
    }

    private static Map<String, Object> toMap(JSONObject json) {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // JSONObject.NULL values become real nulls; nested objects stay JSONObject.
            map.put(key, json.isNull(key) ? null : json.opt(key));
        }
        return map;
    }
}
