/*
 * Runs a list of download jobs one after another on a new thread while a wake lock from HttpHelper
 * is held. It then reports the list to a callback, either directly on that thread or posted to a
 * given Handler. Each job is executed with the Context, so its result is also written to
 * AccessLog.
 */
package app.download2;

import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;

import app.device2.Logger2;

import java.util.List;

public class ContentsDownloader {
    public interface DownloadCallback {
        public void onComplete(List<ContentDownloadJob> jobs);
    }

    public void start(final Context context, List<ContentDownloadJob> jobs, DownloadCallback callback, final Handler handler) {
        // Taken on the caller's thread before the thread starts, so the device stays awake from
        // the moment of scheduling.
        PowerManager.WakeLock wakeLock = HttpHelper.acquireWakeLock(context, "ContentsDownloader");

        new Thread("ContentsDownloadThread") {
            @Override
            public void run() {
                if (Logger2.isEnabled()) {
                    Logger2.debug("ContentsDownloader", "Start contents download " + jobs.toString());
                }

                runJobs(context, jobs, callback, handler);

                // Released only if still held. When a Handler is given, the callback may run after
                // the release.
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
            }
        }.start();
    }

    private void runJobs(Context context, List<ContentDownloadJob> jobs, DownloadCallback callback, Handler handler) {
        for (ContentDownloadJob job : jobs) {
            // A failed job does not stop the loop. Its status is only logged, with false reported
            // as "skip".
            boolean status = job.executeWith(context);
            Logger2.debug("ContentsDownloader",
                    "download "
                            + (status ? "success" : "skip")
                            + " : "
                            + job.getName());
        }

        if (callback != null) {
            if (handler == null) {
                callback.onComplete(jobs);
            } else {
                // Posting moves the callback onto the Handler's thread, and the whole list is
                // passed back unchanged.
                handler.post(() -> notifyCallback(callback, jobs));
            }
        }
    }

    private static void notifyCallback(DownloadCallback callback, List<ContentDownloadJob> jobs) {
        callback.onComplete(jobs);
    }

}
