/*
 * Tracks one background APK update through Android's DownloadManager, keeping the release JSON,
 * download id, phase and last-notified id in a private SharedPreferences file. startDownload
 * checks that the release is newer and that there is room, saves it, then enqueues the download.
 * queryStatus maps the DownloadManager row to a phase map; with verify set it calls
 * ensureVerifiedApk, which copies the file into the cache, hashes it and checks its package name,
 * version and signers. resetDownload clears prefs, the download and files; notifyIfFinished posts
 * one notification per finished id.
 */
package app.update;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import compat.UpdateNotifications;

import format.ByteFormatter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;

import org.json.JSONException;
import org.json.JSONObject;

import parsing.ReleaseParser;

import setup.NotificationSetup;

import vip.alshawaf.alshawaf_family.MainActivity;

public final class UpdateDownloader {
	/**
	 * Held by cancel and startDownload; queryStatus and resetDownload do not take it themselves,
	 * and startDownload calls both while already inside it.
	 */
	public static final Object LOCK = new Object();
	/**
	 * One worker thread, so submitted tasks run one at a time in submission order.
	 */
	public static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

	public final Context context;
	/**
	 * Keys used: release, phase, id and notified; start and reset both clear() the file, which
	 * also forgets which id was already notified.
	 */
	public final SharedPreferences prefs;
	public final DownloadManager downloadManager;
	/**
	 * Holds "code:sha256" of the last APK that passed ensureVerifiedApk; memory only, so a new
	 * instance verifies again, and every failure or reset empties it.
	 */
	public String verifiedKey = "";

	public UpdateDownloader(Context context) {
		// The application context is kept so this instance holds no Activity.
		this.context = context.getApplicationContext();
		prefs = this.context.getSharedPreferences("family_update_download", Context.MODE_PRIVATE);
		downloadManager = this.context.getSystemService(DownloadManager.class);
	}

	/**
	 * The "cancelled" phase is persisted with no release, so a later queryStatus reports cancelled
	 * until the next start.
	 */
	public final Map<String, Object> cancel() throws IOException {
		synchronized (LOCK) {
			resetDownload("cancelled");
			return MapsKt.mapOf(new Pair<>("phase", "cancelled"), new Pair<>("received", 0));
		}
	}

	public final Map<String, Object> startDownload(Map<String, Object> rawRelease)
			throws PackageManager.NameNotFoundException, IOException, JSONException {
		synchronized (LOCK) {
			ReleaseInfo release = ReleaseParser.parse(rawRelease);
			PackageInfo installed = installedPackageInfo();
			// Only newer releases start, e.g. installed code 40 and release code 40 throws.
			if (release.code <= versionCodeOf(installed)) throw new IllegalArgumentException("Failed requirement.");

			// An active or finished tracked download is returned (verified) instead of being
			// enqueued twice; any other tracked state, such as failed, is reset to idle first.
			if (loadRelease() != null && prefs.getLong("id", 0) > 0) {
				Map<String, Object> current = queryStatus(false);
				if (SetsKt.setOf(new String[]{"downloading", "waiting", "downloaded", "ready"})
						.contains(current.get("phase"))) {
					return queryStatus(true);
				}
				resetDownload("idle");
			}

			// Removes any stale file at the path the download will be written to.
			File destination = externalApkFile(release);
			if (!destination.getParentFile().isDirectory() && !destination.getParentFile().mkdirs())
				throw new IllegalStateException("Check failed.");
			if (destination.exists() && !destination.delete()) throw new IllegalStateException("Check failed.");

			File cache = context.getCacheDir();
			// The cache needs twice the size plus 8 MiB because an old target and the pending copy
			// can both exist in ensureVerifiedApk; e.g. 50 MiB needs 108 MiB of cache and 58 MiB
			// in the download directory.
			long required = release.bytes + 8L * 1024 * 1024;
			if (cache.getUsableSpace() < release.bytes * 2 + 8L * 1024 * 1024
					|| destination.getParentFile().getUsableSpace() < required)
				throw new IllegalArgumentException("Failed requirement.");

			JSONObject json = new JSONObject()
					.put("version", release.version)
					.put("code", release.code)
					.put("bytes", release.bytes)
					.put("sha256", release.sha256);
			// Commits synchronously before enqueueing; a failed commit throws here, outside the
			// try, so no download starts and the phase is not set to failed.
			if (!prefs.edit().clear().putString("release", json.toString()).putString("phase", "starting").commit())
				throw new IllegalStateException("Check failed.");

			try {
				// The destination matches externalApkFile (family-updates/fileName), so later size
				// and hash checks read the file DownloadManager writes.
				DownloadManager.Request request = new DownloadManager.Request(Uri.parse(
						"https://downloads.example/downloads/family-app-" + release.version + ".apk"))
						.setTitle("تحديث تطبيق عائلتي " + release.version)
						.setDescription("التنزيل مستمر بالخلفية؛ يمكنك متابعة استخدام هاتفك")
						.setMimeType("application/vnd.android.package-archive")
						.setAllowedOverMetered(true)
						.setAllowedOverRoaming(true)
						.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
						.setDestinationInExternalFilesDir(
								context, Environment.DIRECTORY_DOWNLOADS, "family-updates/" + release.fileName());
				long id = downloadManager.enqueue(request);
				// If the id cannot be saved the download is removed, so none runs untracked.
				if (!prefs.edit().putLong("id", id).putString("phase", "downloading").commit()) {
					downloadManager.remove(id);
					throw new IllegalStateException("Unable to persist download");
				}
				return queryStatus(false);
			} catch (Exception error) {
				prefs.edit().putString("phase", "failed").commit();
				throw error;
			}
		}
	}

