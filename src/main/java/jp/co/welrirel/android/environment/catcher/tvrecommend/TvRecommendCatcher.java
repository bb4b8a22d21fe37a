/*
 * Keeps a TV recommendation download running on a repeating schedule. Starting the catcher books
 * the next run. Each finished download clears the active flag, sends a "TvRecommend" event only on
 * success, and books the following run, so the cycle goes on whether or not the download
 * succeeded.
 */
package jp.co.welrirel.android.environment.catcher.tvrecommend;

import flag.ActiveFlag;

import app.download2.ContentDownloadJob;
import app.download2.TriggerTimes;

import app.download3.TvRecommendDownload;
import app.download3.ContentsCallback;

import android.os.Bundle;

import java.util.Calendar;

import jp.co.welrirel.android.environment.catcher.AbstractContentsDownloadCatcher;

/**
 * TV recommend catcher.
 */
public class TvRecommendCatcher extends AbstractContentsDownloadCatcher
        implements ContentsCallback {

    /**
     * Schedule next run.
     */
    private void scheduleNextRun() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        int currentHour = cal.get(Calendar.HOUR_OF_DAY);
        long nextRunTime;
        // Hours 2 through 15 choose the trigger built from 16, 18 and 24. Every other hour, such
        // as 23 or 1, chooses the one built from 2, 5 and 24.
        if (currentHour >= 2 && currentHour < 16) {
            nextRunTime = TriggerTimes.nextHourlyTrigger(16, 18, 24, "TvRecommendCatcher");
        } else {
            nextRunTime = TriggerTimes.nextHourlyTrigger(2, 5, 24, "TvRecommendCatcher");
        }
        sendDownloadEvent(nextRunTime, "regularly");
    }

    @Override
    public void onComplete(boolean success) {
        // disable
        ActiveFlag.setEnabled(false);
        // post event if succeeded.
        if (success) {
            //dispatch event to consumer
            dispatchEvent("TvRecommend", new Bundle());
        }
        // schedule next
        scheduleNextRun();
    }

    @Override
    public int onCatcherStart() {
        super.onCatcherStart();
        // schedule next
        scheduleNextRun();
        return 0;
    }

    @Override
    protected ContentDownloadJob createDownloader() {
        // The downloader gets this instance as its ContentsCallback, which is how onComplete is
        // reached.
        return new TvRecommendDownload(getContext(), this);
    }
}
