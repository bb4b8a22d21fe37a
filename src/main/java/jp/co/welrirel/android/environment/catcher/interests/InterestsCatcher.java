/*
 * Keeps interest-word downloads on a repeating schedule. createDownloader supplies an
 * InterestsContents job that calls back into this object. onCatcherStart and onComplete both call
 * scheduleNextDownload, so each start and each finished run, successful or not, books the next
 * run. WordDao alone picks the delay: a short retry while a sync is pending, otherwise the regular
 * TriggerTimes slot.
 */
package jp.co.welrirel.android.environment.catcher.interests;

import app.download2.ContentDownloadJob;
import app.download2.TriggerTimes;

import app.download3.ContentsCallback;
import app.download3.InterestsContents;

import app.interests.WordDao;

import jp.co.welrirel.android.environment.catcher.AbstractContentsDownloadCatcher;

/**
 * 気になる単語取得処理クラス
 */
public class InterestsCatcher
        extends AbstractContentsDownloadCatcher
        implements ContentsCallback {
    public static String getCatcherName() {
        return "Interests";
    }

    /**
     * 次の実行を設定する
     */
    private void scheduleNextDownload() {
        String logStr;
        long nextTime;
        // ダウンロード未完了の時、1/8日後
        if (WordDao.hasPendingSync(getContext())) {
            // 10800000 ms is 3 hours, which is the 1/8 day named above.
            nextTime = System.currentTimeMillis() + 10800000L;
            logStr = "retry";
        } else {    // 完了の時、24時間経過後(2-5時タイマー)
            nextTime = TriggerTimes.nextHourlyTrigger(2, 5, 24, "InterestsCatcher");
            logStr = "regularly";
        }
        sendDownloadEvent(nextTime, logStr);
    }

    @Override
    protected ContentDownloadJob createDownloader() {
        return new InterestsContents(getContext(), this);
    }

    @Override
    public int onCatcherStart() {
        super.onCatcherStart();

        scheduleNextDownload();

        return 0;
    }

    @Override
    public void onComplete(boolean success) {
        scheduleNextDownload();
    }
}
