package jp.co.welrirel.android.environment.catcher.fortune;

import app.db.ZodiacFortune;

import app.device2.Logger2;

import app.download2.ContentDownloadJob;
import app.download2.TriggerTimes;

import app.download3.ContentsCallback;
import app.download3.FortuneContents;

import android.os.Bundle;

import java.util.Calendar;

import jp.co.welrirel.android.environment.catcher.AbstractContentsDownloadCatcher;

/**
 * Schedules fortune downloads and dispatches the downloaded fortune date.
 */
public class FortuneCatcher extends AbstractContentsDownloadCatcher implements ContentsCallback {
  
  /** Maximum number of hourly retries after a failed download. */
  private static final int RETRY_COUNT_MAX = 3;
  
  /** Number of retries scheduled so far. */
  private int retryCount = 0;
  
  private FortuneContents loader;
  
  /**
   * Schedules a retry one hour later while it is before 23:00 and the retry limit is not reached;
   * otherwise resets the retry count.
   * 
   * @return true if a retry was scheduled
   */
  private boolean scheduleRetry() {
    Calendar calendar = Calendar.getInstance();
    int hour = calendar.get(Calendar.HOUR_OF_DAY);
    // Retries run only before 23:00, so the retry an hour later stays within the day. A failure at
    // 22:10 retries at 23:10; one at 23:05 does not retry. At most 3 retries follow in a row.
    if (hour < 23 && retryCount < RETRY_COUNT_MAX) {
      retryCount++;
      calendar.add(Calendar.HOUR_OF_DAY, 1);
      sendDownloadEvent(calendar.getTimeInMillis(), "retry");
      return true;
    } else {
      // The count is reset so the next run of failures gets its full three retries.
      retryCount = 0;
      return false;
    }
  }
  
  public static String getCatcherName() {
    return "Fortune";
  }
  
  private void sendFortuneData(String date) {
    Bundle extra = new Bundle();
    extra.putString("FORTUNEDATE", date);
    dispatchEvent("Fortune", extra);
  }
  
  /** Schedules the next regular download. */
  private void scheduleRegularFetch() {
    int dayOfWeek = 1;
    int downloadHour = 5;
    int intervalDay = 24;
    long hourlyTrigger = TriggerTimes.nextHourlyTrigger(dayOfWeek, downloadHour, intervalDay, "FortuneCatcher");
    sendDownloadEvent(hourlyTrigger, "regularly");
  }
  
  @Override
  public void onComplete(boolean completed) {
    if (completed) {
      this.retryCount = 0;
      // loader is the instance built in createDownloader, so it must have run before completion is
      // reported.
      sendFortuneData(loader.getDay());
    } else {
      // Without recent fortune data, retry first if possible.
      if (!ZodiacFortune.hasRecentFortune(getContext()) && scheduleRetry()) {
        return;
      }
    }
    
    scheduleRegularFetch();
  }

  @Override
  public int onCatcherStart() {
    super.onCatcherStart();
    if (ZodiacFortune.hasRecentFortune(getContext())) {
      scheduleRegularFetch();
    } else {
      // Without recent data, the first download is scheduled 60000 ms (one minute) after start.
      sendDownloadEvent(System.currentTimeMillis()+60000,"start");
    }
    return 0;
  }
  
  @Override
  protected ContentDownloadJob createDownloader() {
    loader = new FortuneContents(getContext(), this);
    return loader;
  }
  
  @Override
  protected void onConnectivityChanged(boolean connected) {
    if (connected) {
      // Reconnecting leaves retryCount unchanged and downloads only when data is not recent.
      if (!ZodiacFortune.hasRecentFortune(getContext())) {
        Logger2.debug("FortuneCatcher", "Network Connected. getDataRetry");
        sendDownloadEvent(System.currentTimeMillis()+60000,"connect");
      }
    }
  }
}