	public final Map<String, Object> queryStatus(boolean verify)
			throws PackageManager.NameNotFoundException, IOException {
		ReleaseInfo release = loadRelease();
		if (release == null) {
			// No stored release: reports the saved phase, such as cancelled, or idle by default.
			return MapsKt.mapOf(new Pair<>("phase", prefs.getString("phase", "idle")), new Pair<>("received", 0));
		}
		// Once the installed app reaches the release code, tracking and files are cleared.
		if (release.code <= versionCodeOf(installedPackageInfo())) {
			resetDownload("idle");
			return MapsKt.mapOf(new Pair<>("phase", "idle"), new Pair<>("received", 0));
		}
		long id = prefs.getLong("id", 0);
		// A release with no saved id means enqueueing never completed.
		if (id <= 0) return failureState(
				release, "تعذر بدء التنزيل. أعد المحاولة.", 0);
		DownloadManager.Query query = new DownloadManager.Query().setFilterById(id);
		try (Cursor cursor = downloadManager.query(query)) {
			if (cursor == null || !cursor.moveToFirst()) return failureState(
					release, "التنزيل غير موجود أو أُزيل من النظام. أعد المحاولة.", 0);
			int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
			long received = cursor.getLong(cursor.getColumnIndexOrThrow(
					DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
			long total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
			// Negative byte counts are treated as 0.
			if (received < 0) received = 0;
			// Rejects e.g. bytes 1000 with 1200 received, or a reported total of 900; a total of 0
			// or less is treated as unknown and passes.
			if (received > release.bytes || total > 0 && total != release.bytes) {
				downloadManager.remove(id);
				externalApkFile(release).delete();
				return failureState(release, "حجم الملف لا يطابق التحديث الرسمي. أعد المحاولة.", 0);
			}
			// Insertion order is kept; phase and message are added per status below.
			Map<String, Object> result = new LinkedHashMap<>(MapsKt.mapCapacity(2));
			MapsKt.putAll(result, new Pair[]{new Pair<>("release", release.toMap()), new Pair<>("received", received)});
			if (status == DownloadManager.STATUS_PENDING) {
				result.put("phase", "waiting");
				result.put("message", "بانتظار بدء التنزيل من النظام…");
			} else if (status == DownloadManager.STATUS_RUNNING) result.put("phase", "downloading");
			else if (status == DownloadManager.STATUS_PAUSED) {
				result.put("phase", "waiting");
				result.put("message", "بانتظار الاتصال أو سماح النظام؛ سيُستأنف التنزيل تلقائيًا.");
			} else if (status == DownloadManager.STATUS_SUCCESSFUL) {
				// A successful status still fails unless exactly release.bytes were received.
				if (id <= 0 || id != id || status != DownloadManager.STATUS_SUCCESSFUL
						|| received != release.bytes) return failureState(
						release, "التنزيل غير مكتمل. أعد المحاولة.", 0);
				// Without verify nothing is hashed, so polling stays cheap; only verify gives
				// "ready" and a path.
				if (!verify) {
					result.put("phase", "downloaded");
				} else
				try {
					File apk = ensureVerifiedApk(release);
					result.put("phase", "ready");
					result.put("path", apk.getPath());
				} catch (Exception error) {
					verifiedKey = "";
					cacheApkFile(release).delete();
					downloadManager.remove(id);
					externalApkFile(release).delete();
					return failureState(release, "لم يجتز الملف فحص السلامة والتوقيع. أعد تنزيله.", 0);
				}
			} else {
				// Failed status: the reason picks the space, storage or generic message, and the
				// received count is kept.
				int reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
				return failureState(release, reason == DownloadManager.ERROR_INSUFFICIENT_SPACE
						? "المساحة غير كافية. وفّر مساحة ثم أعد التنزيل."
						: reason == DownloadManager.ERROR_DEVICE_NOT_FOUND
						? "التخزين غير متاح. تحقق من مساحة الجهاز وأعد المحاولة."
						: "توقف التنزيل بسبب الاتصال أو النظام. أعد المحاولة.", received);
			}
			return result;
		}
	}

	/**
	 * Release and id are read first because the clear below erases them; prefs are committed
	 * before any file or download is touched.
	 */
	public final void resetDownload(String phase) throws IOException {
		ReleaseInfo previous = loadRelease();
		long id = prefs.getLong("id", 0);
		if (!prefs.edit().clear().putString("phase", phase).commit()) throw new IllegalStateException("Check failed.");
		if (id > 0) downloadManager.remove(id);
		if (previous != null) {
			// externalApkFile throws when storage is unavailable or the path escapes its
			// directory; ignoring that keeps the cache cleanup below running.
			try { externalApkFile(previous).delete(); } catch (Throwable ignored) {}
			File apk = cacheApkFile(previous);
			// The per-release cache directory is deleted last, which only succeeds once it is
			// empty.
			apk.delete(); new File(apk.getParentFile(), "pending.apk").delete();
			File directory = apk.getParentFile(); if (directory != null) directory.delete();
		}
		verifiedKey = "";
		// Same id notifyIfFinished posts under, so a reset also removes that notification.
		context.getSystemService(NotificationManager.class).cancel(18013);
	}

	/**
	 * Only the tracked id, and once per id: tracked 42 with notified 42 returns at once.
	 */
	public final void notifyIfFinished(long id) throws IOException {
		long trackedId = prefs.getLong("id", 0);
		if (trackedId <= 0 || trackedId != id || prefs.getLong("notified", 0) == trackedId) return;
		ReleaseInfo release = loadRelease();
		if (release == null) return;

		DownloadManager.Query query = new DownloadManager.Query().setFilterById(trackedId);
		int status;
		boolean successful;
		try (Cursor cursor = downloadManager.query(query)) {
			if (cursor == null || !cursor.moveToFirst()) return;
			status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
			long received = cursor.getLong(cursor.getColumnIndexOrThrow(
					DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
			// A successful status with a different byte count gets the stopped wording.
			successful = trackedId > 0 && trackedId == id
					&& status == DownloadManager.STATUS_SUCCESSFUL
					&& received == release.bytes;
		}
		// Pending, running or paused returns without recording notified, so a later call can still
		// post.
		if (status != DownloadManager.STATUS_SUCCESSFUL && status != DownloadManager.STATUS_FAILED) return;
		// Re-reads the id so nothing is posted if tracking changed during the query.
		if (prefs.getLong("id", 0) != trackedId) return;

		NotificationManager manager = context.getSystemService(NotificationManager.class);
		// Disabled notifications return without recording, so a later call may post once enabled.
		if (!manager.areNotificationsEnabled()) return;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationSetup.prepareChannel();
			manager.createNotificationChannel(UpdateNotifications.updateChannel());
		}
		Intent intent = new Intent(context, MainActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP)
				.putExtra("family_update_open", true);
		// FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent; immutable
		// so the receiver cannot change it.
		PendingIntent pending = PendingIntent.getActivity(context, 18013, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? UpdateNotifications.newBuilder(context) : new Notification.Builder(context);
		// Small icon drawable resource id.
		builder.setSmallIcon(2131230851)
				.setColor(0xFF7A2340)
				.setAutoCancel(true)
				.setContentIntent(pending)
				.setContentTitle(successful ? "اكتمل تنزيل تحديث عائلتي" : "توقف تنزيل تحديث عائلتي")
				.setContentText(successful
						? "افتح التطبيق لفحص الملف وتأكيد تثبيت التحديث."
						: "افتح التطبيق للاطلاع على السبب وإعادة المحاولة.");
		String action = successful ? "فتح التحديث" : "إعادة المحاولة";
		// The action reuses the content intent, so tapping either opens the same screen.
		builder.addAction(new Notification.Action.Builder(null, action, pending).build());
		try {
			manager.notify(18013, builder.build());
			// Recorded only after posting succeeds; a SecurityException leaves it unrecorded.
			prefs.edit().putLong("notified", trackedId).commit();
		} catch (SecurityException ignored) {
			// Posting was denied; the notification is skipped.
		}
	}

	/**
	 * Fast path needs the key, the file and its exact size; otherwise a correctly sized cached
	 * target is reused as source, else the downloaded file.
	 */
	public final File ensureVerifiedApk(ReleaseInfo release)
			throws PackageManager.NameNotFoundException, IOException, NoSuchAlgorithmException {
		File target = cacheApkFile(release);
		long expectedBytes = release.bytes;
		String key = release.code + ":" + release.sha256;
		if (key.equals(verifiedKey) && target.isFile() && target.length() == expectedBytes) return target;
		if (!target.getParentFile().isDirectory() && !target.getParentFile().mkdirs())
			throw new IllegalStateException("Check failed.");
		File source = target.isFile() && target.length() == expectedBytes ? target : externalApkFile(release);
		if (!source.isFile() || source.length() != expectedBytes) throw new IllegalArgumentException("Failed requirement.");

		File pending = new File(target.getParentFile(), "pending.apk");
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		try {
			try (FileInputStream input = new FileInputStream(source);
					FileOutputStream output = new FileOutputStream(pending)) {
				byte[] buffer = new byte[65536];
				long copied = 0;
				// Copy and hash run together with a cap: with 100 expected bytes, a source that
				// grows to 130 throws once the count passes 100.
				for (int read; (read = input.read(buffer)) >= 0; ) {
					copied += read;
					if (copied > expectedBytes) throw new IllegalArgumentException("Failed requirement.");
					output.write(buffer, 0, read);
					digest.update(buffer, 0, read);
				}
				if (copied != expectedBytes) throw new IllegalArgumentException("Failed requirement.");
				// Flushed to disk before the file is checked and renamed into place.
				output.getFD().sync();
			}
			// Compared character for character with release.sha256.
			String actual = ArraysKt.joinToString(digest.digest(), "", "", "", -1, "...", new ByteFormatter(3));
			if (!actual.equals(release.sha256)) throw new IllegalArgumentException("Failed requirement.");

			@SuppressWarnings("deprecation")
			int packageFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
					? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
			PackageManager packageManager = context.getPackageManager();
			PackageInfo archive = packageManager.getPackageArchiveInfo(
					pending.getPath(), packageFlags);
			if (archive == null) throw new IllegalStateException("Invalid APK");
			PackageInfo installed = installedPackageInfo();
			Set<String> signers = signingDigests(installed);
			// Needs the same package name, an archive version equal to the release code and still
			// above the installed one, and a non-empty installed signer set equal to the archive's
			// (order-free set comparison).
			if (!context.getPackageName().equals(archive.packageName)
					|| versionCodeOf(archive) != release.code
					|| release.code <= versionCodeOf(installed)
					|| signers.isEmpty() || !signingDigests(archive).equals(signers)) {
				throw new IllegalArgumentException("Failed requirement.");
			}
			// pending and target share a directory, so a rename replaces the target.
			if (target.exists() && !target.delete()) throw new IllegalStateException("Check failed.");
			if (!pending.renameTo(target)) throw new IllegalStateException("Check failed.");
			// Restrict read access to the owner.
			target.setReadable(false, false);
			target.setReadable(true, true);
			// Set only after the rename, so the fast path never returns an unchecked file.
			verifiedKey = key;
		} catch (Throwable error) {
			// Any failure removes the partial copy and rethrows the original error.
			pending.delete();
			throw error;
		}
		// After a successful rename this finds no file left.
		pending.delete();
		return target;
	}

	public final ReleaseInfo loadRelease() {
		try {
			// Missing or malformed stored JSON, or any missing field, yields null.
			JSONObject json = new JSONObject(prefs.getString("release", ""));
			return new ReleaseInfo(json.getString("version"), json.getLong("code"),
					json.getLong("bytes"), json.getString("sha256"));
		} catch (Exception error) {
			return null;
		}
	}

	/**
	 * Canonical resolution plus the prefix check reject names that escape; e.g. "../x.apk"
	 * resolves outside family-updates and throws.
	 */
	public final File externalApkFile(ReleaseInfo release) throws IOException {
		File root = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		if (root == null) throw new IllegalStateException("Storage unavailable");
		File directory = new File(root, "family-updates");
		File file = new File(directory, release.fileName()).getCanonicalFile();
		if (!file.getCanonicalPath().startsWith(directory.getCanonicalPath() + File.separator))
			throw new IllegalArgumentException("Failed requirement.");
		return file;
	}

	/**
	 * One directory per release, e.g. code 57 with hash "abcdef0123456789ff…" gives
	 * native-57-abcdef0123456789/release.apk; shorter hashes are used whole.
	 */
	public final File cacheApkFile(ReleaseInfo release) throws IOException {
		File base = new File(context.getCacheDir(), "family-updates");
		File file = new File(base, "native-" + release.code + "-" +
				release.sha256.substring(0, Math.min(16, release.sha256.length())) + "/release.apk")
				.getCanonicalFile();
		if (!file.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator))
			throw new IllegalArgumentException("Failed requirement.");
		return file;
	}

	/**
	 * Signing flags are requested so signingDigests can read the installed signers.
	 */
	public final PackageInfo installedPackageInfo() throws PackageManager.NameNotFoundException {
		@SuppressWarnings("deprecation")
		int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
				? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
		return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
	}

	/**
	 * On P and later the long code is used, which includes the major part.
	 */
	public static long versionCodeOf(PackageInfo info) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
	}

	@SuppressWarnings("deprecation")
	public static Set<String> signingDigests(PackageInfo info) throws NoSuchAlgorithmException {
		Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
				? info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners()
				: info.signatures;
		if (signatures == null) return SetsKt.emptySet();
		List<String> values = new ArrayList<>(signatures.length);
		for (Signature signature : signatures) {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
			values.add(ArraysKt.joinToString(digest, "", "", "", -1, "...", new ByteFormatter(3)));
		}
		return CollectionsKt.toSet(values);
	}

	/**
	 * Only builds the reply map; the stored phase in prefs is left unchanged.
	 */
	public static Map<String, Object> failureState(ReleaseInfo release, String message, long received) {
		return MapsKt.mapOf(new Pair<>("phase", "failed"), new Pair<>("received", received),
				new Pair<>("release", release.toMap()), new Pair<>("message", message));
	}
}
