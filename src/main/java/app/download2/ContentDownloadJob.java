/*
 * Base for one download task. executeWith runs the subclass's doDownload and counts a
 * MissingArgumentException as failure. If a Context is given, it records the result in AccessLog
 * under getName. It then reports the same result to the listener. The skipped flag is only stored
 * and exposed here.
 */
package app.download2;

import android.content.Context;

import app.download3.ContentsCallback;
import app.download3.MissingArgumentException;

import app.device2.AccessLog;

public abstract class ContentDownloadJob {
    private ContentsCallback listener;

    private boolean skipped = false;

    public ContentDownloadJob(ContentsCallback listener) {
        this.listener = listener;
    }

    protected abstract boolean doDownload() throws MissingArgumentException;

    public abstract String getName();

    private void notifyListener(boolean status) {
        if (listener != null) {
            listener.onComplete(status);
        }
    }

    public boolean execute() {
        // Passing null skips the AccessLog step, so only callers with a Context, such as
        // ContentsDownloader, get access logging.
        return executeWith(null);
    }

    public boolean executeWith(Context accessLogCtx) {
        boolean result = false;
        // Only MissingArgumentException is caught. An unchecked exception from doDownload escapes
        // before the log and listener steps.
        try {
            result = doDownload();
        } catch (MissingArgumentException e) {
            //失敗として扱う
        }
        if (accessLogCtx != null) {
            AccessLog.logFlag(accessLogCtx, getName(), result);
        }
        // The listener is told after logging, and it gets the same value that is returned.
        notifyListener(result);
        return result;
    }

    protected boolean getSkipped() {
        return skipped;
    }

    public void setSkipped(boolean skipped) {
        this.skipped = skipped;
    }
}
