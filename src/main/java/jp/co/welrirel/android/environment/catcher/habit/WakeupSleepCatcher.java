/*
 * Records wake-up and sleep habits from incoming events and keeps one RTC alarm inside the wake-up
 * time slot. Events reach onNamedBundle from sensor catchers, from onBegin and from
 * onStatusChanged. In the morning, the first event with no wake-up candidate records a wake-up and
 * dispatches it. At night, each qualifying event overwrites the sleep candidate time, and onStop
 * turns the last candidate into a sleep record. The alarm receiver and time or timezone broadcasts
 * only recompute the alarm; start and stop also record habit codes 9 and 10 with the current time.
 */
package jp.co.welrirel.android.environment.catcher.habit;

import app.db.HomesDao;
import app.db.HabitRepository;

import app.citycode.HabitExplorer;

import app.environment.listener.StatusListener;
import app.environment.listener.BeginEndListener;
import app.environment.listener.NamedBundleListener;
import app.environment.listener.StartStopListener;

import app.device2.BuildCheck;
import app.device2.Logger2;

import app.habit.HabitRecorder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.co.welrirel.android.environment.catcher.AbstractCatcher;
import jp.co.welrirel.android.environment.db.contact.HabitData;

/*
 * 起床・活動停止時刻カッチャ
 */
public class WakeupSleepCatcher extends AbstractCatcher implements NamedBundleListener, StatusListener, StartStopListener, BeginEndListener {

	/**
	 * Assigned in onCatcherStart; setAlarm uses it without a null check, so alarms can only be set
	 * after start.
	 */
	private AlarmManager alarmManager;

