/*
 * A Robolectric shadow for DownloadManager that wraps the library's enqueue so each request gets a
 * nonzero id and reports the pending status.
 */
package vip.alshawaf.alshawaf_family;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Robolectric's DownloadManager reports status 0 for a new request and counts ids from 0; Android
 * reports a new request pending and counts ids from 1.
 */
@Implements(DownloadManager.class)
public class PendingDownloadManager extends ShadowDownloadManager {
    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        long id = super.enqueue(request);
        // The first request gets id 0, so it is removed and enqueued again to get id 1. This keeps
        // the 0 default that UpdateTest uses when it reads the stored download id from matching a
        // real download.
        if (id == 0) {
            remove(0);
            id = super.enqueue(request);
        }
        // Without this, a new request reports status 0. Setting it to pending makes the app treat
        // the download as still running, and UpdateTest expects the "waiting" phase right after
        // start.
        shadowOf(request).setStatus(DownloadManager.STATUS_PENDING);
        return id;
    }
}
