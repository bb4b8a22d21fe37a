/*
 * Schedules downloads of cinema contents and reports each successful one as a "Cinema" event. On
 * start and on reconnection, it checks whether the stored last-update time falls within the past
 * 168 hours. A stale cache gets a download one minute from now, and a fresh one gets the next
 * regular interval trigger. Every completion, successful or not, schedules the next regular
 * download.
 */
package jp.co.welrirel.android.environment.catcher.cinema;

import android.text.format.DateUtils;

import app.db.CinemaDao;

import app.download2.ContentDownloadJob;
import app.download2.TriggerTimes;

import app.download3.CinemaContents;
import app.download3.ContentsCallback;

import app.device2.Logger2;

import jp.co.welrirel.android.environment.catcher.AbstractContentsDownloadCatcher;

public class CinemaCatcher extends AbstractContentsDownloadCatcher implements ContentsCallback{

	//1週間
	private static final long ALERM_INTERVAL = 168 * DateUtils.HOUR_IN_MILLIS;
	//再取得までの待ち時間
	private static final long RETRY_INTERVAL = DateUtils.MINUTE_IN_MILLIS;

	//映画
	public static String getCinemaName() {
		return "Cinema";
	}

	@Override
	protected void onConnectivityChanged(boolean isConnected) {
		if (isConnected && !isCacheFresh()) {
			Logger2.debug("CinemaCatcher","Network Connected. getDataRetry");
			long fetchTime = System.currentTimeMillis() + RETRY_INTERVAL;
			sendDownloadEvent(fetchTime,"connect");
		}
	}
	/**
	 * Fresh means last updated at or after now minus one week. For example, an update 100 hours
	 * ago counts as fresh, while one 170 hours ago triggers a retry.
	 */
	private boolean isCacheFresh() {
		long cinemaLastUpdate = CinemaDao.getLastUpdateMillis(getContext());
		long weekAgoMillis = System.currentTimeMillis() - ALERM_INTERVAL;
		return cinemaLastUpdate >= weekAgoMillis;
	}
	private void scheduleRegularUpdate() {
		long nextFire = TriggerTimes.nextIntervalTrigger(
				0, 168, 168, "CinemaCatcher");
		sendDownloadEvent(nextFire, "regularly");
	}

	@Override
	public void onComplete(boolean success) {
		if (success) {
			dispatchEvent(CinemaCatcher.getCinemaName(), null);
		}
		// Scheduling runs outside the success check, so a failed download still gets the next
		// regular trigger rather than a retry.
		scheduleRegularUpdate();
	}
	@Override
	public int onCatcherStart() {
		super.onCatcherStart();
		if (isCacheFresh()) {
			scheduleRegularUpdate();
		} else {
			sendDownloadEvent(System.currentTimeMillis() + RETRY_INTERVAL, "start");
		}		
		return 0;
	}

	@Override
	protected ContentDownloadJob createDownloader() {
		return new CinemaContents(getContext(), this);
	}

}
