/*
 * Receives restore progress for one backup file. Once progress reaches its total, it renames the
 * file as restored, starts a visit upload, dismisses the restore dialog and finishes the merge as
 * a success on the UI thread. When the upload reports back, a visit-data fetch is posted five
 * minutes later on the worker HandlerThread created by startRestore. That fetch ends by quitting
 * the thread, so it is the last job the thread runs.
 */
package jp.co.welrirel.android.emopar.preference.cocoroid;

import app.db.SharedDataStore;

import app.facility.CloudVisitEvent;

import app.util.DebugLog;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.fragment.app.DialogFragment;

import java.util.concurrent.TimeUnit;

import jp.co.welrirel.android.emopar.backup.ProgressListener;
import jp.co.welrirel.android.emopar.upload.RestoreVisitUploadTask;
import jp.co.welrirel.android.emopar.upload.UploadTask;

class CocoroIDDataMergeActivity$RestoreListener implements ProgressListener {
    final String mTargetPath;
    final HandlerThread mThread;
    final Handler mWorkHandler;
    final CocoroIDDataMergeActivity mActivity;

    CocoroIDDataMergeActivity$RestoreListener(CocoroIDDataMergeActivity activity, String targetPath, Handler workHandler, HandlerThread thread) {
        this.mActivity = activity;
        this.mTargetPath = targetPath;
        this.mWorkHandler = workHandler;
        this.mThread = thread;
    }

    private void fetchVisitData(HandlerThread thread) {
        long now = System.currentTimeMillis();
        // The window spans 300 days: with now = T, distantPast = T − 25,920,000,000 ms.
        long distantPast = now - TimeUnit.DAYS.toMillis(300);
        // The cached last-get time is overwritten before fetching.
        SharedDataStore.putLong(this.mActivity.getApplicationContext(), "visit_cache_last_get_time", -300L);
        CloudVisitEvent.fetchFromServer(this.mActivity.getApplicationContext(), distantPast, now, distantPast);
        DebugLog.debugLog("CocoroIDDataMergeActivity", "Get visit data from server.");
        thread.quit();
    }

    private void scheduleVisitFetch(Handler workHandler, HandlerThread thread, int errorInfo) {
        DebugLog.debugLog("CocoroIDDataMergeActivity", "onUploadFinished:" + errorInfo);
        // The delayed fetch is scheduled whatever errorInfo the upload returned; the value is only
        // logged.
        workHandler.postDelayed(() -> fetchVisitData(thread), TimeUnit.MINUTES.toMillis(5));
    }

    private void finishMergeSuccess() {
        this.mActivity.finishMerge(true, null);
    }

    @Override
    public void onComplete(int totalCount, int currentValue) {
    }

    @Override
    public void onProgress(int totalCount, int currentValue) {
        DebugLog.debugLog("CocoroIDDataMergeActivity", "onRestoreStatusChanged:" + currentValue + "/" + totalCount);
        // Intermediate progress is only logged; all the work happens when current equals total.
        if (totalCount == currentValue) {
            this.mActivity.markFileRestored(this.mTargetPath);
            UploadTask.Listener listener = result -> scheduleVisitFetch(mWorkHandler, mThread, result);
            new RestoreVisitUploadTask
                    (this.mActivity.getApplicationContext(), listener)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            DialogFragment fragment = (DialogFragment) this.mActivity.
                    getSupportFragmentManager().findFragmentByTag
                            ("jp.co.welrirel.android.emopar.preference.cocoroid.CocoroIDDataMergeActivity.restoreDialog");
            if (fragment != null) {
                // Allowing state loss avoids an exception if the activity has already saved its
                // state.
                fragment.dismissAllowingStateLoss();
            }
            // runOnUiThread moves finishMerge, which calls finish, onto the main thread, whatever
            // thread reports progress.
            this.mActivity.runOnUiThread(() -> finishMergeSuccess());
        }
    }
}
