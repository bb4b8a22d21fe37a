/*
 * Schedules downloads of trend content through the base class's download events, using
 * GoogleTrendDownloadJob as the downloader. When a download completes, a "GoogleTrend" event is
 * dispatched if data changed, and the next regular download is always scheduled, so each
 * completion continues the chain. At start, a download is queued one minute ahead only when no
 * recent data exists and the current time is a download time; otherwise the regular schedule is
 * used.
 */
package jp.co.welrirel.android.environment.catcher.topic;

import app.download2.ContentDownloadJob;
import app.download2.TriggerTimes;
import app.download3.ContentsCallback;
import app.download3.GoogleTrendDownloadJob;

import android.os.Bundle;
import android.text.format.DateUtils;

import java.util.Calendar;

import jp.co.welrirel.android.environment.catcher.AbstractContentsDownloadCatcher;

public class GoogleTrendCatcher extends AbstractContentsDownloadCatcher implements ContentsCallback {
    public static String getCatcherName() {
        return "GoogleTrend";
    }

    /**
     * Starts from the next hourly trigger and steps forward three hours until isDownloadTime
     * accepts the time. There are at most ten steps: if none is accepted, the time sent is 30
     * hours past the first trigger.
     */
    private void scheduleRegularUpdate() {
        Calendar cal = Calendar.getInstance();
        int retry = 0;
        cal.setTimeInMillis(
                TriggerTimes.nextHourlyTrigger(0, 3, 3, "GoogleTrendCatcher"));
        // ダウンロード時刻になるまで3時間ずつ進める(最大10回)
        while (!GoogleTrendDownloadJob.isDownloadTime(cal.getTimeInMillis()) && retry++ < 10) {
            cal.add(Calendar.HOUR_OF_DAY, 3);
        }
        sendDownloadEvent(cal.getTimeInMillis(), "regularly");
    }

    @Override
    public void onComplete(boolean hasUpdate) {
        if (hasUpdate) {
            // データ更新されている!
            dispatchEvent("GoogleTrend", new Bundle());
        }
        scheduleRegularUpdate();
    }

    @Override
    public int onCatcherStart() {
        super.onCatcherStart();
        // Recent data or an off-hours start both defer to the regular schedule. Only a start with
        // stale data during a download time fetches soon.
        if (GoogleTrendDownloadJob.hasRecentTrendData(getContext())) {
            scheduleRegularUpdate();
        } else if (!GoogleTrendDownloadJob.isDownloadTime(System.currentTimeMillis())) {
            scheduleRegularUpdate();
        } else {
            // 1分後に実行
            sendDownloadEvent(System.currentTimeMillis() + DateUtils.MINUTE_IN_MILLIS, "start");
        }
        return 0;
    }

    @Override
    protected ContentDownloadJob createDownloader() {
        return new GoogleTrendDownloadJob(getContext(), this);
    }
}
