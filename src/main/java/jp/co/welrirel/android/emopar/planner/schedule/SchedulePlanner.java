/*
 * Keeps the upcoming calendar events and special schedules in a map keyed by schedule key and
 * decides which one to show and at what speaking priority. Alarm broadcasts drive it:
 * ACTION_GET_SCHEDULE and calendar provider changes reload the map, and ACTION_SCHEDULE_CHANGED
 * drops finished schedules and raises the display. Each handler then arms the next alarm from the
 * earliest future notify time. The chosen schedule is published through AppPreferences and
 * remembered in currentScheduleId, which onMessage uses to mark it selected once output happens.
 * onResume must run first, since it creates the alarm manager, provider and comparator that every
 * later step uses.
 */
package jp.co.welrirel.android.emopar.planner.schedule;

import app.model.SpeechPriority;
import app.model.OutputType;

import app.environment.listener.IndexedFlagListener;
import app.environment.listener.StartStopListener;

import app.util.DateUtils;
import app.util.DebugLog;

import app.reminder.HolidayProvider;
import app.reminder.ReminderOrder;
import app.reminder.Schedule;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import jp.co.welrirel.android.emopar.planner.AbstractPlannerWithActiveTrigger;
import settings.AppPreferences;

public class SchedulePlanner extends AbstractPlannerWithActiveTrigger implements StartStopListener, IndexedFlagListener {
	public SchedulePlanner() {
		super();
		this.schedules = new HashMap();
		this.lastUsedKey = null;
		this.paramArgs = null;
		this.alarmIntents = new HashMap();
	}

