/*
 * Robolectric tests that drive the app's self-update flow by sending "family/update" calls through
 * AppExample.call to a MainActivity that has been set up, then check each reply's phase, value or
 * error code. The helpers feed that flow: release builds the map that start and ReleaseParser
 * read, download hands a temp file to AppExample.finishDownload as a finished download, and
 * archiveSignedBy sets signers for the installed app and for pending.apk. Calls must follow the
 * app's order: start stores the release, then a download finishes, and only then can status with
 * verify, or install, succeed. JUnit makes a new test instance, and so a new activity, for every
 * test.
 */
package vip.alshawaf.alshawaf_family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;
import static vip.alshawaf.alshawaf_family.AppExample.call;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import app.update.ReleaseInfo;
import app.update.UpdateDownloader;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import messaging.ReplyResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;

import parsing.ReleaseParser;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * The content is 23 bytes long, which matches the bytes value 23 that the tests pass to
     * release. The verify path reaches "ready" only when the download holds exactly these bytes
     * with SHA.
     */
    private static final byte[] APK = "example update package\n".getBytes();
    /**
     * Lowercase hex is required. The parser test and the install test both expect the upper-case
     * form to be refused.
     */
    private static final String SHA = "ffe24669d38f7f0f92e433a0cd5550280bb0c031b914b64e490abdf7941a42b4";

    /**
     * setup() drives the activity to resumed. Later newIntent calls go to this same controller.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();
    /**
     * Through this shadow the tests set the install source, signing info, archive info and the
     * permission to install unknown apps.
     */
    private final ShadowPackageManager packages = shadowOf(activity.getPackageManager());

    /**
     * The values are typed Object so that tests can pass wrong types and forms, such as the String
     * "2" or the Double 23.0. The version is always "1.1.0", and the parser test expects
     * "family-app-1.1.0.apk" from it.
     */
    private static Map<String, Object> release(Object code, Object bytes, Object sha256) {
        Map<String, Object> release = new HashMap<>();
        release.put("version", "1.1.0");
        release.put("code", code);
        release.put("bytes", bytes);
        release.put("sha256", sha256);
        return release;
    }

    /**
     * Signature(String) reads its text as hex, so "0a0b" gives a two-byte certificate. The helper
     * gives one SigningInfo holding exactly that signer.
     */
    private static SigningInfo signedBy(String certificate) {
        SigningInfo info = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(info).setSignatures(new Signature[] {new Signature(certificate)});
        return info;
    }

    /** The installed app is signed by "0a0b"; the downloaded archive has this package, code 2 and the given signer. */
    private void archiveSignedBy(String certificate) throws Exception {
        // The package info is changed in place, so the app sees "0a0b" as its own signer when it
        // compares signers.
        packages.getInternalMutablePackageInfo(activity.getPackageName()).signingInfo = signedBy("0a0b");
        UpdateDownloader downloader = activity.updates.downloader;
        // loadRelease reads the release that start stored, so the tests call this helper only
        // after a start. The archive is registered under pending.apk in the same folder as the
        // cached update.
        File pending = new File(downloader.cacheApkFile(downloader.loadRelease()).getParentFile(), "pending.apk");
        PackageInfo archive = new PackageInfo();
        archive.packageName = activity.getPackageName();
        // Code 2 matches the code in the release maps that the tests start with.
        archive.setLongVersionCode(2);
        archive.signingInfo = signedBy(certificate);
        // getPackageArchiveInfo on this exact path now returns this archive. Any other path gets
        // no archive info.
        packages.setPackageArchiveInfo(pending.getPath(), archive);
    }

    private long download(byte[] content) throws Exception {
        Path file = Files.createTempFile("update", ".apk");
        Files.write(file, content);
        // The returned id is what the tests later pass to broadcastComplete.
        return AppExample.finishDownload(activity, file);
    }

    private static Object phase(ReplyResult result) {
        // This casts the reply value to a map, so calling it on a reply that holds no map throws
        // ClassCastException.
        return ((Map<?, ?>) result.value).get("phase");
    }

    @Test
    public void downloadVerifyAndInstall() throws Exception {
        // With no install source set, the build counts as installed from the website.
        assertEquals("website", call("family/update", "source", null).value);
        // A started download stays "waiting" until finishDownload reports it done.
        assertEquals("waiting", phase(call("family/update", "start", release(2, 23, SHA))));
        assertEquals("waiting", phase(call("family/update", "status", null)));
        download(APK);
        assertEquals("downloaded", phase(call("family/update", "status", null)));
        // "0a0b" matches the installed signer, so verification can pass. The reply then carries
        // the path for install.
        archiveSignedBy("0a0b");
        ReplyResult ready = call("family/update", "status", Map.of("verify", true));
        assertEquals("ready", phase(ready));
        String path = (String) ((Map<?, ?>) ready.value).get("path");

        Map<String, Object> install = Map.of("path", path, "code", 2, "sha256", SHA);
        // Install permission is not granted yet, so install fails with code "permission", and
        // settings opens the screen that grants it.
        assertEquals("permission", call("family/update", "install", install).code);
        call("family/update", "settings", null);
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", shadowOf(activity).getNextStartedActivity().getAction());

        packages.setCanRequestPackageInstalls(true);
        // With permission granted, install opens a PackageInstaller session. It is the only
        // session, hence get(0).
        assertEquals("installing", call("family/update", "install", install).value);
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        int session = installer.getAllSessions().get(0).getSessionId();
        // The system's confirmation comes back to MainActivity, which starts it.
        shadowOf(installer).setSessionSucceeds(session);
        // This action only has to be recognizable when the activity starts the intent again, as
        // the assertion below checks.
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // The status intent that install started is sent back to the activity with a
        // pending-user-action status and the confirmation intent attached.
        controller.newIntent(shadowOf(activity).getNextStartedActivity()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        assertEquals(confirm.getAction(), shadowOf(activity).getNextStartedActivity().getAction());

        // Cancel after install reports "cancelled", and later status calls keep reporting it.
        assertEquals("cancelled", phase(call("family/update", "cancel", null)));
        assertEquals("cancelled", phase(call("family/update", "status", null)));
    }

    @Test
    public void startAndInstallRefuseBadRequests() throws Exception {
        // A release with code 1 is refused with code "update", while every other test starts with
        // code 2.
        assertEquals("update", call("family/update", "start", release(1, 23, SHA)).code);
        // A missing sha256 makes install invalid, and so does upper-case hex in the next call.
        assertEquals("invalid", call("family/update", "install", Map.of("path", "/x.apk", "code", 2)).code);
        assertEquals("invalid", call("family/update", "install", Map.of("path", "/x.apk", "code", 2, "sha256", SHA.toUpperCase())).code);
        call("family/update", "start", release(2, 23, SHA));
        download(APK);
        archiveSignedBy("0a0b");
        // Even with a real download and a matching signer in place, a path and hash that differ
        // from the downloaded release are refused.
        assertEquals("invalid", call("family/update", "install", Map.of("path", "/x.apk", "code", 2, "sha256", SHA.replace('f', 'e'))).code);
        // A method the handler does not know, such as pause, gets the notImplemented reply.
        assertEquals("notImplemented", call("family/update", "pause", null).kind);
    }

    @Test
    public void verificationRejectsWrongSizeHashOrSigner() throws Exception {
        call("family/update", "start", release(2, 23, SHA));
        download(APK);
        // "0c0d" differs from the installed "0a0b", so signer verification fails.
        archiveSignedBy("0c0d");
        assertEquals("failed", phase(call("family/update", "status", Map.of("verify", true))));

        call("family/update", "start", release(2, 23, SHA));
        // "example update package!" is also 23 bytes, so only the hash check can reject it.
        download("example update package!".getBytes());
        archiveSignedBy("0a0b");
        assertEquals("failed", phase(call("family/update", "status", Map.of("verify", true))));

        // The release declares 24 bytes but the download holds 25 (22 characters and three
        // newlines). Plain status, without verify, already reports "failed".
        call("family/update", "start", release(2, 24, SHA));
        download("example update package\n\n\n".getBytes());
        assertEquals("failed", phase(call("family/update", "status", null)));
    }

    @Test
    public void storeInstalledBuildIsManaged() throws Exception {
        // Here the installing package is "com.android.vending" and no initiating package is set.
        packages.setInstallSourceInfo(activity.getPackageName(), null, "com.android.vending");
        assertEquals("play_managed", call("family/update", "source", null).value);
        // For a managed build, start reports "managed", install only returns the source, and
        // settings fails with code "managed".
        assertEquals("managed", phase(call("family/update", "start", release(2, 23, SHA))));
        assertEquals("play_managed", call("family/update", "install", null).value);
        assertEquals("managed", call("family/update", "settings", null).code);
    }

    @Test
    public void finishedDownloadNotifiesOnceAndOpensTheUpdate() throws Exception {
        call("family/update", "start", release(2, 23, SHA));
        long id = download(APK);
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // Both the finished and the stopped notifications are posted under id 18013.
        Notification finished = shadowOf(manager).getNotification(18013);
        assertEquals("اكتمل تنزيل تحديث عائلتي", finished.extras.getString(Notification.EXTRA_TITLE));
        manager.cancelAll();
        // The same id sent again, and an id that was never enqueued, must post nothing after
        // cancelAll.
        AppExample.broadcastComplete(activity, id);
        AppExample.broadcastComplete(activity, id + 1);
        assertNull(shadowOf(manager).getNotification(18013));

        call("family/update", "cancel", null);
        call("family/update", "start", release(2, 23, SHA));
        // The new download's id is read from the app's prefs. PendingDownloadManager keeps it
        // apart from the default 0.
        long failed = activity.updates.downloader.prefs.getLong("id", 0);
        DownloadManager downloads = activity.getSystemService(DownloadManager.class);
        // Marking the request as failed turns the next completion broadcast into the stopped
        // notification, which has a different title.
        shadowOf(shadowOf(downloads).getRequest(failed)).setStatus(DownloadManager.STATUS_FAILED);
        AppExample.broadcastComplete(activity, failed);
        assertEquals("توقف تنزيل تحديث عائلتي",
                shadowOf(manager).getNotification(18013).extras.getString(Notification.EXTRA_TITLE));

        // consumeOpen is true only once after the finished notification's content intent reaches
        // the activity, then it resets to false.
        assertEquals(false, call("family/update", "consumeOpen", null).value);
        controller.newIntent(shadowOf(finished.contentIntent).getSavedIntent());
        assertEquals(true, call("family/update", "consumeOpen", null).value);
        assertEquals(false, call("family/update", "consumeOpen", null).value);
    }

    @Test
    public void parserRejectsEachBadField() {
        // Long and Double numbers are accepted, and 23.0 becomes bytes 23L.
        ReleaseInfo parsed = ReleaseParser.parse(release(2L, 23.0, SHA));
        assertEquals("family-app-1.1.0.apk", parsed.fileName());
        assertEquals(23L, parsed.bytes);
        Map<String, Object> climbing = release(2, 23, SHA);
        // A version such as "../1" would climb out of the folder once it is put into the file
        // name, so the parser must refuse it.
        climbing.put("version", "../1");
        // Each map has one bad field: code 0, bytes -1, code as a String, upper-case hash, or the
        // climbing version.
        for (Map<String, Object> bad : new Map[] {release(0, 23, SHA), release(2, -1, SHA), release("2", 23, SHA),
                release(2, 23, SHA.toUpperCase()), climbing}) {
            assertThrows(IllegalArgumentException.class, () -> ReleaseParser.parse(bad));
        }
    }
}
