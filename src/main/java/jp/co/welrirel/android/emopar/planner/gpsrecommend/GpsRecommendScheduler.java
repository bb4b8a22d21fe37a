/*
 * Drives a repeating reminder while location is off, using an AlarmManager broadcast whose delays
 * grow through alarmIntervals. GpsRecommendAlarm registers itself for the alarm action and
 * schedules the step stored in SharedPreferences. On each firing it advances and saves the step,
 * schedules the next delay and calls handleAlarmIndex, which reports INVISIBLE or MIDDLE to the
 * callback. startScheduling and setEnabled create the alarm only when location is off. Enabling
 * location, reaching the end of the intervals or calling stop releases it.
 */
package jp.co.welrirel.android.emopar.planner.gpsrecommend;

import app.model.SpeechPriority;
import app.util.DebugLog;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class GpsRecommendScheduler {

	// Delays of the successive recommendation alarms: 1h, 3h, 1 day, 2 days
	private static final long[] alarmIntervals = new long[]{
			1 * 60 * 60 * 1000,
			3 * 60 * 60 * 1000,
			24 * 60 * 60 * 1000,
			24 * 60 * 60 * 1000 * 2
	};

	/**
	 * Implemented by the planner to read location state, receive priority changes and manage the
	 * settings observer.
	 */
	interface GpsRecommendCallback {
		boolean isLocationEnabled();
		void onStateChanged(SpeechPriority priority);
		void onSettingsChanged();
		void registerSettingsObserver();
		void unregisterSettingsObserver();
	}

	/**
	 * Non-null exactly while an alarm receiver is registered; cancelAlarm releases the receiver
	 * and resets this to null.
	 */
	private GpsRecommendAlarm alarm = null;

	protected final Context context;
	protected final GpsRecommendCallback callback;

	GpsRecommendScheduler(Context context, GpsRecommendCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	/**
	 * The step index persists in the GpsRecommendHistory preferences, so a newly created alarm
	 * resumes the sequence where it stopped instead of starting again from one hour.
	 */
	private int loadAlarmIndex(){
		return context.getSharedPreferences("GpsRecommendHistory", Context.MODE_PRIVATE).getInt("AlarmIndex", 0);
	}

	private void saveAlarmIndex(int alarmIndex){
		final SharedPreferences preferences = context.getSharedPreferences("GpsRecommendHistory", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("AlarmIndex", alarmIndex);
		editor.apply();
	}

	class GpsRecommendAlarm extends BroadcastReceiver {
		private Context context;
		private AlarmManager alarmManager;
		private PendingIntent pendingIntent = null;

		public GpsRecommendAlarm(Context context) {
			this.context = context;
			context.registerReceiver(this, new IntentFilter("jp.co.welrirel.android.emopar.action.alarm.gps_recommend"), Context.RECEIVER_EXPORTED);
			alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			// The receiver is registered before the first alarm is set, so that alarm's broadcast
			// can be received.
			scheduleAlarm(loadAlarmIndex());
		}

		private void cancelPendingAlarm() {
			if (pendingIntent == null) {
				return;
			}
			DebugLog.debugLog("GpsRecommendPlannerExpanse", "cancel alarm");
			alarmManager.cancel(pendingIntent);
			pendingIntent = null;
		}

		private void scheduleAlarm(int index) {
			// Indexes outside 0..3 schedule nothing; this is how the sequence ends after the
			// two-day step.
			if (!(0 <= index) || !(alarmIntervals.length > index)) {
				return;
			}

			cancelPendingAlarm();

			final long threshold = System.currentTimeMillis() + alarmIntervals[index];
			final Intent intent = new Intent("jp.co.welrirel.android.emopar.action.alarm.gps_recommend");
			// Every alarm uses the same request code and intent, and the previous one is cancelled
			// first, so this receiver has at most one alarm pending.
			pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

			if (DebugLog.isEnabled()) {
				SimpleDateFormat format = new SimpleDateFormat("MM/dd HH:mm:ss", Locale.getDefault());
				DebugLog.debugLog("GpsRecommendPlannerExpanse", "set next alarm index " + index + ", " + format.format(new Date(threshold)));
			}

			// RTC does not wake the device, so an alarm due during sleep is delivered when the
			// device next wakes.
			alarmManager.set(AlarmManager.RTC, threshold, pendingIntent);
		}

		public void release() {
			cancelPendingAlarm();
			context.unregisterReceiver(this);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast arriving while no alarm is pending is ignored, so only alarms this
			// object scheduled advance the index.
			if (pendingIntent == null) {
				return;
			}
			pendingIntent = null;

			// Example: the firing of the one-hour alarm saves index 1 and schedules three hours.
			// The firing of the two-day alarm saves 4, schedules nothing and ends the sequence in
			// handleAlarmIndex.
			int nextIndex = loadAlarmIndex() + 1;
			DebugLog.debugLog("GpsRecommendPlannerExpanse", "alarm fired. " + nextIndex + " times");
			saveAlarmIndex(nextIndex);

			scheduleAlarm(nextIndex);

			handleAlarmIndex(nextIndex);
		}
	}

	private void cancelAlarm() {
		if (alarm != null) {
			alarm.release();
			alarm = null;
		}
	}

	private void handleAlarmIndex(int index) {
		// Past the last interval the receiver is released, but the callback below still receives
		// one final state.
		if (!(alarmIntervals.length > index)) {
			cancelAlarm();
		}
		if (callback != null) {
			// If location was turned on meanwhile, the reminder is hidden and the alarms end;
			// otherwise the agent is raised to MIDDLE.
			if (callback.isLocationEnabled()) {
				callback.onStateChanged(SpeechPriority.INVISIBLE);
				cancelAlarm();
			} else {
				callback.onStateChanged(SpeechPriority.MIDDLE);
			}
		}
	}

	/**
	 * Unlike setEnabled, this keeps the saved index, so a resume continues an earlier sequence.
	 */
	protected void startScheduling(boolean locationEnabled) {
		if (locationEnabled) {
			return;
		}

		if (alarm == null) {
			alarm = new GpsRecommendAlarm(context);
		}
	}

	protected void setEnabled(boolean isLocationEnabled) {
		if (isLocationEnabled) {
			cancelAlarm();
		} else {
			// A fresh off state restarts from the one-hour delay, but an alarm that already exists
			// keeps its current pending alarm.
			saveAlarmIndex(0);
			if (alarm == null) {
				alarm = new GpsRecommendAlarm(context);
			}
		}
	}

	protected void stop() {
		cancelAlarm();
	}
}