	/*
	 * 起床時間指定用のアラーム
	 */
	private BroadcastReceiver wakeupReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The alarm records nothing; it only re-arms itself, at the slot start or slot end as
			// scheduleNextAlarm decides.
			scheduleNextAlarm();
		}
	};

	/**
	 * HabitRepository returns -1 when no habit 1 record exists since now; any other value counts
	 * as a wake-up.
	 */
	private boolean hasWakeupEvent() {
		long now = System.currentTimeMillis();
		long time = HabitRepository.getLatestHabitTimeSince(getContext(), 1, now);
		if (-1 != time) {
			return true;
		}
		return false;
	}

	/**
	 * slot[0] and slot[1] give the start hour and minute of time slot 1, and slot[2] and slot[3]
	 * its end; the alarm for today's date at that time replaces any earlier one.
	 */
	private void setAlarm(boolean isWakeup) {
		Intent intent = new Intent("jp.co.welrirel.android.environment.catcher.wakeup.ACTION_ALARM");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
		alarmManager.cancel(pendingIntent);

		// 時間枠の取得
		int[] slot = HabitExplorer.getTimeSlot(1);
		Calendar cal = Calendar.getInstance();
		long now = System.currentTimeMillis();
		cal.setTimeInMillis(now);
		if (isWakeup) {
			cal.set(Calendar.HOUR_OF_DAY, slot[0]);
			cal.set(Calendar.MINUTE, slot[1]);
		} else {
			cal.set(Calendar.HOUR_OF_DAY, slot[2]);
			cal.set(Calendar.MINUTE, slot[3]);
		}
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		long time = cal.getTimeInMillis();
		// Example: now 08:00 with a slot start of 06:30; today's 06:30 has passed, so 86,400,000
		// ms are added and the alarm fires at 06:30 tomorrow.
		if (now >= time) {
			time += 60L * 60 * 24 * 1000;
		}
		// RTC does not wake the device; the broadcast is delivered once the device is awake.
		alarmManager.set(AlarmManager.RTC, time, pendingIntent);
		Logger2.debug(getTag(), "setAlarm@" + DateFormat.format("yyyy/MM/dd HH:mm", time));
	}

	/**
	 * アラームをセットする.<br>
	 * 朝の時間帯でまだ起床記録がない場合はsetAlarm(false)、それ以外はsetAlarm(true)でセットします
	 */
	private void scheduleNextAlarm() {
		long now = System.currentTimeMillis();
		// In the morning with no wake-up recorded yet, the alarm goes to the slot end; otherwise
		// it goes to the slot start.
		if(HabitExplorer.isMorning(now) && !hasWakeupEvent()) {
			setAlarm(false);
		} else {
			setAlarm(true);
		}
	}

	public static String getTag() {
		return "Wakeup";
	}

	@Override
	public void onBegin() {
		Bundle bundle = new Bundle();
		// Sends an "Alarm"-typed event with an empty bundle down the same path as sensor events;
		// onStatusChanged does the same with "PutDown".
		onNamedBundle("Alarm", bundle);
	}

	@Override
	public void onStart() {
		// do nothing
	}

	@Override
	public void onStatusChanged(int status) {
		Bundle bundle = new Bundle();
		onNamedBundle("PutDown", bundle);
	}

	@Override
	protected int onCatcherStart() {
		// init variables
		Handler handler = new Handler();
		this.alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);

		// Habit code 9 is recorded at each start, with no action.
		new HabitRecorder(getContext()).recordHabit(9, System.currentTimeMillis(), null, 0);
		// register sensor
		IntentFilter filter = new IntentFilter();
		filter.addAction("jp.co.welrirel.android.environment.catcher.wakeup.ACTION_ALARM");
		getContext().registerReceiver(wakeupReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		IntentFilter filterChanged = new IntentFilter();
		filterChanged.addAction("jp.co.welrirel.android.emopa.action.local.ACTION_TIME_CHANGED");
		filterChanged.addAction("jp.co.welrirel.android.emopa.action.local.ACTION_TIMEZONE_CHANGED");
		// The same receiver also gets local time and timezone change broadcasts, so the alarm is
		// recomputed after a clock change. This is also why onCatcherStop unregisters it twice.
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(wakeupReceiver, filterChanged);

		List<String> sensors = new ArrayList<>();
		sensors.add("Battery");
		sensors.add("Grip");
		sensors.add("Alarm");
		if (BuildCheck.isDisabled()) {
			sensors.add("HomeKey");
			sensors.add("TormeVan");
			sensors.add("Light");
		}
		getSensor().unregisterCatchers(sensors, this, handler);
		getSensor().unregisterAll(this, handler);

		// The first alarm is armed only after both receivers are registered.
		scheduleNextAlarm();
		return super.onCatcherStart();
	}

	@Override
	protected int onCatcherStop() {
		// unregister sensor
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(wakeupReceiver);
		getContext().unregisterReceiver(wakeupReceiver);
		getSensor().stopAllCatchers(this);
		// Habit code 10 is recorded at each stop, after the receivers are removed.
		new HabitRecorder(getContext()).recordHabit(10, System.currentTimeMillis(), null, 0);
		return super.onCatcherStop();
	}

	@Override
	public void onEnd() {
		// do nothing
	}

	@Override
	public void onStop() {
		// insert sleep record
		new HabitRecorder(getContext()).recordHabit(4, HabitData.getCandidateTime(getContext(), 4), HabitData.getCandidateTrigger(getContext(), 4), 0);
		// Cleared after use, so a later onStop records only a candidate set after this one.
		HabitRepository.resetCandidateTime(getContext(), 4);
	}

	@Override
	public void onNamedBundle(String type, Bundle bundle) {
		// Battery events whose event_type is 4, or is missing and read as the default 4, are
		// ignored entirely, for both wake-up and sleep.
		if ("Battery".equals(type) &&
				(bundle.getInt("event_type", 4) == 4)) {
			return;
		}

		// now is shared by the morning and night checks; each morning event, recorded or not, also
		// re-arms the alarm at the slot start through setAlarm(true).
		long now = System.currentTimeMillis();
		// 起床時間
		if (HabitExplorer.isMorning(now)) {
			// 1番目だけ登録
			if (-1 == HabitRepository.getCandidateTime(getContext(), 1, now)) {
				// Only the first morning event records a wake-up; once a habit 1 candidate time
				// exists for now, later events skip this block.
				String action;
				// Near any home, the action comes from the bundle's EventAction, or "" if absent;
				// away from home it is "action_out_home".
				if (HomesDao.isNearAnyHome(getContext())) {
					action = bundle.getString("EventAction", "");
				} else {
					action = "action_out_home";
				}
				new HabitRecorder(getContext()).recordHabit(1, now, action, 0);

				Bundle sendBundle = new Bundle();
				// The dispatched EventAction is the event type, such as "Grip", not the action
				// recorded above.
				sendBundle.putString("EventAction", type);
				Logger2.debug(getTag(), "wakeup. reason " + type);
				dispatchEvent(getTag(), sendBundle);
			}
			// アラームの更新
			setAlarm(true);
		}

		// 就寝時間
		if ("Light".equals(type) &&
				(bundle.getInt("LightDetection.EventType") != 1)) {
			// The Light filter sits after the morning block, so any Light event can still count as
			// a wake-up; only LightDetection.EventType 1 reaches the sleep check, and a missing
			// key reads as 0.
			return;
		}
		if (HabitExplorer.isNightTime(now)) {
			Logger2.debug(getTag(), "[TYPE:" + type + "] update sleep candidate");
			// Overwritten on every qualifying night event, so the latest one wins when onStop
			// records it.
			HabitRepository.setCandidateTime(getContext(), 4, now, "vellanix_stop");
		}
	}

}
