/*
 * Keeps program-rating content downloaded on a schedule. onCatcherStart books a regular check
 * through sendDownloadEvent. The download from createDownloader reports to onComplete, which
 * dispatches the catcher event on success. On failure it books hourly retries through
 * scheduleRetry until that refuses, then falls back to the regular schedule. retryCount carries
 * the retry state across these calls.
 */
package jp.co.welrirel.android.environment.catcher.programrating;

import app.download2.ContentDownloadJob;
import app.download2.TriggerTimes;

import app.download3.ProgramRatingDownload;
import app.download3.ContentsCallback;

import android.os.Bundle;

import java.util.Calendar;

import jp.co.welrirel.android.environment.catcher.AbstractContentsDownloadCatcher;

/**
 * ProgramRatingのコンテンツをダウンロードするクラスです。
 */
public class ProgramRatingCatcher extends AbstractContentsDownloadCatcher implements ContentsCallback {

    // リトライ回数（最大3回）
    private int retryCount = 0;

    /**
     * 1時間後のリトライを予約します。
     * @return 予約した場合はtrue
     */
    private boolean scheduleRetry() {
        // A retry is refused from hour 23 onward or once three have been booked. For example, a
        // failure at 14:20 with retryCount 2 books 15:20 and sets the count to 3; the next failure
        // resets it to 0 and returns false.
        final Calendar nextCalendar = Calendar.getInstance();
        if (nextCalendar.get(Calendar.HOUR_OF_DAY) < 23 && retryCount < 3) {
            retryCount++;
            nextCalendar.add(Calendar.HOUR_OF_DAY, 1);
            sendDownloadEvent(nextCalendar.getTimeInMillis(), "retry");
            return true;
        } else {
            retryCount = 0;
            return false;
        }
    }

    public static String getCatcherName() {
        return "ProgramRating";
    }

    private void scheduleRegularCheck() {
        long triggerTime = TriggerTimes.nextHourlyTrigger(10, 17, 24, "ProgramRatingCatcher");
        sendDownloadEvent(triggerTime, "regularly");
    }

    @Override
    public void onComplete(boolean result) {
        if (result) {
            retryCount = 0;

            // 正常にダウンロード完了した場合のみ、イベント発行する
            Bundle data = new Bundle();
            dispatchEvent(getCatcherName(), data);
        } else {
            // A booked retry takes the place of the regular check, so this returns early;
            // otherwise the regular check below is booked.
            if (scheduleRetry()) {
                return;
            }
        }
        scheduleRegularCheck();
    }

    @Override
    public int onCatcherStart() {
        super.onCatcherStart();
        scheduleRegularCheck();
        return 0;
    }

    @Override
    public int onCommand(String commandName, Bundle data) {
        // Only a bundle holding the prefecture key books a download, 60000 ms (one minute) from
        // now; any other command schedules nothing.
        if (data.containsKey("ProgramRatingPrefecture")) {
            long triggerTime = System.currentTimeMillis() +
                    60000L;
            sendDownloadEvent(triggerTime, "preference");
            return 0;
        } else {
            return 4;
        }
    }

    @Override
    protected ContentDownloadJob createDownloader() {
        return new ProgramRatingDownload(getContext(), this);
    }

}
