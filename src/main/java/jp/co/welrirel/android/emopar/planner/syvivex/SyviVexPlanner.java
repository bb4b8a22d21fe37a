/*
 * Turns the stored rail disruption rows into spoken-status settings for a speech agent.
 * updateStatus does the main work. Under a shared lock it syncs a static per-route, per-info-id
 * map of DelayEntry states with the user's saved routes. It moves each entry through the
 * DelayStatus states based on the row's category, picks the newest unannounced item per route, and
 * writes route names, reason, start time, troubled route count and a URL query into
 * AppPreferences. The lifecycle, data, preference, message and indexed-flag callbacks call
 * updateStatus, then choose a speech priority from its 0/1/2 result, the count it wrote and the
 * static day period. markEntriesChecked runs before updateStatus wherever delivered items must
 * stop counting as new.
 */
package jp.co.welrirel.android.emopar.planner.syvivex;

import app.model.AbstractSpeechAgent;
import app.model.OutputType;
import app.model.SpeechPriority;

import app.db.SyviVexDao;
import app.db.RailRouteDao;

import app.citycode.DayTypeExplorer;
import app.citycode.HabitExplorer;

import app.environment.listener.DataListener;
import app.environment.listener.IndexedFlagListener;
import app.environment.listener.StartStopListener;

import app.util.DebugLog;

import settings.AppPreferences;
import settings.DataChangeListener;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import jp.co.welrirel.android.environment.db.data.DayType;
import jp.co.welrirel.android.environment.db.data.LineSection;
import jp.co.welrirel.android.environment.db.data.SyviVexData;
import jp.co.welrirel.android.environment.db.data.RailLineRoute;

/**
 * Speech agent for rail disruptions on the user's saved routes; routeStatusMap and dayPeriod are
 * static, so every instance shares them and they outlive one instance's resume and reset cycle.
 */
