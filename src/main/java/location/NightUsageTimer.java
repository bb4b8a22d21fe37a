/*
 * Adds night time to the elapsed-time score. While the screen is off, whether from a local
 * SCREEN_OFF broadcast or the power state at construction, the run is timed. For each run that is
 * counted, its part between 0:00 and 6:00 local time is weighted by nightWeight.
 * pendingNightSeconds holds the night share of the run in progress and is recomputed each time the
 * score is read. committedNightSeconds sums the night share of finished runs. destroy unregisters
 * the local receiver.
 */
package location;

import app.util.EventLogger;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class NightUsageTimer extends ElapsedTimer {
	private float nightWeight;
	private int committedNightSeconds;
	private int pendingNightSeconds;
	/**
	 * A screen-off broadcast starts the timer, and a screen-on broadcast stops it, committing the
	 * run if it met the threshold.
	 */
	private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("jp.co.welrirel.android.emopa.action.local.SCREEN_OFF".equals(intent.getAction())) {
				start();
				EventLogger.logScreenOff();
			} else if ("jp.co.welrirel.android.emopa.action.local.SCREEN_ON".equals(intent.getAction())) {
				stop();
				EventLogger.logScreenOn();
			}
		}
	};
	private Context context;

	public NightUsageTimer(Context context, int thresholdSeconds, float weight, float nightWeight) {
		super(thresholdSeconds, weight);
		this.nightWeight = nightWeight;
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// A timer created while the screen is already off starts at once, since no SCREEN_OFF
		// broadcast will come for that period.
		boolean isScreenOn = pm.isScreenOn();
		if (!isScreenOn) {
			start();
		}
		this.context = context;
		registerScreenReceiver(context);
	}

	/**
	 * Moves the calendar to the next hour:00:00.000, on the same day if the hour is still ahead
	 * and otherwise one day later. With hour 6, 23:30 becomes 6:00 the next day and 5:10 becomes
	 * 6:00 the same day.
	 */
	private void setNextHour(Calendar calendar, int hour) {
		if (calendar.get(Calendar.HOUR_OF_DAY) >= hour) {
			calendar.setTimeInMillis(calendar.getTimeInMillis() + TimeUnit.DAYS.toMillis(1));
		}
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
	}

	// counts the seconds between 0:00 and 6:00 in the period, one night per call
	private void countNightSeconds(Calendar startTime, Calendar endTime) {
		Calendar morning = (Calendar) startTime.clone();
		setNextHour(morning, 6);

		Calendar periodEnd;
		int t2;
		if (morning.after(endTime)) {
			periodEnd = endTime;
			t2 = endTime.get(Calendar.HOUR_OF_DAY);
		} else {
			periodEnd = morning;
			t2 = morning.get(Calendar.HOUR_OF_DAY) - 1;
		}

		int t1 = startTime.get(Calendar.HOUR_OF_DAY);

		// A start that is already inside the night counts from the start itself; otherwise
		// counting begins at the next midnight.
		if (t1 >= 0 && t1 < 6) {
			pendingNightSeconds += secondsBetween(periodEnd, startTime);
		} else if (t2 >= 0 && t2 < 6) {
			Calendar midnight = (Calendar) startTime.clone();
			setNextHour(midnight, 0);
			pendingNightSeconds += secondsBetween(periodEnd, midnight);
		}

		if (periodEnd.equals(morning)) {
			countNightSeconds(morning, endTime);
		}
	}

	private long secondsBetween(Calendar a, Calendar b) {
		return (a.getTimeInMillis() - b.getTimeInMillis()) / 1000L;
	}

	private void registerScreenReceiver(Context context) {
		IntentFilter filter = new IntentFilter();
		filter.addAction("jp.co.welrirel.android.emopa.action.local.SCREEN_ON");
		filter.addAction("jp.co.welrirel.android.emopa.action.local.SCREEN_OFF");
		LocalBroadcastManager.getInstance(context).registerReceiver(screenReceiver, filter);
	}

	private void unregisterScreenReceiver(Context context) {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(screenReceiver);
	}

	@Override
	public float getScore() {
		return super.getScore() + (committedNightSeconds + pendingNightSeconds) * nightWeight;
	}

	@Override
	protected long accumulateElapsed(boolean update) {
		// Night seconds are only counted for runs that pass the threshold, so a short run adds
		// neither elapsed nor night time.
		long elapsed = super.accumulateElapsed(update);
		if (elapsed > 0) {
			Calendar start = Calendar.getInstance();
			start.setTimeInMillis(getStartedAt());
			Calendar end = Calendar.getInstance();
			// Reset before recounting from the run's start, so repeated score reads during a run
			// do not add the same night twice.
			pendingNightSeconds = 0;
			countNightSeconds(start, end);
			// On stop, the run's night share moves into the committed total.
			if (update) {
				committedNightSeconds += pendingNightSeconds;
				pendingNightSeconds = 0;
			}
		}
		return elapsed;
	}

	@Override
	public void clear() {
		super.clear();
		committedNightSeconds = pendingNightSeconds = 0;
	}

	@Override
	public void destroy() {
		unregisterScreenReceiver(context);
	}


}
