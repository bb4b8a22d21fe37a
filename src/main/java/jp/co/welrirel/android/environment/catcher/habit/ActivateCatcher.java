/*
 * Tracks an on/off activate state that flips at two daily times found by HabitExplorer: kind 1
 * activates and kind 2 deactivates. onCatcherStart registers the alarm receiver, works out the
 * current state from which time comes next, and arms one alarm for each kind. Each later alarm
 * toggles the stored flag through applyState. applyState persists the flag under KeyIsActivate,
 * re-arms that kind's alarm, logs the change and dispatches it. onCatcherStop removes the receiver
 * and cancels both alarms.
 */
package jp.co.welrirel.android.environment.catcher.habit;

import app.util.AlarmScheduler;
import app.util.EmopaLogFile;
import app.util.EventLogger;

import app.device2.Logger2;

import app.citycode.HabitExplorer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.co.welrirel.android.environment.catcher.AbstractCatcher;

/*
 * アクティベートカッチャ
 */
public class ActivateCatcher extends AbstractCatcher {

	/**
	 * Both alarm actions land here, and the flag is inverted rather than set from the action, so
	 * the stored value only stays correct while the alarms alternate.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean oldState = getBoolean("KeyIsActivate", false);
			// Asks for a delayed reschedule, so an alarm arriving close to its own target is not
			// re-armed for that same moment.
			applyState(!oldState, true);
		}
	};

	/**
	 * Re-arms only the alarm of the state just entered: after an activation the next activation
	 * alarm is set, and the deactivation alarm keeps its earlier schedule.
	 */
	private void applyState(boolean isActivate, boolean isDelayed) {
		Logger2.debug(getTag(), "state change to " + (isActivate ? "Activate" : "Deactivate"));
		putBoolean("KeyIsActivate", isActivate);
		scheduleAlarm(isActivate, isDelayed);

		EventLogger.logMessage("[Habit] " + (isActivate ? "Activate" : "Deactivate"));
		EmopaLogFile.logOneValue(isActivate ? 4 : 5);

		Bundle bundle = new Bundle();
		bundle.putBoolean("KeyIsActivate", isActivate);
		dispatchEvent(getTag(), bundle);
	}

	public static String getTag() {
		return "Activate";
	}

	/**
	 * アラームの登録
	 * @param isActivate Activate登録時はtrue、Deactivate登録時はfalse
	 * @param isDelayed アラームにズレを作るときはtrue
	 */
	private void scheduleAlarm(boolean isActivate, boolean isDelayed) {
		long now = System.currentTimeMillis();
		// Kind 1 is looked up when activating and kind 2 when deactivating, matching the action
		// chosen below.
		long nextTimeTarget = HabitExplorer.nextTimeOfDay(isActivate ? 1 : 2, now);

		// 直近の時間が10分以内なら10分ズラす
		if (isDelayed && nextTimeTarget - now < 10 * DateUtils.MINUTE_IN_MILLIS) {
			// Example: now 06:55 and target 07:00 leave 5 minutes, under ten, so the search starts
			// again from 07:05, past the 07:00 target.
			nextTimeTarget = HabitExplorer.nextTimeOfDay(isActivate ? 1 : 2, now + 10 * DateUtils.MINUTE_IN_MILLIS);
		}

		if (Logger2.isEnabled()) {
			SimpleDateFormat format = new SimpleDateFormat("MM/dd HH:mm:ss", Locale.US);
			Logger2.debug(getTag(), "next alarm is " + format.format(new Date(nextTimeTarget)));
		}

		AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
		if (alarmManager != null) {
			String action = isActivate ? "jp.co.welrirel.android.emopar.intent.activate.ACTION_ALARM_ACTIVATE" : "jp.co.welrirel.android.emopar.intent.activate.ACTION_ALARM_DEACTIVATE";
			Intent intent = new Intent(action);
			// The action and request code 0 identify the alarm, so the cancel below removes any
			// alarm already armed for this kind before the new one is set.
			PendingIntent pendntIntent = PendingIntent.getBroadcast(getContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
			alarmManager.cancel(pendntIntent);
			AlarmScheduler.schedule(alarmManager, AlarmManager.RTC_WAKEUP, nextTimeTarget, pendntIntent);
		}
	}

	/**
	 * アラームをキャンセルする
	 */
	private void cancelAlarms() {
		// Rebuilds PendingIntents equal to those made in scheduleAlarm (same action, code 0), so
		// both kinds are cancelled whatever the current state.
		AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
		if (alarmManager != null) {
			Intent activateIntent = new Intent("jp.co.welrirel.android.emopar.intent.activate.ACTION_ALARM_ACTIVATE");
			PendingIntent pendingActivateIntent = PendingIntent.getBroadcast(getContext(), 0, activateIntent, PendingIntent.FLAG_IMMUTABLE);
			alarmManager.cancel(pendingActivateIntent);
			Intent deactivateIntent = new Intent("jp.co.welrirel.android.emopar.intent.activate.ACTION_ALARM_DEACTIVATE");
			PendingIntent pendingDeactivateIntent = PendingIntent.getBroadcast(getContext(), 0, deactivateIntent, PendingIntent.FLAG_IMMUTABLE);
			alarmManager.cancel(pendingDeactivateIntent);
		}
	}

	@Override
	protected int onCatcherStart() {
		// アラームのレシーバを登録
		IntentFilter filter = new IntentFilter();
		filter.addAction("jp.co.welrirel.android.emopar.intent.activate.ACTION_ALARM_ACTIVATE");
		filter.addAction("jp.co.welrirel.android.emopar.intent.activate.ACTION_ALARM_DEACTIVATE");
		// Registered before the alarms below are armed; onCatcherStop unregisters it.
		getContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);

		// 状態とアラームのセット
		long now = System.currentTimeMillis();
		long nextActivateTime = HabitExplorer.nextTimeOfDay(1, now);
		// Active when the next deactivation comes before the next activation. Example: activation
		// at 07:00, deactivation at 22:00, now 12:00: the next deactivation is 22:00 today and the
		// next activation is 07:00 tomorrow, so the state is active.
		boolean isActivate = HabitExplorer.nextTimeOfDay(2, now) < nextActivateTime ? true : false;
		// No delay at start: the current state's alarm is armed for its next occurrence even if
		// that is minutes away.
		applyState(isActivate, false);
		// Also arms the opposite kind, so after start both the activation and deactivation alarms
		// are pending.
		scheduleAlarm(!isActivate, false);
		return super.onCatcherStart();
	}

	@Override
	protected int onCatcherStop() {
		// アラームのレシーバを解除
		getContext().unregisterReceiver(receiver);
		// 登録したアラームをキャンセル
		cancelAlarms();
		return super.onCatcherStop();
	}

}
