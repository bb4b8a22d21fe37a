package jp.co.welrirel.android.emopar.planner.localnews;

import app.db.LocalNewsDao;
import app.model.AbstractSpeechAgent;
import app.model.OutputType;
import app.model.SpeechPriority;
import app.util.DebugLog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import jp.co.welrirel.android.environment.db.data.LocalNewsData;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import settings.AppPreferences;

/**
 * Speech agent that offers the newest unread local news of a prefecture that concerns the user
 * (home, office, speakable place, home country, frequent visits), in a topic that is turned on.
 * It stores the news under "LocalNewsSpeakData" and the place wording for LocalNewsSpeak under
 * "LocalNewsSpeakDataPriority", and refreshes on resume and on each LocalNewsWorker run.
 */
public class LocalNewsPlanner extends AbstractSpeechAgent {
	private static final String TAG = "LocalNewsPlanner";
	private static final long REFRESH_INTERVAL = TimeUnit.HOURS.toMillis(1);

	private LocalNewsData currentNews = null;

	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refresh();
		}
	};

	/**
	 * The place wording of LocalNewsSpeak for the first tag of LocalNewsDao.getPrefCodeTypeMap:
	 * home 1, office 2, speakable place 3, home country 7, frequent visit 8.
	 */
	private static int placeMode(List<Integer> tags) {
		if (tags == null || tags.isEmpty()) {
			return 5;
		}
		switch (tags.get(0)) {
			case 1:
				return 1;
			case 4:
				return 2;
			case 5:
				return 3;
			case 2:
				return 7;
			case 3:
				return 8;
			default:
				return 5;
		}
	}

	private void refresh() {
		Context context = getAppContext();
		Map<String, List<Integer>> prefTypes = (Map) LocalNewsDao.Companion.getPrefCodeTypeMap(context);
		List<String> topics = LocalNewsTopics.Companion.getEnabledTopics(context);
		LocalNewsData picked = null;
		for (LocalNewsData news : LocalNewsDao.Companion.getNewsByPrefCodes(context, new ArrayList<>(prefTypes.keySet()))) {
			// Newest first: the first unread news of a topic that is on.
			if (news.getRead_flg() == 0 && topics.contains(news.getClass_type())) {
				picked = news;
				break;
			}
		}
		DebugLog.debugLog(TAG, "refresh: " + (picked == null ? "no news" : picked.getUrl()));

		currentNews = picked;
		AppPreferences preference = AppPreferences.getInstance();
		preference.putObject("LocalNewsSpeakData", picked);
		if (picked == null) {
			setPriority(SpeechPriority.INVISIBLE);
		} else {
			preference.putInt("LocalNewsSpeakDataPriority", placeMode(prefTypes.get(picked.getPref_code())));
			setPriority(SpeechPriority.MIDDLE);
		}
		LocalNewsWorker.Companion.scheduleAlarm(context, REFRESH_INTERVAL);
	}

	@Override
	public String getAgentName() {
		return "LocalNews";
	}

	@Override
	public void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(getAppContext()).registerReceiver(refreshReceiver,
				new IntentFilter("jp.co.welrirel.android.emopar.planner.localnews.action.ACTION_SET_LOCALNEWS_PRIORITY"));
		refresh();
	}

	@Override
	public void onReset() {
		LocalBroadcastManager.getInstance(getAppContext()).unregisterReceiver(refreshReceiver);
		super.onReset();
	}

	/**
	 * Once spoken, the news is marked read and stays only in the background.
	 */
	@Override
	public void onMessage(OutputType type) {
		super.onMessage(type);
		if (currentNews != null) {
			LocalNewsDao.Companion.markNewsAsRead(getAppContext(), currentNews.getUrl());
		}
		setPriority(SpeechPriority.BACKGROUND);
	}
}
