/*
 * Samples the total network traffic at fixed times of day and records and broadcasts how much
 * traffic passed since the previous sample. onCatcherStart restores the last saved total, creates
 * a Handler, registers a receiver for the alarm action and arms the first alarm. When the alarm
 * fires, the receiver posts getCatcherType to the Handler. getCatcherType computes the difference,
 * stores it, prunes old rows, dispatches a "NetworkUsage" event and arms the next one-shot alarm.
 * lastTraffic is the state shared across samples and is also persisted through NetworkUsageUtil.
 */
package jp.co.welrirel.android.environment.catcher.network;

import app.db.NetworkUsageRepository;

import app.citycode.NewsHeadlineSpeakListCreator;

import app.device2.Logger2;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;

import java.util.Calendar;

import jp.co.welrirel.android.environment.catcher.AbstractCatcher;

import network.usage.NetworkUsageUtil;

public class NetworkUsageCatcher extends AbstractCatcher {

	private NewsHeadlineSpeakListCreator manager;
	private AlarmManager alarmManager;
	private Handler handler;
	/**
	 * The total reading from the previous sample; it is the base for the next difference.
	 */
	private long lastTraffic;

	/**
	 * Returns traffic since the previous reading. For example, with a previous total of 1000 and a
	 * new total of 1500 it returns 500, and 1500 becomes the base. If the total drops, e.g. to
	 * 800, the result is clamped to 0, but 800 still becomes the new base.
	 */
	private long getDiffTraffic() {
		long traffic = getTraffic();

		// A zero reading returns 0 without saving or moving the base, so the next non-zero reading
		// is measured against the older base.
		if (0 == traffic) {
			return traffic;
		}

		long prefTraffic = lastTraffic;
		lastTraffic = traffic;
		NetworkUsageUtil.saveUsage(getContext(), traffic, System.currentTimeMillis());

		traffic -= prefTraffic;
		if (traffic < 0) {
			traffic = 0;
		}

		return traffic;
	}

	public static String getCatcherName() {
		return "NetworkUsage";
	}

	@Override
	public int onCatcherStart() {
		manager = new NewsHeadlineSpeakListCreator(getContext());
		lastTraffic = NetworkUsageUtil.restoreUsage(getContext());
		// When the restored value is negative, the current reading becomes the base, so the first
		// sample counts only traffic after start.
		if (lastTraffic < 0) {
			lastTraffic = getTraffic();
		}
		Logger2.debug("NetworkUsageCacher", "onStart prefTraffic:" + lastTraffic);
		// The Handler is bound to the thread that calls onCatcherStart. The receiver posts its work
		// there.
		handler = new Handler();

		initAlarmManager();
		// The receiver is not exported; the alarm's PendingIntent in startAlarm broadcasts the
		// same action string.
		getContext().registerReceiver(trafficReceiver,
				new IntentFilter("jp.co.welrirel.android.environment.network.intent.action.get_networkusage"),
				Context.RECEIVER_NOT_EXPORTED);

		// トラフィック通知アラーム開始
		startAlarm();

		return 0;
	}

	@Override
	public int onCatcherStop() {

		// トラフィック通知アラーム停止
		cancelAlarm();

		getContext().unregisterReceiver(trafficReceiver);

		super.onCatcherStop();
		return 0;
	}

	private final BroadcastReceiver trafficReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("jp.co.welrirel.android.environment.network.intent.action.get_networkusage")) {
				// The measurement is posted to the Handler, so it runs on the thread that called
				// onCatcherStart.
				handler.post(new Runnable() {

					@Override
					public void run() {
						// Runs the measurement; the returned value is ignored.
						getCatcherType();
					}
				});
			}
		}
	};


	/**
	 * Performs one sample. It must rearm the alarm at the end because startAlarm sets a one-shot
	 * alarm.
	 */
	@Override
	public int getCatcherType() {

		long traffic = getDiffTraffic();
		long timeStamp = System.currentTimeMillis();

		// DBに現在のトラフィックを記録
		NetworkUsageRepository.insertUsage(getContext(),
				traffic, timeStamp);

		// DBから古いデータを削除
		NetworkUsageRepository.clearOldTraffic(getContext());

		sendTrafficBroadcast(traffic, timeStamp);

		// Alarmをセットしなおす
		startAlarm();

		return 0;
	}

	private long getTraffic() {
		return manager.getTotalTraffic();
	}

	private void initAlarmManager() {
		alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
	}

	private void sendTrafficBroadcast(long traffic, long timeStamp) {
		Bundle extra = new Bundle();
		extra.putLong("TimeStamp", timeStamp);
		extra.putLong("Traffic", traffic);

		dispatchEvent(getCatcherName(),extra);
	}

	/**
	 * Returns the next slot among 6, 9, 12, 15, 18, 21 and 23 o'clock that lies after the current
	 * hour. For example, 7:30 gives 9:00 the same day, 6:00 exactly gives 9:00, 22:15 gives 23:00
	 * and 23:10 gives 6:00 the next day.
	 */
	private long getNextHour(long timeMillis) {
		Calendar calender = Calendar.getInstance();
		calender.setTimeInMillis(timeMillis);
		int hour = calender.get(Calendar.HOUR_OF_DAY);

		if (hour < 6) {
			calender.set(Calendar.HOUR_OF_DAY, 6);
		} else {
			if (hour < 9) {
				calender.set(Calendar.HOUR_OF_DAY, 9);
			} else {
				if (hour < 12) {
					calender.set(Calendar.HOUR_OF_DAY, 12);
				} else {
					if (hour < 15) {
						calender.set(Calendar.HOUR_OF_DAY, 15);
					} else {
						if (hour < 18) {
							calender.set(Calendar.HOUR_OF_DAY, 18);
						} else {
							if (hour < 21) {
								calender.set(Calendar.HOUR_OF_DAY, 21);
							} else {
								if (hour < 23) {
									calender.set(Calendar.HOUR_OF_DAY, 23);
								} else {
									calender.set(Calendar.HOUR_OF_DAY, 6);
									// Calendar.add carries the change into month and year, so 31
									// December at 23:xx gives 6:00 on 1 January.
									calender.add(Calendar.DAY_OF_YEAR, 1);
								}
							}
						}
					}
				}
			}
		}
		// Zeroing the smaller fields makes the alarm fire exactly on the hour.
		calender.set(Calendar.MINUTE, 0);
		calender.set(Calendar.SECOND, 0);
		calender.set(Calendar.MILLISECOND, 0);

		return calender.getTimeInMillis();
	}

	private void startAlarm() {
		// アラーム設定
		long nextTime = getNextHour(System.currentTimeMillis());
		// Request code 0 with the same action is what lets cancelAlarm build a matching
		// PendingIntent.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), 0,
				new Intent("jp.co.welrirel.android.environment.network.intent.action.get_networkusage"),
				PendingIntent.FLAG_IMMUTABLE);

		// setAndAllowWhileIdle sets a single alarm that may fire even while the device is idle.
		alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
				nextTime, pendingIntent);
	}

	private void cancelAlarm() {

		// アラーム停止
		PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), 0,
				new Intent("jp.co.welrirel.android.environment.network.intent.action.get_networkusage"),
				PendingIntent.FLAG_IMMUTABLE);
		alarmManager.cancel(pendingIntent);
	}
}
