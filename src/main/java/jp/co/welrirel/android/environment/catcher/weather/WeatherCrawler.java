/*
 * Keeps a weather download scheduled with the shared ContentsDownloadManager and tells the
 * listener when new data arrives. Starting and user requests schedule with atOnce true. Each
 * completion reports a success and then schedules again with atOnce false, so the cycle goes on
 * even after a failed download. Stopping cancels the pending download.
 */
package jp.co.welrirel.android.environment.catcher.weather;

import app.download2.ContentsDownloadManager;
import app.download2.TriggerTimes;

import app.download3.ContentsCallback;
import app.download3.WniWeatherDownload;

import android.content.Context;

import app.device2.AccessLog;

public class WeatherCrawler extends AbstractCrawler implements ContentsCallback {
    private final WniWeatherDownload crawler;

    public WeatherCrawler(final Context applicationContext,
                          final AbstractCrawler.CatcherListener exposedListener,
                          final String defaultArea) {
        super(applicationContext, exposedListener);
        // Passes this object as the download's ContentsCallback, which is where onComplete is
        // implemented.
        crawler = new WniWeatherDownload(applicationContext, this);
        crawler.setCharacter(defaultArea);
    }

    @Override
    protected void onStart() {
        schedule(true, "start");
    }

    @Override
    protected void onStop() {
        final ContentsDownloadManager request = ContentsDownloadManager.getInstance(getContext());
        request.cancel(crawler);
    }

    @Override
    protected void onUserRequest() {
        schedule(true, "user_request");
    }

    @Override
    protected void setArea(String area) {
        crawler.setCharacter(area);
    }

    @Override
    public void onComplete(boolean result) {
        if (result) {
            notifyUpdated();
        }
        schedule(false, "regularly");
    }

    @Override
    public void setEnabled(boolean isEnabled) {
        // Only switches skipping on or off; nothing here cancels or reschedules the pending
        // download.
        crawler.setSkipped(!isEnabled);
    }

    private void schedule(boolean atOnce, String reason) {
        final long triggerTime;
        if (atOnce && crawler.isDownloadNeeded()) {
            // This is one minute ahead in milliseconds: a call at time T gives T + 60000.
            triggerTime = System.currentTimeMillis() + 1 * 60 * 1000L;
        } else {
            int startHour = 0;
            int startMin  = 3;
            int storeHour = 3;
            // This branch is used for regular runs, and also when an immediate run finds no
            // download is needed yet.
            triggerTime = TriggerTimes.nextHourlyTrigger(startHour, startMin, storeHour, "WNIWeatherCrawler");
        }
        final ContentsDownloadManager request = ContentsDownloadManager.getInstance(getContext());
        request.schedule(crawler, triggerTime);
        AccessLog.logAlarm(getContext(), crawler.getName(), triggerTime, reason);
    }
}