	@Override
	public void onStart() {
		this.notifyWakeup();
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onIndexedFlag(int flagIndex, boolean on) {
		switch (flagIndex) {
		case 1:
			if (on) {
				// lastActiveTime starts at 0, so the first "on" of flag 1 counts as a long idle
				// and triggers the return-home check; later ones need more than one hour since the
				// last "off".
				long idleTime = System.currentTimeMillis() - this.lastActiveTime;
				if (idleTime > TimeUnit.HOURS.toMillis(1)) {
					this.notifyReturnHome();
				}
			} else {
				this.lastActiveTime = System.currentTimeMillis();
			}
			break;
		}
	}

	@Override
	public void setPriority(SpeechPriority priority) {
		// MIDDLE is sent with the explicit value 75; every other priority goes through the base
		// class unchanged.
		if (priority == SpeechPriority.MIDDLE) {
			this.setPriorityWithValue(priority, 75);
		} else {
			super.setPriority(priority);
		}
	}

	/**
	 * Returns a sorted copy, so callers can reorder it without touching the map; the comparator's
	 * base time is reset to now before sorting.
	 */
	public List getSchedules() {
		List result = new ArrayList(this.schedules.values());
		this.scheduleComparator.setBaseTime(System.currentTimeMillis());
		Collections.sort(result, this.scheduleComparator);
		return result;
	}

	@Override
	public String getAgentName() {
		return "Schedule";
	}

	@Override
	public void onResume() {
		super.onResume();

		// スケジュール抽出条件を設定値へ反映する
		AppPreferences.getInstance()
				.putString("ParamScheduleSelection",
						this.getPreferenceStore().getString(
								"ParamScheduleSelection"));
		AppPreferences
				.getInstance()
				.putStringArray("ParamScheduleSelectionArgs",
						this.getPreferenceStore().getStringArray(
								"ParamScheduleSelectionArgs"));

		this.alarmManager = (AlarmManager) getAppContext().getSystemService(
				Context.ALARM_SERVICE);

		this.scheduleProvider = new HolidayProvider(getAppContext());
		this.scheduleComparator = new ReminderOrder();

		this.registerReceivers();

		// リスナを登録
		getDispatcher().registerListener(this, new Handler());

		// The first calendar load is not done here but by an alarm one minute later, through the
		// same receiver path as later reloads.
		final long CALENDAR_QUERY_RETRY_MILLIS = TimeUnit.MINUTES.toMillis(1);
		this.setAlarm(ACTION_GET_SCHEDULE, System.currentTimeMillis()
				+ CALENDAR_QUERY_RETRY_MILLIS);
	}

	@Override
	public void onReset() {
		// タイマーを解除
		this.cancelAlarm(ACTION_SCHEDULE_CHANGED);
		this.cancelAlarm(ACTION_GET_SCHEDULE);

		// リスナを解除
		getDispatcher().unregisterListener(this);

		this.unregisterReceivers();

		super.onReset();
	}

	@Override
	public void onText(String param) {
		super.onText(param);

		if ("ParamScheduleSelection".equals(param)) {
			AppPreferences.getInstance().putString(param, this.getPreferenceStore().getString(param));
		} else if ("ParamScheduleSelectionArgs"
				.equals(param)) {
			AppPreferences.getInstance().putStringArray(param, this.getPreferenceStore().getStringArray(param));
		}
	}

	@Override
	public void onMessage(final OutputType type) {
		super.onMessage(type);

		// Marks the schedule that was just output as selected at the current time.
		if (this.schedules.containsKey(this.currentScheduleId)) {
			Schedule schedule = (Schedule) this.schedules
					.get(this.currentScheduleId);
			schedule.select(System.currentTimeMillis());

		}

		// 優先度はLOWを上限とする
		final SpeechPriority priorityLow = SpeechPriority.LOW;
		SpeechPriority nextPriority = this.chooseDisplayState(priorityLow);
		// Of the chosen priority and LOW, the one with the smaller getValue() is used.
		this.setPriority((nextPriority.getValue() <= priorityLow.getValue()) ? nextPriority
				: priorityLow);

		// すべてが選択済みになったら選択状態を解除する
		if (this.areAllSchedulesDone()) {
			for (Iterator i = this.schedules.values().iterator(); i.hasNext();) {
				((Schedule) i.next()).deselect();
			}
		}
	}

	private static final String ACTION_SCHEDULE_CHANGED = "jp.co.welrirel.android.emopar.brain.planner.schedule.intent.action.change_status";
	private static final String ACTION_GET_SCHEDULE = "jp.co.welrirel.android.emopar.brain.planner.schedule.intent.action.get_schedle";
	private HolidayProvider scheduleProvider;
	private ReminderOrder scheduleComparator;
	private Map schedules; // HashMap<String, Schedule>

	private String currentScheduleId;
	private long lastActiveTime; // 未使用状態判定開始時刻
	private AlarmManager alarmManager;

	private String lastUsedKey;
	private String[] paramArgs;
	private Map alarmIntents; // HashMap<String, PendingIntent>

	private BroadcastReceiver scheduleReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// The notify time has come: finished schedules are dropped first so chooseDisplayState
			// never picks one, then HIGH is used if any schedule is in the foreground.
			if (ACTION_SCHEDULE_CHANGED.equals(action)) { 
				DebugLog.debugLog("SchedulePlanner", "alarm fired.");
				removeFinishedSchedules();
				setPriority(chooseDisplayState(SpeechPriority.HIGH));
				scheduleNextAlarm();
			} else if (ACTION_GET_SCHEDULE.equals(action)
					|| Intent.ACTION_PROVIDER_CHANGED.equals(action)) {
				// プロバイダからスケジュールを取得し直す
				DebugLog.debugLog("SchedulePlanner", "updateSchedule by " + action);
				refreshSchedules();
				scheduleNextAlarm();
			}
		}
	};

	private void registerReceivers() {
		IntentFilter filter = new IntentFilter();

		filter.addAction(ACTION_SCHEDULE_CHANGED);
		filter.addAction(ACTION_GET_SCHEDULE);
		// The second filter needs its own registration because provider-change broadcasts carry a
		// content URI whose authority must match the calendar provider.
		getAppContext().registerReceiver(this.scheduleReceiver, filter, Context.RECEIVER_EXPORTED);

		filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PROVIDER_CHANGED);
		filter.addDataScheme("content");
		filter.addDataAuthority("com.android.calendar", null);
		getAppContext().registerReceiver(this.scheduleReceiver, filter, Context.RECEIVER_EXPORTED);
	}

	private void unregisterReceivers() {
		getAppContext().unregisterReceiver(this.scheduleReceiver);
	}

	/**
	 * Any earlier alarm with the same id is cancelled first, so each id has at most one pending
	 * alarm; the PendingIntent is kept so cancelAlarm can find it later. RTC fires at wall-clock
	 * time.
	 */
	private void setAlarm(String alarmId, long time) {
		this.cancelAlarm(alarmId);

		Intent alarmIntent = new Intent(alarmId);
		PendingIntent pending = PendingIntent.getBroadcast(getAppContext(),
				0, alarmIntent, PendingIntent.FLAG_IMMUTABLE);

		this.alarmIntents.put(alarmId, pending);

		if (DebugLog.isEnabled()) {
			SimpleDateFormat f = new SimpleDateFormat("MM/dd HH:mm:ss", Locale.getDefault());
			DebugLog.debugLog("SchedulePlanner", "setAlarm(" + alarmId + ", " + f.format(new Date(time)) + ")");
		}

		this.alarmManager.set(AlarmManager.RTC, time, pending);
	}

	private void cancelAlarm(String alarmId) {
		if (!this.alarmIntents.containsKey(alarmId)) return;

		this.alarmManager.cancel((PendingIntent) this.alarmIntents.get(alarmId));
		this.alarmIntents.remove(alarmId);
	}

	/**
	 * Sets the alarm for the earliest future notify time among all schedules. A negative or past
	 * time is skipped, e.g. notify times of -1, now-5s and now+10min give now+10min. When none is
	 * in the future no new alarm is set.
	 */
	private void scheduleNextAlarm() {
		long wakeuptime = Long.MAX_VALUE;
		long now = System.currentTimeMillis();
		Iterator it = this.schedules.values().iterator();
		while (it.hasNext()) {
			Schedule schedule = (Schedule) it.next();
			long time = schedule.nextNotifyTime(now);
			
			if (DebugLog.isEnabled()) {
				if (time < 0) {
					DebugLog.debugLog("SchedulePlanner", schedule.getInfo().getTitle() + " next time none");
				} else {
					SimpleDateFormat df = new SimpleDateFormat("MM/dd HH:mm:ss", Locale.getDefault());
					DebugLog.debugLog("SchedulePlanner", schedule.getInfo().getTitle() + " next time " + df.format(new Date(time)));
				}
			}

			// 現在時刻より未来に限る
			if (time <= System.currentTimeMillis()) continue;
			if (time < wakeuptime) wakeuptime = time;
		}
		if (wakeuptime < Long.MAX_VALUE) {
			setAlarm(ACTION_SCHEDULE_CHANGED, wakeuptime);
		}
	}

	/**
	 * Returns INVISIBLE when no schedule is in the foreground or background, hintPriority when at
	 * least one is in the foreground, otherwise BACKGROUND. The first schedule after sorting
	 * becomes currentScheduleId and its info, special and countdown flags are written to
	 * AppPreferences.
	 */
	private SpeechPriority chooseDisplayState(SpeechPriority hintPriority) {
		SpeechPriority priority = SpeechPriority.BACKGROUND;

		List candidates = new ArrayList();
		for (Iterator i = this.schedules.values().iterator(); i.hasNext();) {
			Schedule schedule = (Schedule) i.next();

			switch (schedule.getDisplayState()) {
			case FOREGROUND:
				candidates.add(schedule);
				priority = hintPriority;
				break;
			case BACKGROUND:
				candidates.add(schedule);
				break;
			default:
				break;
			}
		}
		if (candidates.isEmpty()) return SpeechPriority.INVISIBLE; // 表示対象がなければ非表示

		this.scheduleComparator.setBaseTime(System.currentTimeMillis());
		Collections.sort(candidates, this.scheduleComparator);

		Schedule selected = (Schedule) candidates.get(0);
		this.currentScheduleId = selected.getScheduleKey();

		AppPreferences config = AppPreferences.getInstance();
		config.putObject("ScheduleDisplayDataKey", selected.getInfo());
		config.putBoolean("IsSpecialScheduleDataKey", selected.isSpecial());
		config.putBoolean("IsCountdownScheduleDataKey", selected.isCountdown());

		return priority;
	}

	private void notifyWakeup() {
		DebugLog.debugLog("SchedulePlanner", "notifyWakeup");

		Calendar today = Calendar.getInstance();
		long now = today.getTimeInMillis();
		DateUtils.clearTimeOfDay(today);
		long dayBegin = today.getTimeInMillis();
		long weekAfterEnd = dayBegin + TimeUnit.DAYS.toMillis(8);

		boolean hasChanges = false;
		Iterator it = this.schedules.values().iterator();
		while (it.hasNext()) {
			Schedule s = (Schedule) it.next();
			// Only schedules whose key starts with "special" get their holiday state refreshed.
			if (!s.getScheduleKey().startsWith("special")) continue;

			if (s.applyHolidayState(now)) {
				hasChanges = true;
			}
		}

		// The display is recomputed only if some holiday state changed.
		if (hasChanges) {
			this.setPriority(chooseDisplayState(SpeechPriority.MIDDLE));
		}
	}

	private void notifyReturnHome() {
		DebugLog.debugLog("SchedulePlanner", "notifyReturnHome");

		long now = System.currentTimeMillis();
		boolean hasCandidates = false;

		Iterator it = this.schedules.values().iterator();
		while (it.hasNext()) {
			Schedule schedule = (Schedule) it.next();
			// Every schedule is asked, not just the first hit, because foregroundOneDayBefore may
			// change the state of each one.
			if (schedule.foregroundOneDayBefore(now)) hasCandidates = true;
		}
		if (hasCandidates) {
			this.setPriority(chooseDisplayState(SpeechPriority.MIDDLE));
		}
	}

	private void refreshSchedules() {
		// Without READ_CALENDAR this arms another fetch one minute later and returns.
		if (ContextCompat.checkSelfPermission(getAppContext(), android.Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
			this.setAlarm(ACTION_GET_SCHEDULE, System.currentTimeMillis()
					+ TimeUnit.MINUTES.toMillis(1));
			return;
		}

		Calendar today = Calendar.getInstance();
		long now = today.getTimeInMillis();
		// Clears the time of day to find local midnight; the millisecond field is left as it was.
		today.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today
				.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		long dayBegin = today.getTimeInMillis();

		// Loads eight days from now, ending at midnight eight days after today.
		long weekAfterEnd = dayBegin + TimeUnit.DAYS.toMillis(8);

		List alivesKeys = new ArrayList(); // <String>

		// 登録スケジュールを取得する
		ArrayList calendarevents = CalendarInstances
				.queryInstances(getAppContext(), now, weekAfterEnd);
		// A null result still lets the method go on, so all calendar-based schedules drop out of
		// the map in the removal step below and only specials remain.
		if (calendarevents != null) {
			AppPreferences config = AppPreferences.getInstance();
			for (Iterator i = calendarevents.iterator(); i.hasNext();) {
				CalendarInstances.CalendarEvent row = (CalendarInstances.CalendarEvent) i
						.next();

				String scheduleKey = row.instanceId;
				long beginTime = row.beginTime;
				long endTime = row.endTime;
				boolean allDay = row.allDay;

				// 終日予定はタイムゾーンのオフセット分を補正する
				if (allDay) {
					TimeZone tZone = TimeZone.getDefault();
					int gmtMillis = tZone.getRawOffset();

					beginTime = beginTime - gmtMillis;
					endTime = endTime - gmtMillis;
				}

				alivesKeys.add(scheduleKey);
				// Known schedules are updated in place so their selection and display state
				// survive the reload; the on-screen data is rewritten only when this one is
				// currently shown.
				if (this.schedules.containsKey(scheduleKey)) {
					Schedule schedule = (Schedule) this.schedules
							.get(scheduleKey);
					schedule.update(row.title, beginTime, endTime, allDay,
							row.rrule, row.organizer);

					// 表示中のスケジュールであれば、表示情報も合わせて更新する
					if (scheduleKey.equals(this.currentScheduleId)) {
						config.putObject("ScheduleDisplayDataKey",
								schedule.getInfo());
						config.putBoolean("IsCountdownScheduleDataKey",
								schedule.isCountdown());
					}
				} else {
					// 新しいスケジュールを追加する
					this.schedules.put(scheduleKey, new Schedule(scheduleKey,
							row.title, beginTime, endTime, allDay, row.rrule,
							row.organizer));
				}
			}
		}

		// 特別スケジュールを追加する
		List specials = this.scheduleProvider.findSpecialSchedules(System
				.currentTimeMillis(), now, weekAfterEnd);
		for (Iterator i = specials.iterator(); i.hasNext();) {
			Schedule sp = (Schedule) i.next();
			String scheduleKey = sp.getScheduleKey();

			alivesKeys.add(scheduleKey);
			// Specials replace any earlier object with the same key each time, so they carry no
			// state from one reload to the next.
			this.schedules.put(scheduleKey, sp);
		}

		// リストに存在しないIDの項目を削除する

		Iterator i = this.schedules.keySet().iterator();
		while (i.hasNext()) {
			String key = (String) i.next();
			// Any key not seen in this reload is removed, whether it came from the calendar or
			// from the special schedules.
			if (!alivesKeys.contains(key)) {
				DebugLog.debugLog("SchedulePlanner", "delete schedule : " + key);
				i.remove();
			}
		}

		// スケジュール取得延長期間のイベントを網羅する
		final long CALENDAR_MAX_SPAN = TimeUnit.DAYS.toMillis(15);
		long nextGet = weekAfterEnd;
		// Looks at the next seven days past the loaded range so the next fetch happens one week
		// before the first event there, e.g. a first event on day 12 sets the fetch for day 5.
		ArrayList extendEvents = CalendarInstances.queryInstances(
				getAppContext(), weekAfterEnd, dayBegin
						+ CALENDAR_MAX_SPAN);
		if ((extendEvents != null) && !extendEvents.isEmpty()) {
			CalendarInstances.CalendarEvent row = (CalendarInstances.CalendarEvent) extendEvents
					.get(0);
			nextGet = row.beginTime - TimeUnit.DAYS.toMillis(7);
		}

		// Falls back to a fetch eight days after today when the first event in the extra range
		// would give a time already past, or when that range is empty.
		if (nextGet < System.currentTimeMillis()) {
			// 次回取得時刻が過去になる場合は8日後に取得する
			nextGet = dayBegin + TimeUnit.DAYS.toMillis(8); // 8日後
		}

		this.setAlarm(ACTION_GET_SCHEDULE, nextGet);
	}

	/**
	 * True when every schedule that is not INVISIBLE has been selected; an empty map also gives
	 * true.
	 */
	private boolean areAllSchedulesDone() {
		for (Iterator i = this.schedules.values().iterator(); i.hasNext();) {
			Schedule schedule = (Schedule) i.next();
			switch (schedule.getDisplayState()) {
			case INVISIBLE:
				break;

			default:
				if (!schedule.isSelected()) return false;
				break;
			}
		}
		return true;
	}

	private void removeFinishedSchedules() {
		long now = System.currentTimeMillis();

		Iterator i = this.schedules.values().iterator();
		while (i.hasNext()) {
			Schedule s = (Schedule) i.next();
			// updateForTime returns true for a schedule that should be removed; the iterator
			// removes it from the map.
			if (s.updateForTime(now)) {
				if (DebugLog.isEnabled()) {
					DebugLog.debugLog("SchedulePlanner", "remove schedule " +
							s.getScheduleKey() + " : " + s.getInfo().getTitle());
				}
				i.remove();
			}
		}

	}

}
