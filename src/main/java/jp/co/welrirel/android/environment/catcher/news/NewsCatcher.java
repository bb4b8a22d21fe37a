/*
 * Drives news downloads through the base download catcher and reports news counts as "News"
 * events. On start it schedules a regular run if recent news exist, and otherwise a run one minute
 * later. Each completed run updates interests, dispatches the count on success and schedules the
 * next regular run. A command carrying a different active character clears stored news and
 * dispatches a count of 0. A restored connection with no recent news also schedules a run one
 * minute later.
 */
package jp.co.welrirel.android.environment.catcher.news;

import app.db.NewsQueries;
import app.db.NewsInterestsCalculator;
import app.db.SharedDataStore;

import app.download2.ContentDownloadJob;
import app.download2.TriggerTimes;

import app.download3.NewsDownload;
import app.download3.ContentsCallback;

import app.device2.Logger2;

import android.os.Bundle;
import android.text.TextUtils;

import jp.co.welrirel.android.environment.catcher.AbstractContentsDownloadCatcher;

public class NewsCatcher extends AbstractContentsDownloadCatcher implements ContentsCallback {
	/**
	 * Set only by createDownloader, so it stays null until the base class asks for a downloader;
	 * every use is null-checked.
	 */
	private NewsDownload newsDownloader;

	public static String getCatcherName() {
		return "News";
	}

	private void sendNewsCount(int count) {
		final Bundle extras = new Bundle();
		extras.putInt("NEWSCOUNT", count);
		dispatchEvent(getCatcherName(), extras);
	}

	private void scheduleRegularUpdate() {
		final long next = TriggerTimes.nextHourlyTrigger(0, 3, 3, "NewsCatcher");
		sendDownloadEvent(next, "regularly");
	}

	@Override
	public void onComplete(boolean result) {
		// Interests are updated even when the download failed.
		NewsInterestsCalculator.updateInterests(getContext());
		if (result && newsDownloader != null) {
			sendNewsCount(newsDownloader.getNewsCount());
		}
		scheduleRegularUpdate();
	}

	@Override
	public int onCatcherStart() {
		super.onCatcherStart();
		if (NewsQueries.hasRecentNews(getContext())) {
			scheduleRegularUpdate();
		} else {
			// Retry in one minute if there are no recent news.
			sendDownloadEvent(System.currentTimeMillis() + 60000, "start");
		}

		return 0;
	}

	@Override
	public int onCommand(String key, Bundle extras) {
		// The name may be null; TextUtils.equals treats two nulls as equal, so a missing name
		// twice in a row clears nothing.
		final String charName = extras.getString("ActiveCharacter");
		if (newsDownloader != null) {
			newsDownloader.setCharCode(charName);
		}

		final String lastCharName =
				SharedDataStore.getString(getContext(), "last_download_news_char", null);
		// For example, a last name "A" and a new name "B" clears the stored news and saves "B" as
		// the last name.
		if (TextUtils.equals(charName, lastCharName)) {
			// Skip if the character has not changed.
		} else {
			// Otherwise, delete all existing records!
			NewsQueries.deleteNewsBefore(getContext(), System.currentTimeMillis());
			SharedDataStore.putString(getContext(), "last_download_news_char", charName);

			// Also set the number of news to zero.
			sendNewsCount(0);
		}
		return 0;
	};

	@Override
	protected ContentDownloadJob createDownloader() {
		// Keeps a reference so onComplete can read the count and onCommand can set the character.
		return newsDownloader = new NewsDownload(getContext(), this);
	}

	@Override
	protected void onConnectivityChanged(boolean isConnected) {
		// A connection alone does not trigger a run; recent news must also be absent.
		if (isConnected && !NewsQueries.hasRecentNews(getContext())) {
			Logger2.debug("NewsCatcher", "Network Connected. getDataRetry");

			// Retry in one minute.
			sendDownloadEvent(System.currentTimeMillis() + 60000, "connect");
		}
	}
}
