/*
 * Routes one update-channel call to the matching downloader method, which returns a reply map. It
 * then posts that map, or an error, through runOnUiThread, so the result is only touched on the
 * main thread.
 */
package tasks;

import android.util.Log;

import app.update.UpdateDownloader;

import channel.MethodInvocation;

import java.util.Map;

import messaging.ReplyResult;

import selfupdate.UpdateController;

/** Runs "start", "status" or "cancel" on the downloader's executor and replies on the main thread. */
public final class CallTask implements Runnable {
    public final MethodInvocation call;
    public final UpdateController controller;
    public final Map<String, ?> args;
    public final ReplyResult result;
    public final int kind;

    public CallTask(MethodInvocation call, UpdateController controller, Map<String, ?> args, ReplyResult result, int kind) {
        this.call = call;
        this.controller = controller;
        this.args = args;
        this.result = result;
        this.kind = kind;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        UpdateDownloader downloader = controller.downloader;
        try {
            Map<String, Object> reply;
            switch (call.method) {
                case "start":
                    // The cast is unchecked; a value of the wrong type shows up inside
                    // startDownload, and any exception there becomes the error reply.
                    reply = downloader.startDownload((Map<String, Object>) args);
                    break;
                // args must be non-null here, or the lookup throws and the catch answers with an
                // error.
                case "status":
                    // Only an explicit true verifies the finished file.
                    reply = downloader.queryStatus(Boolean.TRUE.equals(args.get("verify")));
                    break;
                // Any method name other than start and status reaches cancel.
                default:
                    reply = downloader.cancel();
                    break;
            }
            controller.activity.runOnUiThread(() -> result.success(reply));
        } catch (Exception error) {
            Log.w("UpdateDownloader", call.method + " failed", error);
            // String.valueOf turns a null exception message into the text null rather than a null
            // details value.
            controller.activity.runOnUiThread(
                    () -> result.error("update", "تعذر تنفيذ طلب التحديث. أعد المحاولة.", String.valueOf(error.getMessage())));
        }
    }
}
