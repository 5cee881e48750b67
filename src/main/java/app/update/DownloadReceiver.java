/*
 * When the system reports a finished download, the download id is passed to a new UpdateDownloader
 * on its shared executor, and goAsync holds the broadcast open until that work ends.
 */
package app.update;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/** Runs notifyIfFinished off the main thread when the system reports a finished download. */
public final class DownloadReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// A broadcast without the extra yields -1.
		long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
		PendingResult pending = goAsync();
		UpdateDownloader.EXECUTOR.execute(() -> {
			try {
				new UpdateDownloader(context).notifyIfFinished(id);
			} catch (Exception error) {
				Log.w("UpdateDownloader", "Unable to notify about download " + id, error);
			} finally {
				// finish runs on success and on failure alike, so the held broadcast is always
				// released.
				pending.finish();
			}
		});
	}
}
