/*
 * Publishes which greeting type applies in the current hour window by writing it under the shared
 * "GreetingDataKey" preference and setting a matching speech priority. On resume it registers its
 * receiver and arms an alarm for the next window boundary. Each firing recomputes the type and
 * arms the following boundary, so the chain runs until onReset cancels it. A progress report or a
 * message clears the type to None until the next boundary.
 */
package jp.co.welrirel.android.emopar.planner.greeting;

import app.model.AbstractSpeechAgent;
import app.model.OutputType;
import app.model.SpeechPriority;

import app.util.DebugLog;

import greeting.GreetingModule;

import settings.AppPreferences;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class GreetingPartialPlanner extends AbstractSpeechAgent {

	private static final String ALARM_GREETING_PARTIAL = "jp.co.welrirel.android.emopar.intent.action.alarm_greeting_partial";

	private AlarmManager alarmManager;
	private PendingIntent alarmIntent;

	@Override
	public String getAgentName() {
		return "Greeting";
	}

	@Override
	public void onResume() {
		super.onResume();
		getAppContext().registerReceiver(alarmReceiver, new IntentFilter(ALARM_GREETING_PARTIAL), Context.RECEIVER_EXPORTED);

		alarmManager = (AlarmManager) getAppContext().getSystemService(Context.ALARM_SERVICE);
		// Request code 0 with the same action gives the same PendingIntent token each time, so the
		// cancel calls in scheduleNextGreeting and onReset remove the earlier alarm.
		alarmIntent = PendingIntent.getBroadcast(getAppContext(), 0, new Intent(ALARM_GREETING_PARTIAL), PendingIntent.FLAG_IMMUTABLE);
		scheduleNextGreeting();
	}

	@Override
	public void onReset() {
		getAppContext().unregisterReceiver(alarmReceiver);
		alarmManager.cancel(alarmIntent);
		super.onReset();
	}

	private BroadcastReceiver alarmReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The hour now falls in the next window, so rescheduling here picks the next type and
			// a later boundary, which keeps the chain going.
			if(ALARM_GREETING_PARTIAL.equals(intent.getAction())){
				scheduleNextGreeting();
			}
		}
	};

	private void scheduleNextGreeting() {
		Calendar calNow = Calendar.getInstance();
		int hour = calNow.get(Calendar.HOUR_OF_DAY);

		// next is the same Calendar object as calNow, not a copy, so the sets below move the
		// current time forward to the boundary.
		Calendar next = calNow;
		GreetingModule.GreetingType type;

		if (2 <= hour && hour < 5) {
			type = GreetingModule.GreetingType.None;
			next.set(Calendar.HOUR_OF_DAY, 5);
		}
		else if (5 <= hour && hour < 10) {
			type = GreetingModule.GreetingType.Morning;
			next.set(Calendar.HOUR_OF_DAY, 10);
		}
		else if (10 <= hour && hour < 11) {
			type = GreetingModule.GreetingType.None;
			next.set(Calendar.HOUR_OF_DAY, 11);
		}
		else if (11 <= hour && hour < 12) {
			type = GreetingModule.GreetingType.DayTime;
			next.set(Calendar.HOUR_OF_DAY, 12);
		}
		else if (12 <= hour && hour < 22) {
			type = GreetingModule.GreetingType.None;
			next.set(Calendar.HOUR_OF_DAY, 22);
		}
		else {
			if (22 <= hour) {
				next.add(Calendar.DAY_OF_YEAR, 1);
			}
			type = GreetingModule.GreetingType.BeforeSleep;
			next.set(Calendar.HOUR_OF_DAY, 2);
		}

		// Zeroing the smaller fields makes the alarm fire exactly on the hour instead of at the
		// current minutes past it.
		next.set(Calendar.MINUTE, 0);
		next.set(Calendar.SECOND, 0);
		next.set(Calendar.MILLISECOND, 0);

		AppPreferences.getInstance().put("GreetingDataKey", type.getValue());
		setPriority(type == GreetingModule.GreetingType.None ? SpeechPriority.INVISIBLE: SpeechPriority.HIGH);

		// Cancelling first leaves only one pending alarm even if this runs again before the
		// previous alarm fires.
		alarmManager.cancel(alarmIntent);
		alarmManager.set(AlarmManager.RTC, next.getTimeInMillis(), alarmIntent);

		if (DebugLog.isEnabled()) {
			DebugLog.debugLog("GreetingPartialPlanner", "update to " + type + ", set next alarm to " + new SimpleDateFormat("MM/dd HH:mm:ss", Locale.US).format(new Date(next.getTimeInMillis())));
		}
	}

	@Override
	public void onProgress(int progress) {
		// Treats the current window's greeting as spent; None and INVISIBLE stay in place until
		// the next boundary alarm rewrites them.
		AppPreferences.getInstance().put("GreetingDataKey", GreetingModule.GreetingType.None.getValue());
		setPriority(SpeechPriority.INVISIBLE);
	}

	@Override
	public void onMessage(OutputType ot) {
		AppPreferences.getInstance().put("GreetingDataKey", GreetingModule.GreetingType.None.getValue());
		setPriority(SpeechPriority.INVISIBLE);
	}
}
