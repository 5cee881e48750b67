/*
 * Checks that the requested path, hash and version code match the stored release and that the app
 * may install packages, then streams the APK into a new full-install PackageInstaller session and
 * commits it. The commit hands the installer a PendingIntent back to MainActivity, whose
 * readIntent starts the confirmation screen. Every reply goes through runOnUiThread, and a failure
 * at any step ends in a single error reply.
 */
package install;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.util.Log;

import app.update.ReleaseInfo;
import app.update.UpdateDownloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import messaging.ReplyResult;

import selfupdate.UpdateController;

import vip.alshawaf.alshawaf_family.MainActivity;

/**
 * Installs the stored, verified release through a PackageInstaller session. The system's
 * confirmation comes back to MainActivity, which starts it. Replies on the main thread.
 */
public final class InstallTask implements Runnable {
    public final UpdateController controller;
    public final String path;
    public final String sha256;
    public final Long code;
    public final ReplyResult result;

    public InstallTask(UpdateController controller, String path, String sha256, Long code, ReplyResult result) {
        this.controller = controller;
        this.path = path;
        this.sha256 = sha256;
        this.code = code;
        this.result = result;
    }

    @Override
    public void run() {
        MainActivity activity = controller.activity;
        try {
            // Verification runs first, so no session is created for a mismatched request.
            if (!verified(controller.downloader)) {
                reply("invalid", "بيانات التحديث غير صحيحة");
                return;
            }
            // The caller opens "settings" on this answer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
                reply("permission", "اسمح بتثبيت التحديثات من إعدادات الهاتف");
                return;
            }
            PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
            int sessionId = installer.createSession(
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                File apk = new File(path);
                try (InputStream input = new FileInputStream(apk);
                        OutputStream output = session.openWrite("release.apk", 0, apk.length())) {
                    byte[] buffer = new byte[65536];
                    // Copies in 64 KiB chunks until read returns -1 at the end of the stream.
                    for (int read; (read = input.read(buffer)) >= 0; ) output.write(buffer, 0, read);
                    // fsync flushes the written bytes to the session before the streams close and
                    // commit runs.
                    session.fsync(output);
                }
                Intent intent = new Intent(activity, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // The installer adds its status to this intent, so it must be mutable.
                PendingIntent pending = PendingIntent.getActivity(activity, 18014, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                // Committing inside the session's try block lets the session close afterwards; the
                // install outcome arrives later through the intent, not here.
                session.commit(pending.getIntentSender());
            }
            // Success here only means the session was committed; the outcome is reported later to
            // MainActivity.
            activity.runOnUiThread(() -> result.success("installing"));
        } catch (Exception error) {
            // Any exception from creating, writing or committing the session ends up here.
            Log.w("UpdateDownloader", "install failed", error);
            reply("install", "تعذر تثبيت التحديث. أعد المحاولة.");
        }
    }

    /** Only the file that the stored release verifies to, with that code and hash, is installed. */
    private boolean verified(UpdateDownloader downloader) {
        try {
            ReleaseInfo release = downloader.loadRelease();
            // release.code == code unboxes the Long, so a null code throws and the catch answers
            // false; the path must equal the verified APK's path string exactly, with no
            // normalizing.
            return release != null && release.code == code && release.sha256.equals(sha256)
                    && downloader.ensureVerifiedApk(release).getPath().equals(path);
        } catch (Exception error) {
            return false;
        }
    }

    private void reply(String code, String message) {
        // The error carries no details object; callers branch on code, such as permission.
        controller.activity.runOnUiThread(() -> result.error(code, message, null));
    }
}