public class SyviVexPlanner extends AbstractSpeechAgent
		implements DataListener, IndexedFlagListener,
		DataChangeListener, StartStopListener {

	/**
	 * レール障害データのラッチ状態
	 */
	private enum DelayStatus {
		/**
		 * 平常運転だったデータ
		 */
		NO_DELAY,
		/**
		 * 一度以上障害フラッグが立ったデータ
		 */
		DELAY,
		/**
		 * 障害の復旧が出てからデータが消えたデータ
		 */
		RESTORE,
		/**
		 * 障害の復旧が出たが、もう一度障害が出ているデータ
		 */
		RESTORE_TO_DELAY,
		/**
		 * 障害その他のデータ
		 */
		OTHER
	};

	/**
	 * WEEKDAY_MONING lasts from a weekday greeting with period 0 until an alarm fires, a greeting
	 * with another period arrives, or onResume runs; OTHER covers every other time.
	 */
	private enum DayPeriod {
		WEEKDAY_MONING,
		OTHER
	}

	private final static long HOUR_MILLIS = TimeUnit.HOURS.toMillis(1);

	// レール障害の遅延情報管理
	private static Map routeStatusMap = new HashMap<String, Map<String, DelayEntry>>();
	// 防止用ミューテックス
	private final static Object LOCK = new Object();
	private static DayPeriod dayPeriod = DayPeriod.OTHER;
	// 時間帯切り替え用アラームレシーバ
	private AlarmReceiver alarmReceiver;

	private ExecutorService executor = Executors.newSingleThreadExecutor();

	/**
	 * Set by the office-exit flag on a weekday; the home-entry flag refreshes only while this is
	 * set, and clears it.
	 */
	private boolean awaitingHomeEvent = false;

	/**
	 * Clears every spoken-status key so that a refresh finding fewer delays, or returning early,
	 * leaves nothing from the previous round; updateStatus calls it first inside the lock.
	 */
	private void resetStatusStore() {
		// アプリ内設定の削除
		AppPreferences ap = AppPreferences.getInstance();
		ap.putString("CollectInfoTime", null);
		ap.putFloat("TroubledRouteNum", 0);
		ap.putBoolean("HasOtherInfo", false);
		ap.putString("StartRailEventTime", null);
		ap.putString("TargetRouteName", null);
		ap.putString("RailEventReason", null);
		ap.putString("RailEventName", null);
		ap.putString("RailEventCategory", null);
		ap.putString("RailEventSituation", null);
		ap.putString("OtherTargetRouteName", null);
		ap.putString("HasOtherInfoRouteName", null);
		ap.putString("UrlParam", null);
		ap.putBoolean("IsNeedSpeak", false);
	}

	/**
	 * Builds the route search query from a boarding and an alighting station code, with the
	 * remaining parameters fixed; used for the first saved route when nothing is spoken and
	 * through buildUrlForData for the route holding the spoken item.
	 */
	public static String buildRouteUrl(String startCode, String endCode) {
		return "sf=" + startCode + "&st=" + endCode + "&kantan=1&svid=YOUR_SERVICE_ID&kiseki=YOUR_TRACKING_ID";
	}

	/**
	 * レール障害リストをRailDelayDataリストに変換する。
	 * @return SyviVexDataのリスト
	 */
	private List buildDelayList() {
		List delayList = new ArrayList<SyviVexData>();
		List<SyviVexData> fullList = (List<SyviVexData>) SyviVexDao
				.getAllRailDelays(SyviVexPlanner.this.getAppContext());

		// Expands each stored row onto the keys of routeStatusMap, so the caller must sync that
		// map with the saved routes first. A line id containing a hyphen is kept only if that
		// exact key is tracked. A line id without one is copied once per tracked key whose part
		// before the first hyphen equals it. Example: row 100 with keys 100-1 and 100-2 yields two
		// copies; with no such key it is dropped.
		for (SyviVexData rd : fullList) {
			String lineId = rd.getLineId();
			if (lineId.contains("-")) {
				if (routeStatusMap.containsKey(lineId))
					delayList.add(rd);
			} else {
				// lineIdが分社を含まない。例:8888
				Iterator it = routeStatusMap.keySet().iterator();
				while (it.hasNext()) {
					String key = (String) it.next();
					String shortKey = key.split("-")[0];
					if (!shortKey.equals(lineId)) {
						continue;
					}
					// Only the line id changes to the tracked key; every other field is copied
					// from the stored row.
					SyviVexData newRd = new SyviVexData(
							rd.getId(),
							key,
							rd.getFlag(),
							rd.getInfoId(),
							rd.getFollowupNum(),
							rd.getOccurrenceTime(),
							rd.getPublishTime(),
							rd.getLineName(),
							rd.getCategory(),
							rd.getSituation(),
							rd.getCause(),
							rd.getFnTimestamp()
							);
					delayList.add(newRd);
				}
			}
		}
		return delayList;
	}

	/**
	 * Priority without a fresh result: BACKGROUND during the weekday morning, otherwise INVISIBLE
	 * when the last refresh stored zero troubled routes and BACKGROUND when it stored any; it
	 * reads TroubledRouteNum, so updateStatus must run first for current data.
	 */
	private void updatePriority() {
		if (dayPeriod.equals(DayPeriod.WEEKDAY_MONING)) {
			setPriority(SpeechPriority.BACKGROUND);
		} else {
			if (AppPreferences.getInstance().getFloat("TroubledRouteNum") == 0.0f)
			// 遅延している路線数が0ならINVISIBLEとする
				setPriority(SpeechPriority.INVISIBLE);
			else
				setPriority(SpeechPriority.BACKGROUND);
		}
	}

	/**
	 * アプリ内設定に保存された運行状態を、渡されたRailDelayDataのデータで上書きする。
	 * @param context コンテキスト
	 * @param data SyviVexData
	 * @param targetName 路線名
	 */
	private void fillEventStatus(Context context, SyviVexData data, String targetName) {
		// Writes the spoken details for one row; for the categories read from
		// syvivex_category_moveagain and syvivex_category_situation the spoken event name becomes
		// the situation text, while the raw category and situation are stored as well.
		AppPreferences ap = AppPreferences.getInstance();
		ap.putString("TargetRouteName", data.getLineName());
		ap.putString("TargetRouteReadName", targetName);
		String category = data.getCategory();
		if (category.equals(context.getResources().getString(
				context.getResources().getIdentifier(
						"syvivex_category_moveagain", "string",
						context.getPackageName())))
				|| category.equals(context.getResources().getString(
						context.getResources().getIdentifier(
								"syvivex_category_situation",
								"string", context.getPackageName()))))
			category = data.getSituation();
		ap.putString("RailEventName", category);
		ap.putString("RailEventCategory", data.getCategory());
		ap.putString("RailEventSituation", data.getSituation());
		// The comparison uses the event name after the substitution above; with no occurrence time
		// or a restore name, the single character 、 is stored instead of a time.
		long occurrenceTime = data.getOccurrenceTime();
		if (occurrenceTime == 0
				|| category.equals(context.getResources().getString(
						context.getResources().getIdentifier(
								"syvivex_category_restore", "string",
								context.getPackageName()))))
			ap.putString("StartRailEventTime", "、");
		else
			ap.putString("StartRailEventTime", formatTime(occurrenceTime));

		// The cause is stored only when it is non-empty and the event name is not the restore
		// category; otherwise the same 、 is written.
		if (TextUtils.isEmpty(data.getCause()) == false
				&& category.equals(context.getResources().getString(
						context.getResources().getIdentifier(
								"syvivex_category_restore", "string",
								context.getPackageName()))) == false)
			ap.putString("RailEventReason", data.getCause());
		else
			ap.putString("RailEventReason", "、");
	}

	/**
	 * システム時間をth時tm分の形式の文字列に変換する。ただし、分が0の場合は省略する。
	 * @return 変換された文字列
	 */
	private String formatTime(long time) {
		// A time of zero keeps the calendar at the current moment; the hour is 24-hour and
		// unpadded, e.g. 9:05 gives 9時5分 and 18:00 gives 18時.
		Calendar currentTime = Calendar.getInstance();
		if (time != 0)
			currentTime.setTimeInMillis(time);
		int hh = currentTime.get(Calendar.HOUR_OF_DAY);
		int mm = currentTime.get(Calendar.MINUTE);

		String timeExp = String.valueOf(hh) + "時";
		if (mm != 0) {
			timeExp += String.valueOf(mm) + "分";
		}
		return timeExp;
	}

	/**
	 * Finds the first saved route, in list order, with a section whose comma-separated rescue
	 * codes include the row's line id, and takes that route's first boarding and last alighting
	 * station, not the matching section's; if no section matches, both codes reach buildRouteUrl
	 * as null.
	 */
	private String buildUrlForData(List routeList, SyviVexData targetData) {
		String startCode = null, endCode = null;
		Iterator routeIter = routeList.iterator();
		boolean quit = false;
		while (routeIter.hasNext()) {
			RailLineRoute rl = (RailLineRoute) routeIter.next();
			Iterator sectionIter = rl.getLineSections().iterator();
			while (sectionIter.hasNext()) {
				LineSection ls = (LineSection) sectionIter.next();
				List<String> rescueCodeList = Arrays.asList(ls.getRescueCode().split(",",0));
				if (rescueCodeList.contains(targetData.getLineId())) {
					startCode = rl.getLineSections().get(0).getRideStationCode();
					endCode = rl.getLineSections().get(rl.getLineSections().size() - 1).getGetOffStationCode();
				}
				// Both codes are assigned together, so this ends both loops at the first matching
				// section.
				if (startCode != null && endCode != null) {
					quit = true;
					break;
				}
			}
			if (quit)
				break;
		}

		return buildRouteUrl(startCode, endCode);
	}

	private void scheduleUpdate() {
		// Priority updates run on the calling thread, one at a time and in the order they were
		// requested.
		updatePriority();
	}

	@Override
	public void setPriority(SpeechPriority newPriority) {
		// Whatever the caller asks for, the priority is INVISIBLE while no route is saved.
		if (RailRouteDao.getAllRoutes(getAppContext()).isEmpty()) {
			DebugLog.debugLog("SyviVexPlanner", "No Route. setPriority:INVISIBLE");
			newPriority = SpeechPriority.INVISIBLE;
		}

		// Visible priorities also hand the base class a time from HabitExplorer.nextTimeOfDay(2,
		// now); INVISIBLE goes through the plain base setter.
		if (newPriority != SpeechPriority.INVISIBLE)
			super.setPriorityAndTime(newPriority, HabitExplorer
				.nextTimeOfDay(2, System.currentTimeMillis()));
		else
			super.setPriority(newPriority);
		DebugLog.debugLog("SyviVexPlanner", "setPriority:" + newPriority);
	}

	@Override
	public void onStart() {
		DebugLog.debugLog("SyviVexPlanner", "onActivate");
		// The refresh comes first so that the priority choice reads the TroubledRouteNum it just
		// wrote.
		updateStatus();
		scheduleUpdate();
	}

	@Override
	public String getAgentName() {
		return "SyviVex";
	}

	@Override
	public void onDataReceived(Bundle b) {
		DebugLog.debugLog("SyviVexPlanner", "onNotifySyviVex");

		// サーバーアクセス許可フラグを下げる
		AppPreferences.getInstance().putBoolean("ServerAccessPermission",
				false);

		// The result is 1 when some route's newest unannounced item is a delay, 2 when unannounced
		// items exist but none is a delay, and 0 otherwise.
		int save = updateStatus();

		// Outside the weekday morning a new delay is queued at LOW; other results fall back to the
		// troubled route count, as in updatePriority.
		if (dayPeriod.equals(DayPeriod.OTHER)) {
			if (save == 1)
				setPriority(SpeechPriority.LOW);
			else
				if (AppPreferences.getInstance().getFloat("TroubledRouteNum") == 0.0f)
				// 遅延している路線数が0ならINVISIBLEとする
					setPriority(SpeechPriority.INVISIBLE);
				else
					setPriority(SpeechPriority.BACKGROUND);
		} else {
			// On a weekday morning a new delay is raised to HIGH and notifySpeakCandidate is called at once, so
			// it can be spoken without waiting.
			if (save == 1) {	// 新たな障害・運転変更
				setPriority(SpeechPriority.HIGH);
				DebugLog.debugLog("SyviVexPlanner", "speak");
				// レール情報が集まった場合は直ちに伝達タイミングを求める
				notifySpeakCandidate();
			} else if (save == 2) {
				//レール情報は集まったが状態に変化なし のとき、伝達タイミングを後回しにする
				setPriority(SpeechPriority.MIDDLE);
			} else
				setPriority(SpeechPriority.BACKGROUND);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registers with the dispatcher and for changes of the download-success time; onReset
		// removes both registrations.
		getDispatcher().registerListener(this, new Handler());
		// データ取得成功時間を登録
		AppPreferences.getInstance().registerListener("IsSuccessDownloadTime",
				this);

		// The refresh runs before the period reset and the priority choice below, which reads the
		// count it writes.
		updateStatus();

		// 現在の時間帯を「その他」に設定
		dayPeriod = DayPeriod.OTHER;

		// 優先度は初期値にしておく
		if (AppPreferences.getInstance().getFloat("TroubledRouteNum") == 0.0f) {
			setPriority(SpeechPriority.INVISIBLE);
		} else {
			setPriority(SpeechPriority.LOW);
		}

		// A new receiver is created on each resume; onReset calls unregister on this field, so it
		// expects onResume to have run first.
		alarmReceiver = new AlarmReceiver();
		alarmReceiver.register();
	}

	@Override
	public void onReset() {
		// Tears down in the reverse order of onResume; the receiver's unregister also cancels any
		// pending alarm.
		AppPreferences.getInstance().unregisterListener(this);
		getDispatcher().unregisterListener(this);
		alarmReceiver.unregister();
		executor.shutdown();
		super.onReset();
	}

	@Override
	public void onDataChanged(String key) {
		// データ取得成功時間変更通知
		if (key.equals("IsSuccessDownloadTime")) {
			// After the refresh and priority update, the download time is copied to
			// IsSuccessReturn, so that key changes only once the spoken status matches the new
			// data.
			long time = AppPreferences.getInstance().getLong(key);
			DebugLog.debugLog("SyviVexPlanner", "onStatusChange(" + key
					+ "):" + time);
			AppPreferences ap = AppPreferences.getInstance();
			updateStatus();
			scheduleUpdate();
			ap.putLong("IsSuccessReturn", time);
		}

	}

	@Override
	public void onExtra(String message, Object extra) {
		if (message.equals("Greeting")) {
			// The day counts as a weekday when the day-type lookup gives WEEKDAY, or gives UNKNOWN
			// and the calendar day is neither Saturday nor Sunday; on other days greetings change
			// nothing.
			int day = Calendar.getInstance().get(
					Calendar.DAY_OF_WEEK);
			if (DayTypeExplorer.getInstance().getTodayDayType(getAppContext())
					.equals(DayType.WEEKDAY)
					|| (DayTypeExplorer.getInstance()
							.getTodayDayType(getAppContext())
							.equals(DayType.UNKNOWN) && day != Calendar.SUNDAY
							&& day != Calendar.SATURDAY)) {	// 平日
				// extra must be an Integer here; a period of 0 starts the weekday morning, and any
				// other value ends it with a refresh.
				Integer period = (Integer) extra;
				DebugLog.debugLog("SyviVexPlanner", "Receive GreetingPlanner's Message:" + period.intValue());
				if (period.intValue() == 0) {		// 平日の朝
					dayPeriod = DayPeriod.WEEKDAY_MONING;
					// HIGH is set without a refresh; the alarm at 10:00 of today's date later
					// returns the period to OTHER, and scheduleAt replaces any pending alarm, such
					// as the two-hour office alarm.
					setPriority(SpeechPriority.HIGH);
					//通知タイミングを再設定 AM10:00を通知タイミングとする
					alarmReceiver.scheduleAt(10, 0);
				} else {
					dayPeriod = DayPeriod.OTHER;
					updateStatus();
					scheduleUpdate();
					alarmReceiver.cancelAlarm();
				}
			}
		} else if (message.equals("SyviVexRequest")) {
			DebugLog.debugLog("SyviVexPlanner",
					"Receive SyviVexRequestPlanner's Message");
			// Every tracked entry is marked announced before the refresh, so only items added or
			// re-raised afterwards count as new.
			markEntriesChecked();
			updateStatus();
			scheduleUpdate();
		}
	}

	/**
	 * Sets checked on every entry of every route, skipping routes whose map is null. In the next
	 * updateStatus, checked entries no longer raise the result. Checked DELAY and RESTORE_TO_DELAY
	 * entries serve only as a fallback for the count, and checked OTHER entries feed HasOtherInfo.
	 */
	private void markEntriesChecked() {
		Iterator hashMapIter = routeStatusMap.keySet().iterator();
		while (hashMapIter.hasNext()) {
			String routeKey = (String) hashMapIter.next();
			Map delayEntries = (Map) routeStatusMap.get(routeKey);
			if (delayEntries != null && !delayEntries.isEmpty()) {
				Iterator entryIter = delayEntries.keySet().iterator();
				while (entryIter.hasNext()) {
					String entryKey = (String) entryIter.next();
					DelayEntry entry = (DelayEntry) delayEntries.get(entryKey);
					entry.checked = true;
				}
			}
		}
	}

	/**
	 * 最新のレール運行状況に更新し、その状態をAppPreferencesに通知する。
	 * @return 変化なし:0, 新たな障害・運転変更:1, 最新情報のみ:2
	 */
	private int updateStatus() {
		// save stays 0 on both early returns: when no route is saved, and when no stored row
		// matches any tracked route.
		int save = 0;
		// データ保存処理。データベース、アプリ内設定の書き込みを行う
		synchronized (LOCK) {
			// アプリ内設定の削除
			resetStatusStore();

			// 路線のリストを取得する
			List routeList = RailRouteDao.getAllRoutes(getAppContext());
			// With no routes the preferences stay cleared and routeStatusMap is left unchanged.
			if (routeList.isEmpty()) {
				DebugLog.debugLog("SyviVexPlanner",
						"updateStatusStore:routelist is empty");
				return save;
			}
			AppPreferences ap = AppPreferences.getInstance();
			// 収集時刻を書き込み
			ap.putString("CollectInfoTime",
					formatTime(0));

			// 第一段階として目を通す路線を定義
			List targetLineList = new ArrayList<String>();
			// 読み名リストを生成
			Map nameReadMap = new HashMap<String, String>();
			// Collects each non-empty rescue code of every section of every route as a tracked
			// key. targetLineList keeps duplicates and route order, so indexOf later ranks a key
			// by its first position. nameReadMap keeps the read name of the last section naming
			// each code.
			Iterator routeIter = routeList.iterator();
			while (routeIter.hasNext()) {
				RailLineRoute rl = (RailLineRoute) routeIter.next();
				List lineSectionList = rl.getLineSections();
				Iterator sectionIter = lineSectionList.iterator();
				while (sectionIter.hasNext()) {
					LineSection ls = (LineSection) sectionIter.next();
					List<String> rescueCodeList = Arrays.asList(ls.getRescueCode().split(",",0));
					for (String rescue : rescueCodeList) {
						if (TextUtils.isEmpty(rescue))
							continue;
						targetLineList.add(rescue);
						nameReadMap.put(rescue, ls.getReadName());
						// A newly tracked key starts with a null state map, meaning no info id has
						// been seen for it yet.
						if (routeStatusMap.containsKey(rescue) == false) {
							// routeStatusMapに定義されていない路線が追加されていた場合
							// ID無しの新規遅延路線を追加する
							routeStatusMap.put(rescue, null);
						}
					}
				}
			}
			// セッティングから外されたルートを削除
			Iterator it = routeStatusMap.keySet().iterator();
			// Keys no longer named by any route are dropped with their states; this must finish
			// before buildDelayList, which filters rows by these keys.
			while (it.hasNext()) {
				String routeKey = (String) it.next();
				if (!targetLineList.contains(routeKey)) {
					it.remove();
				}
			}
			List rdList = buildDelayList();
			// With no rows at all, every state map is discarded, so a delay that appears later is
			// treated as new again.
			if (rdList.isEmpty()) {
				// 何もない場合はnullを全て入れて削除
				DebugLog.debugLog("SyviVexPlanner", "delayList is empty");
				Iterator keySetIter = routeStatusMap.keySet().iterator();
				while (keySetIter.hasNext()) {
					String key = (String) keySetIter.next();
					routeStatusMap.put(key, null);
				}
				// アプリ内設定の削除
				ap.putFloat("TroubledRouteNum", 0);
				ap.putString("StartRailEventTime", null);
				ap.putString("TargetRouteName", null);
				ap.putString("RailEventReason", null);
				ap.putString("RailEventName", null);
				ap.putString("OtherTargetRouteName", null);

				// This fallback URL uses the first saved route's first boarding and last alighting
				// station.
				List<LineSection> lineList = ((RailLineRoute) routeList.get(0)).getLineSections();
				if (lineList.isEmpty() == false) {
					String startCode = lineList.get(0).getRideStationCode();
					String endCode = lineList.get(lineList.size() - 1).getGetOffStationCode();
					ap.putString("UrlParam", buildRouteUrl(startCode, endCode));
				} else {
					DebugLog.logError("SyviVexPlanner", "LineSection is empty");
					ap.putString("UrlParam", null);
				}
				DebugLog.debugLog("SyviVexPlanner", "ret=" + save);
				return save;
			}

			// 受け取った遅延情報をrdListからMapに取り出す
			// <路線ID, <源ID, SyviVexData>>
			Map routeMap = new HashMap<String, Map<String, SyviVexData>>();
			// Groups rows by line id and then info id; when two rows share both, the one iterated
			// last is kept.
			Iterator listIter = rdList.iterator();
			while (listIter.hasNext()) {
				SyviVexData rd = (SyviVexData) listIter.next();
				if (routeMap.containsKey(rd.getLineId())) {
					Map<String, SyviVexData> delayMap = (Map<String, SyviVexData>) (routeMap.get(rd
							.getLineId()));
					delayMap.put(rd.getInfoId(), rd);
				} else {
					Map<String, SyviVexData> delayMap = new HashMap<String, SyviVexData>();
					delayMap.put(rd.getInfoId(), rd);
					routeMap.put(rd.getLineId(), delayMap);
				}
			}

			// routeStatusMapの中身に対して新状態を書き込む

			Iterator delayMapIter = routeStatusMap.keySet().iterator();
			while (delayMapIter.hasNext()) {
				String routeKey = (String) delayMapIter.next();

				// A tracked route with no rows this round forgets its states, so its info ids
				// start fresh if they return.
				if (routeMap.containsKey(routeKey) == false) {
					routeStatusMap.put(routeKey, null);
					continue;
				}
				// stateMap:現在の当該路線における状態
				Map stateMap = (Map) routeStatusMap.get(routeKey);

				Map delayMap = (Map) routeMap.get(routeKey);

				// Drops states whose info id is no longer reported for this route.
				if (stateMap != null && !stateMap.isEmpty()) {
					Iterator stateMapIter = stateMap.keySet().iterator();
					// stateMapに含まれていて、delayMapに含まれていないIdを削除
					while (stateMapIter.hasNext()) {
						String stateId = (String) stateMapIter.next();
						if (delayMap.containsKey(stateId) == false) {
							stateMapIter.remove();
						}
					}
				}
				// 状態をカテゴリーに応じて変化させる
				Iterator delayMapIter2 = delayMap.values().iterator();
				while (delayMapIter2.hasNext()) {
					SyviVexData rd = (SyviVexData) delayMapIter2.next();
					// Category to status: the restore string gives RESTORE, the other string gives
					// OTHER, the plan string gives NO_DELAY, and any other category gives DELAY.
					DelayStatus rs = DelayStatus.DELAY;
					if (rd.getCategory().equals(
							getAppContext().getResources().getString(
									getAppContext().getResources().getIdentifier(
											"syvivex_category_restore",
											"string",
											getAppContext().getPackageName())))) {
						rs = DelayStatus.RESTORE;
					} else if (rd.getCategory().equals(
							getAppContext().getResources().getString(
									getAppContext().getResources().getIdentifier(
											"syvivex_category_other", "string",
											getAppContext().getPackageName())))) {
						rs = DelayStatus.OTHER;
					} else if (rd.getCategory().equals(
							getAppContext().getResources().getString(
									getAppContext().getResources().getIdentifier(
											"syvivex_category_plan",
											"string",
											getAppContext().getPackageName())))) {
						rs = DelayStatus.NO_DELAY;
					}
					// For a known info id, a restore row after DELAY or RESTORE_TO_DELAY gives
					// RESTORE, unchecked again. A restore row after OTHER gives NO_DELAY, and on
					// any other state it changes nothing. A delay row after RESTORE gives
					// RESTORE_TO_DELAY, unchecked. Other delay, other and plan rows set their
					// status and keep the checked flag. Example: a checked DELAY followed by a
					// restore row becomes an unchecked RESTORE, so the recovery counts as new.
					if (stateMap != null && stateMap.containsKey(rd.getInfoId())) {
						DelayEntry data = (DelayEntry) stateMap.get(rd.getInfoId());
						data.publishTime = rd.getPublishTime(); // 常に最新のデータで上書き
						DebugLog.debugLog("SyviVexPlanner", "already contain:"+rd.getInfoId()+","+data.status+","+data.checked);
						// まだマップに含まれているので、マッピングを変化させる
						switch (rs) {
						case RESTORE:
							if (data.status.equals(DelayStatus.DELAY)
									|| data.status
											.equals(DelayStatus.RESTORE_TO_DELAY)) {
								data.status = DelayStatus.RESTORE;
								data.checked = false;
							} else if (data.status.equals(DelayStatus.OTHER)) {
								data.status = DelayStatus.NO_DELAY;
							}
							break;
						case DELAY:
							if (data.status.equals(DelayStatus.RESTORE)) {
								data.status = DelayStatus.RESTORE_TO_DELAY;
								data.checked = false;
							} else {
								data.status = DelayStatus.DELAY;
							}
							break;
						case OTHER:
							data.status = DelayStatus.OTHER;
							break;
						case NO_DELAY:
							data.status = DelayStatus.NO_DELAY;
							break;
						}
					} else {
						// routeMapに載っていた新規項目であるので、マップに加える(if文がnullチェック込み)
						if (rs.equals(DelayStatus.RESTORE))
							rs = DelayStatus.NO_DELAY;
						// A first-seen restore was turned into NO_DELAY above, so recovery of a
						// delay never tracked is not announced; a first-seen OTHER starts checked
						// and only feeds HasOtherInfo, and everything else starts unchecked.
						DelayEntry value;
						if (rs.equals(DelayStatus.OTHER))
							value = new DelayEntry(rd.getPublishTime(), rs, true);
						else
							value = new DelayEntry(rd.getPublishTime(), rs, false);
						DebugLog.debugLog("SyviVexPlanner", "add:"+rd.getInfoId()+","+value.status+","+value.checked);
						// The route's map was still null, so a fresh map is created and stored in
						// routeStatusMap before the put.
						if (stateMap == null) {
							stateMap = new HashMap<String, DelayEntry>();
							// stateMapにnullで登録させてしまったので上書き
							routeStatusMap.put(routeKey, stateMap);
						}
						stateMap.put(rd.getInfoId(), value);
					}
				}

			}//路線ループ
			// 全路線分の処理が完了
			//	最新の発行時間を持つものを優先度ごとにMapに入れる
			save = 2;//とりあえず最新情報は集まった
			// Map<路線ID, SyviVexData>
			Map<String, SyviVexData> collectedDelayDataMap = new HashMap<String, SyviVexData>();
			Map<String, SyviVexData> newlyRestoredDelayDataMap = new HashMap<String, SyviVexData>();
			Map<String, SyviVexData> newlyOtherDelayDataMap = new HashMap<String, SyviVexData>();

			// rc counts routes whose newest unchecked item is DELAY, and rw counts routes whose
			// newest unchecked item has another status but not NO_DELAY. Example: DELAY at 100 and
			// RESTORE_TO_DELAY at 200 on one route end at rc 0 and rw 1 in either iteration order.
			int rw = 0;
			int rc = 0;
			// 遅延あり路線をカウント
			Iterator routeMapIter = routeStatusMap.keySet().iterator();
			while (routeMapIter.hasNext()) {
				String routeKey = (String) routeMapIter.next();
				Map dataEntryMap = (Map) routeStatusMap.get(routeKey);
				if (dataEntryMap == null || dataEntryMap.isEmpty())
					continue;
				Iterator dataMapIter = dataEntryMap.keySet().iterator();
				while (dataMapIter.hasNext()) {
					String infoId = (String) dataMapIter.next();
					// Checked DELAY and RESTORE_TO_DELAY items feed the fallback map, and checked
					// OTHER items feed the other-info map, newest per route by publish time;
					// checked RESTORE and NO_DELAY items are ignored.
					if (((DelayEntry) dataEntryMap.get(infoId)).checked) {
						// 通知済
						if (((DelayEntry) dataEntryMap.get(infoId)).status
								.equals(DelayStatus.DELAY)
								|| ((DelayEntry) dataEntryMap.get(infoId)).status
										.equals(DelayStatus.RESTORE_TO_DELAY)
								|| ((DelayEntry) dataEntryMap.get(infoId)).status
								.equals(DelayStatus.OTHER)) {
							Map dataMap = (Map) routeMap.get(routeKey);
							if (dataMap == null || dataMap.isEmpty())
								continue;
							SyviVexData rd = (SyviVexData) dataMap.get(infoId);
							if (((DelayEntry) dataEntryMap.get(infoId)).status
									.equals(DelayStatus.OTHER)) {
								if (newlyOtherDelayDataMap.containsKey(routeKey)) {
									long time = newlyOtherDelayDataMap.get(routeKey)
											.getPublishTime();
									if (time < rd.getPublishTime()) {
										newlyOtherDelayDataMap.put(routeKey, rd);
									}
								} else {
									newlyOtherDelayDataMap.put(routeKey, rd);
								}
							} else {
								// 各路線ごとの最新のデータを保持する
								if (newlyRestoredDelayDataMap.containsKey(routeKey)) {
									long time = newlyRestoredDelayDataMap
											.get(routeKey).getPublishTime();
									if (time < rd.getPublishTime()) {
										newlyRestoredDelayDataMap.put(routeKey, rd);
									}
								} else {
									newlyRestoredDelayDataMap.put(routeKey, rd);
								}
							}

						}
					} else {
						// 未通知
						if (((DelayEntry) dataEntryMap.get(infoId)).status.equals(DelayStatus.NO_DELAY)) {
							// 通知しない
							continue;
						}
						Map dataMap = (Map) routeMap.get(routeKey);
						if (dataMap == null || dataMap.isEmpty())
							continue;
						SyviVexData rd = (SyviVexData) dataMap.get(infoId);
						if (rd == null)
							continue;
						// Only the newest unchecked item per route is kept; on a swap, the route
						// moves between rc and rw only when the kept item stops or starts being a
						// DELAY.
						if (collectedDelayDataMap.containsKey(routeKey)) {
							SyviVexData drd = collectedDelayDataMap
									.get(routeKey);
							// 最新のデータだけが残るようにする
							if (drd.getPublishTime() < rd.getPublishTime()) {
								collectedDelayDataMap.put(routeKey, rd);
								// IDが変わった場合の処理
								if (((DelayEntry) dataEntryMap
										.get(drd.getInfoId())).status
										.equals(DelayStatus.DELAY)) {
									if (!((DelayEntry) dataEntryMap.get(infoId)).status
											.equals(DelayStatus.DELAY)) {
										rw++;
										rc--;
									}
								} else {
									if (((DelayEntry) dataEntryMap.get(infoId)).status
											.equals(DelayStatus.DELAY)) {
										rw--;
										rc++;
									}
								}
							}
						} else {
							collectedDelayDataMap.put(routeKey, rd);
							// 新規の遅延マップに値が追加された時の処理
							if (((DelayEntry) dataEntryMap.get(infoId)).status
									.equals(DelayStatus.DELAY)) {
								rc++;
							} else {
								rw++;
							}
						}

					}
				}
			}

			// Result: 1 if any route's kept item is DELAY, 2 if there are unchecked items but none
			// is DELAY, and 0 when nothing is unchecked.
			if (rc == 0 && rw > 0) {
				save = 2;
			} else if (rc > 0) {
				save = 1;
			} else {
				save = 0;
			}

			// When nothing is unchecked, routes whose checked item is still DELAY or
			// RESTORE_TO_DELAY become the spoken set, so an ongoing delay stays counted;
			// IsNeedSpeak is set only when something is unchecked.
			if (collectedDelayDataMap.isEmpty()) {
				if (!newlyRestoredDelayDataMap.isEmpty()) {
					DebugLog.debugLog("SyviVexPlanner", "change DelayDataMap");
					collectedDelayDataMap = newlyRestoredDelayDataMap;
				}
			} else {
				ap.putBoolean("IsNeedSpeak", true);
			}

			// Read names of routes with a checked OTHER item are joined with a trailing comma,
			// e.g. B and C give "B,C," in HashSet order; HasOtherInfo is true only if one of them
			// had a read name.
			if (!newlyOtherDelayDataMap.isEmpty()) {
				Set readNameSet = new HashSet<String>();
				Iterator keyIter = newlyOtherDelayDataMap.keySet().iterator();
				while (keyIter.hasNext()) {
					String key = (String) keyIter.next();
					String routeReadName = (String) nameReadMap.get(key);
					if (!TextUtils.isEmpty(routeReadName))
						readNameSet.add(routeReadName);
				}
				ap.putBoolean("HasOtherInfo", !readNameSet.isEmpty());
				ap.putString("HasOtherInfoRouteName", !readNameSet
						.isEmpty() ? TextUtils.join(",", readNameSet) + "," : null);
			}

			// u[路線・駅の優先度]v(鉄道障害1)路線での遅延が1件の場合
			// →(鉄道障害1)路線での遅延の運転状況[A]を発話する。
			// 複数の場合
			// →(鉄道障害2)複数路線で遅延時の概況[B]を発話する。

			//stateMapへの登録時にランダムに挿入されているので、路線リストの種順であるtargetLineListに沿って
			//優先度順に管理できるようにする。
			SparseArray sparse = new SparseArray<String>();
			Iterator keyIter = collectedDelayDataMap.keySet().iterator();
			while (keyIter.hasNext()) {
				String key = (String) keyIter.next();
				// Keys are ranked by their first position in targetLineList, so valueAt(0) is the
				// earliest saved route; every key came from that list after pruning, so the index
				// is never -1.
				int index = targetLineList.indexOf(key);
				sparse.put(index, key);
			}

			// The count starts as the number of spoken routes; the multi-route branch overwrites
			// it.
			ap.putFloat("TroubledRouteNum", sparse.size());
			if (sparse.size() == 0) {
				ap.putString("StartRailEventTime", null);
				ap.putString("TargetRouteName", null);
				ap.putString("RailEventReason", null);
				ap.putString("RailEventName", null);
				ap.putString("OtherTargetRouteName", null);
				List<LineSection> lineList = ((RailLineRoute) routeList.get(0)).getLineSections();
				if (lineList.isEmpty() == false) {
					String startCode = lineList.get(0).getRideStationCode();
					String endCode = lineList.get(lineList.size() - 1).getGetOffStationCode();
					ap.putString("UrlParam", buildRouteUrl(startCode, endCode));
				}
			} else if (sparse.size() == 1) {//障害路線が1件のときのデータ保存

				// A single route speaks its kept item under its read name, with the URL of the
				// saved route containing that line.
				SyviVexData rd = collectedDelayDataMap.get(sparse.valueAt(0));
				String routeReadName = (String) nameReadMap.get(rd.getLineId());
				fillEventStatus(getAppContext(), rd, routeReadName);
				ap.putString("OtherTargetRouteName", null);
				ap.putString("UrlParam", buildUrlForData(routeList, rd));
			} else {//複数路線が障害中のときのデータ保存
				//復旧が正確には一番優先されるものだが、集計項目に合わないのでこういった形で対応している。
				String routeKey = (String) sparse.valueAt(0);
				SyviVexData rd = collectedDelayDataMap
						.get(routeKey);
				// If the earliest route's item is a restore, another spoken key sharing the part
				// before the first hyphen and not a restore becomes the representative; the first
				// such key in HashMap order wins.
				if (rd.getCategory().equals(
						getAppContext().getResources().getString(
								getAppContext().getResources().getIdentifier(
										"syvivex_category_restore", "string",
										getAppContext().getPackageName())))) {
					keyIter = collectedDelayDataMap.keySet().iterator();
					while (keyIter.hasNext()) {
						String key = (String) keyIter.next();
						if (key.equals(routeKey))
							continue;
						// 代表路線が復旧の場合、同じ路線で復旧でないデータを代表とする
						if (routeKey.split("-")[0].equals(key.split("-")[0])) {
							SyviVexData tempRd = collectedDelayDataMap.get(key);
							if (!tempRd.getCategory().equals(getAppContext().getResources().getString(getAppContext().getResources().getIdentifier("syvivex_category_restore", "string", getAppContext().getPackageName())))) {
								rd = tempRd;
								break;
							}
						}
					}
				}
				String routeReadName = (String) nameReadMap.get(rd.getLineId());
				fillEventStatus(getAppContext(), rd, routeReadName);
				ap.putString("UrlParam", buildUrlForData(routeList, rd));

				// Other names come from every route with any row this round, not only the spoken
				// set, minus the representative's read name; e.g. read names A, B and C with A as
				// representative store "B,C," in set order and a count of 3.
				Set readNameSet = new HashSet<String>();
				Iterator delIter = routeMap.keySet().iterator();
				while (delIter.hasNext()) {
					String key = (String) delIter.next();
					String readName = (String) nameReadMap.get(key);
					if (!TextUtils.isEmpty(readName))
						readNameSet.add(readName);
				}
				// その他遅延路線名も保存する
				readNameSet.remove(routeReadName);
				ap.putString("OtherTargetRouteName", !readNameSet.isEmpty() ? TextUtils.join(",", readNameSet) + "," : null);
				ap.putFloat("TroubledRouteNum", 1 + readNameSet.size());
			}
		}
		DebugLog.debugLog("SyviVexPlanner", "ret=" + save);
		return save;
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onProgress(int current) {
		// Any other progress value leaves the priority as it is.
		if (current == -4) {
			//鉄道情報が無いので発話キャンセル
			setPriority(SpeechPriority.INVISIBLE);
		}
	}

	@Override
	public void onMessage(OutputType outputType) {
		super.onMessage(outputType);
		DebugLog.debugLog("SyviVexPlanner", "onSelected");
		AppPreferences.getInstance().putBoolean("ServerAccessPermission", false);
		// Marking everything checked first means the refresh returns 1 only when a delay info id
		// is newly tracked in it.
		markEntriesChecked();
		int save = updateStatus();
		// The weekday morning drops to BACKGROUND after this; otherwise the mapping matches the
		// non-morning branch of onDataReceived.
		if (dayPeriod.equals(DayPeriod.WEEKDAY_MONING)) {
			setPriority(SpeechPriority.BACKGROUND);
		} else if (save == 1) {
			setPriority(SpeechPriority.LOW);
		} else if (AppPreferences.getInstance().getFloat("TroubledRouteNum") == 0.0f) {
			// 遅延している路線数が0ならINVISIBLEとする
			setPriority(SpeechPriority.INVISIBLE);
		} else {
			setPriority(SpeechPriority.BACKGROUND);
		}
	}

	@Override
	public void onIndexedFlag(int index, boolean flag) {
		int day = Calendar.getInstance().get(
				Calendar.DAY_OF_WEEK);
		// Same weekday test as in onExtra; on other days the flags are ignored.
		if (DayTypeExplorer.getInstance().getTodayDayType(getAppContext())
				.equals(DayType.WEEKDAY)
			||(DayTypeExplorer.getInstance()
						.getTodayDayType(getAppContext())
						.equals(DayType.UNKNOWN) && day != Calendar.SUNDAY
						&& day != Calendar.SATURDAY)) {	// 平日
			// Index 2 going false, logged as the office exit, refreshes, queues at LOW and arms an
			// alarm two hours ahead; this replaces any pending alarm, including the 10:00 one, and
			// its firing also resets the period to OTHER.
			if (index == 2 && !flag) {
				DebugLog.debugLog("SyviVexPlanner", "office event:OUT");
				updateStatus();
				setPriority(SpeechPriority.LOW);
				//退出イベントが起きたら更新を予約
				awaitingHomeEvent = true;
				//2時間後にアラームを設定
				alarmReceiver.scheduleAtMillis(System.currentTimeMillis() + TimeUnit.HOURS.toMillis(2));
			} else if (index == 1 && flag) {
				DebugLog.debugLog("SyviVexPlanner", "home event:IN");
				// Index 1 going true, logged as the home entry, acts only after an office exit,
				// and cancels the two-hour alarm since the refresh has just been done.
				if (awaitingHomeEvent) {
					updateStatus();
					scheduleUpdate();
					alarmReceiver.cancelAlarm();
					awaitingHomeEvent = false;
				}
			}

		}
	}

	/**
	 * Holds at most one pending alarm: each schedule call cancels the previous one first, and all
	 * use the same action and request code 0; on delivery the period returns to OTHER and the
	 * status is refreshed.
	 */
	class AlarmReceiver extends BroadcastReceiver {
		private AlarmManager alarmManager;
		private PendingIntent pendingIntent = null;

		public AlarmReceiver() {
			alarmManager = (AlarmManager) getAppContext().getSystemService(
					Context.ALARM_SERVICE);
		}

		public void cancelAlarm() {
			// With nothing pending there is nothing to cancel; clearing the field afterwards makes
			// a repeated call a no-op.
			if (pendingIntent == null) {
				return;
			}
			DebugLog.debugLog("SyviVexPlanner", "cancel alarm");
			alarmManager.cancel(pendingIntent);
			pendingIntent = null;
		}

		public void register() {
			// Registered exported for the alarm action; unregister, called from onReset, removes
			// it.
			SyviVexPlanner.this.getAppContext().registerReceiver(this, new IntentFilter(
					"jp.co.welrirel.android.emopar.planner.syvivex.SyviVexPlanner.SyviVexStatusAlarm.ACTION_ALARM_FIRED"),
					Context.RECEIVER_EXPORTED);
		}

		public void scheduleAt(int th, int tm) {
			cancelAlarm();
			// Targets today's date at th:tm with seconds and milliseconds zeroed; a time already
			// past is not moved to the next day, e.g. scheduleAt(10, 0) at 11:30 targets 10:00 of
			// the same day.
			Calendar time = Calendar.getInstance();
			time.setTimeInMillis(System.currentTimeMillis());
			time.set(Calendar.MILLISECOND, 0);
			time.set(Calendar.SECOND, 0);
			time.set(Calendar.HOUR_OF_DAY, th);
			time.set(Calendar.MINUTE, tm);
			long timeInMillis = time.getTimeInMillis();
			if (timeInMillis > 0) {
				DebugLog.debugLog("SyviVexPlanner", "set alarm:" + timeInMillis);
				pendingIntent = PendingIntent.getBroadcast(
						SyviVexPlanner.this.getAppContext(), 0, new Intent(
								"jp.co.welrirel.android.emopar.planner.syvivex.SyviVexPlanner.SyviVexStatusAlarm.ACTION_ALARM_FIRED"),
						PendingIntent.FLAG_IMMUTABLE);
				// RTC does not wake the device, so delivery can wait until the device is next
				// awake.
				alarmManager.set(AlarmManager.RTC, timeInMillis, pendingIntent);
			}
		}

		/**
		 * Same as scheduleAt but for an absolute wall-clock time, as used by the two-hour office
		 * alarm.
		 */
		public void scheduleAtMillis(long timeInMillis) {
			cancelAlarm();
			if (timeInMillis > 0) {
				DebugLog.debugLog("SyviVexPlanner", "set alarm:" + timeInMillis);
				pendingIntent = PendingIntent.getBroadcast(
						SyviVexPlanner.this.getAppContext(), 0, new Intent(
								"jp.co.welrirel.android.emopar.planner.syvivex.SyviVexPlanner.SyviVexStatusAlarm.ACTION_ALARM_FIRED"),
						PendingIntent.FLAG_IMMUTABLE);
				alarmManager.set(AlarmManager.RTC, timeInMillis, pendingIntent);
			}
		}

		public void unregister() {
			// Cancels before unregistering so that no pending alarm outlives the receiver.
			cancelAlarm();
			SyviVexPlanner.this.getAppContext().unregisterReceiver(this);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the alarm action changes state; the refresh re-applies the priority with the
			// period now OTHER.
			if (intent
					.getAction()
					.equals("jp.co.welrirel.android.emopar.planner.syvivex.SyviVexPlanner.SyviVexStatusAlarm.ACTION_ALARM_FIRED")) {
				DebugLog.debugLog("SyviVexPlanner", "Alarm Fired. TimeZone is changed to OTHER");
				dayPeriod = DayPeriod.OTHER;
				updateStatus();
				scheduleUpdate();
			}
			// The one-shot alarm has been delivered, so there is nothing left for cancelAlarm to
			// cancel.
			pendingIntent = null;
		}

	}

	/**
	 * Per-info-id state held in routeStatusMap across refreshes. publishTime is overwritten from
	 * each row, and status is the latch value. checked marks an item treated as announced:
	 * markEntriesChecked sets it, a new OTHER entry starts with it, and relapse or recovery clears
	 * it.
	 */
	private class DelayEntry {
		long publishTime = 0L;
		DelayStatus status = DelayStatus.NO_DELAY;
		boolean checked;

		DelayEntry(long time, DelayStatus status, boolean checked) {
			this.publishTime = time;
			this.status = status;
			this.checked = checked;
		}
	}
}
