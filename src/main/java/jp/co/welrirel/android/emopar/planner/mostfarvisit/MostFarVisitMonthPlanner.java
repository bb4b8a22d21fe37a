/*
 * Once a month, around the turn of the month, reads a monthly distance figure from the history
 * database, stores it with derived values and asks to speak it. The speak window runs from 10:00
 * on the last day of a month to 01:59 on the 1st. A MonthAlarmReceiver alarm fires at 10:00 on the
 * last day, and onResume and onIndexedFlag also trigger the update inside the window. Each update
 * stores this month's figure, its difference from last month and a running maximum in
 * AppPreferences, then may raise priority to HIGH. onMessage records the day spoken so
 * hasSpokenToday suppresses repeats for the rest of the window.
 */
package jp.co.welrirel.android.emopar.planner.mostfarvisit;

import app.model.AbstractSpeechAgent;
import app.model.OutputType;
import app.model.SpeechPriority;

import app.db.DistanceHistoryDb;
import app.db.HomesDao;

import app.environment.listener.IndexedFlagListener;
import app.environment.listener.StartStopListener;

import app.util.DebugLog;

import settings.AppPreferences;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.util.Calendar;

/**
 * 自宅から最も離れた場所への移動距離の月単位
 */
public class MostFarVisitMonthPlanner extends AbstractSpeechAgent implements StartStopListener, IndexedFlagListener {

    // ----------------------------------------------------------------------
	private MonthAlarmReceiver monthAlarm;
	private AppPreferences prefs;
    private Context context;

	// ----------------------------------------------------------------------

	/**
	 * Called from the alarm receiver and on resume.
	 */
	private void updateMonthlyDistance() {
		// -1 means no usable figure, so nothing is saved. On this path priority rises only when
		// HomesDao reports the user near home; otherwise the figures are stored and priority is
		// left as it was.
		double totalDistance = getMonthDistance();
		if (totalDistance == -1)
            return;
        saveMonthDistance(totalDistance);
        if(HomesDao.isNearHomeWithFlag(context))
		    setPriority(SpeechPriority.HIGH);
	}

    private double getMonthDistance() {
        long dateFrom = System.currentTimeMillis();
        double distanceFromHome = DistanceHistoryDb.getMonthlyDistance( context, dateFrom);
        // A -1 from the database is logged as missing data. Figures under 30000 are folded into
        // the same -1, so callers cannot tell the two cases apart.
        if (distanceFromHome == -1) {
            DebugLog.debugLog("MostFarVisitMonthPlanner", "monthly distance data is null");
            return -1;
        }
        else if (distanceFromHome < 30000.0) {
            DebugLog.debugLog("MostFarVisitMonthPlanner", "monthly distance data is too small");
            return -1;
        }
        else {
            return distanceFromHome;
        }
    }

	private double getDistanceDiff(double currentDistance) {// 先月の月間移動距離との差
		// Moves to the 1st of this month, then back one day, landing on the last day of the
		// previous month at the current time of day. For example, 15 March becomes 28 or 29
		// February, which selects February's figure; a missing figure makes the difference 0.
		Calendar calNow = Calendar.getInstance();
		calNow.set(Calendar.DAY_OF_MONTH, 1);
		calNow.add(Calendar.DATE, -1);
		long ct = calNow.getTimeInMillis();

		// 先月の月間移動距離を取得する
		double distance_last = DistanceHistoryDb
				.getMonthlyDistance(context, ct);

		// 差
		double distance_diff = (distance_last != -1) ? (currentDistance - distance_last)
				: 0;

        return distance_diff;
	}

	private long getNextAlarmTime() {
        // Yields 10:00 on the last day of a month, the earliest one still ahead. Starting from
        // tomorrow shows whether today is the last day, because then tomorrow is the 1st.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE,1);
        if (cal.get(Calendar.DAY_OF_MONTH) == 1) {
            // Today is the last day: before 10:00 step back to today, otherwise jump to next
            // month's last day. E.g. 31 January 15:00 gives 1 February, plus a month is 1 March,
            // minus a day is 28 or 29 February.
            if (cal.get(Calendar.HOUR_OF_DAY) < 10) {
                cal.add(Calendar.DATE,-1);
            }
            else {
                cal.add(Calendar.MONTH, 1);
                cal.add(Calendar.DATE, -1);
            }
        }
        else {
            // Not the last day: the 1st of tomorrow's month, plus a month, minus a day is that
            // month's last day. For example, 10 March gives 31 March.
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.add(Calendar.MONTH, 1);
            cal.add(Calendar.DATE, -1);
        }
        cal.set(Calendar.HOUR_OF_DAY, 10);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
	}

    //対象期間かどうかをチェックする
    private boolean isSpeakWindow(long currentTime) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(currentTime);
        int currentHour = cal.get(Calendar.HOUR_OF_DAY);
        int currentDay = cal.get(Calendar.DAY_OF_MONTH);
        // The window is 10:00–23:59 on the last day of a month plus 00:00–01:59 on the 1st. It
        // opens at the hour the alarm is set for.
        if (currentDay == 1) {
            if (currentHour >= 0 && currentHour <= 1) {
                return true;
            }
        }
        else {
            // Tomorrow being the 1st identifies the last day of any month, whatever its length.
            cal.add(Calendar.DATE, 1);
            if (cal.get(Calendar.DAY_OF_MONTH) == 1) {
                if (currentHour >= 10 && currentHour <= 23) {
                    return true;
                }
            }
        }
        return false;
    }

    //既に当日対象期間で発話済みかをチェックする
    private boolean hasSpokenToday(long currentTime) {
        // markSpoken stores the midnight of the day spoken, so a match with today's midnight means
        // already spoken today.
        long lastSpeakTime =  AppPreferences.getInstance().getLong("MostFarVisitMonthPlanner_KEY_VISIT_DISTANCE_SPEAK_TIME");

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(currentTime);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long startOfDayToDay = cal.getTimeInMillis();
        if (startOfDayToDay == lastSpeakTime)
            return true;

        // On the 1st, a message from the previous day (the month's last day) also counts, since
        // both days belong to one window.
        if (cal.get(Calendar.DAY_OF_MONTH) == 1) {
            cal.add(Calendar.DATE, -1);
            if (cal.getTimeInMillis() == lastSpeakTime)
                return true;
        }
        return false;
    }

    //最大値の更新チェック
    private void updateMaxDistance(double currentDistance) {
        Calendar cal = Calendar.getInstance();
        double maxDistance = 0.0;
        // Calendar.MONTH is 0-based, so January is 0. The maximum starts at 0.0, so a -1 (no data)
        // never wins.
        int thisMonthId = cal.get(Calendar.MONTH);

        //先月以前最大値を取得する
        for (int i=thisMonthId; i>=1; i--) {
            // Setting month i, day 1 and stepping back a day lands on the last day of month i−1.
            // The loop thus covers every earlier month of this year, each pass starting from the
            // previous landing date.
            cal.set(Calendar.MONTH, i);
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.add(Calendar.DATE, -1);
            long ct = cal.getTimeInMillis();
            double monthDistance = DistanceHistoryDb
                    .getMonthlyDistance(getAppContext(), ct);
            if (maxDistance < monthDistance) {
                maxDistance = monthDistance;
            }
        }

        //保存する
        prefs.putDouble("MostFarVisitMonthPlanner_KEY_VISIT_DISTANCE_MAX", maxDistance);

        // January has no earlier month this year, so this month's figure becomes the maximum.
        if (thisMonthId == 0) { //先月はない場合は今月で保存する
            prefs.putDouble("MostFarVisitMonthPlanner_KEY_VISIT_DISTANCE_MAX", currentDistance);
            prefs.putBoolean("MostFarVisitMonthPlanner_KEY_VISIT_DISTANCE_ISMAX", false);
        }
        // Before March the maximum may still grow, but ISMAX stays false. From March on, a figure
        // equal to or above the maximum sets ISMAX. E.g. in April with January–March at 40000,
        // 65000 and no data, the maximum is 65000, and 70000 sets ISMAX true.
        if (thisMonthId < 2) {//1月・2月は最大値フラグを立てない
            if ( currentDistance > prefs.getDouble("MostFarVisitMonthPlanner_KEY_VISIT_DISTANCE_MAX"))
                prefs.putDouble("MostFarVisitMonthPlanner_KEY_VISIT_DISTANCE_MAX", currentDistance);
            prefs.putBoolean("MostFarVisitMonthPlanner_KEY_VISIT_DISTANCE_ISMAX", false);
        }
        else {
            if( currentDistance >= prefs.getDouble("MostFarVisitMonthPlanner_KEY_VISIT_DISTANCE_MAX")) {
                prefs.putDouble("MostFarVisitMonthPlanner_KEY_VISIT_DISTANCE_MAX", currentDistance);
                prefs.putBoolean("MostFarVisitMonthPlanner_KEY_VISIT_DISTANCE_ISMAX", true);
            }
            else {
                prefs.putBoolean("MostFarVisitMonthPlanner_KEY_VISIT_DISTANCE_ISMAX", false);
            }
        }
    }

    /**
     * Writes four preference values: the maximum and ISMAX via updateMaxDistance, then this
     * month's total and its difference from last month.
     */
    private void saveMonthDistance(double distanceFromHome) {
        //今月より先月の差で保存
        double distance_diff = getDistanceDiff(distanceFromHome);

        //最大値の更新
        updateMaxDistance(distanceFromHome);

        //今月の距離と差を保存
        prefs.putDouble(
                "MostFarVisitMonthPlanner_KEY_VISIT_DISTANCE_TOTAL_MONTH",
                distanceFromHome);
        prefs.putDouble(
                "MostFarVisitMonthPlanner_KEY_VISIT_DISTANCE_DIFF",
                distance_diff);
    }

    //発話済みフラグを設定する
    private void markSpoken() {
        // Stored as midnight so hasSpokenToday can compare whole days.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long speaktime = cal.getTimeInMillis();
        prefs.putLong("MostFarVisitMonthPlanner_KEY_VISIT_DISTANCE_SPEAK_TIME", speaktime);
    }

    /**
     * 前回の発話確認と最大値の更新と発話優先度の設定を実施する
     */
    @Override
    public void onIndexedFlag(int track, boolean enabled) {
        // Only an enabled track 1 starts an update. Unlike the alarm path, this raises priority to
        // HIGH with no near-home check, though still gated by the window and the already-spoken
        // test.
        if ( track == 1 && enabled) {
            long currentTime = System.currentTimeMillis();
            if (isSpeakWindow(currentTime)) {
                //既に当日発話済みかを判断する
                if (hasSpokenToday(currentTime)) {
                    DebugLog.debugLog("MostFarVisitMonthPlanner", "Already spoken about week pedometer.");
                }
                else {
                    double distanceFromTo = getMonthDistance();
                    if (distanceFromTo == -1)
                        return;
                    saveMonthDistance(distanceFromTo);

                    // HighPriorityに変更する
                    setPriority(SpeechPriority.HIGH);
                }
            }
        }
    }

    // ----------------------------------------------------------------------
	// StartStopの実装
	// ----------------------------------------------------------------------

	/**
	 * @see StartStopListener#onStart()
	 */
	@Override
	public void onStart() {
	}

    /**
     * @see StartStopListener#onStop()
     */
    @Override
    public void onStop() {
        setPriority(SpeechPriority.INVISIBLE);
    }

	// ----------------------------------------------------------------------
	// AbstractSpeechAgentの実装
	// ----------------------------------------------------------------------
	@Override
	public String getAgentName() {
		return "MostFarVisitMonth";
	}

	@Override
	public void onResume() {
		super.onResume();
		// context and prefs are assigned first, because the receiver and every update path read
		// them; no other method works before onResume.
		context = getAppContext();
		prefs = AppPreferences.getInstance();

		// Registers the receiver and schedules the next last-day 10:00 alarm.
		monthAlarm = new MonthAlarmReceiver(context);
		monthAlarm.register();

        Handler handler = new Handler();
        getDispatcher().registerTypeListener("MostFarVisitMonth", this, handler);

		getDispatcher().registerListener(this, new Handler());

		// 発話対象時間帯であれば月単位移動距離を更新する
		Calendar calNow = Calendar.getInstance();
		// The update runs only inside the speak window and only if nothing was spoken there yet.
		if (isSpeakWindow(calNow.getTimeInMillis()) && !hasSpokenToday(calNow.getTimeInMillis())) {
			updateMonthlyDistance();
		}
	}

	@Override
	public void onReset() {
		monthAlarm.unregister();
		getDispatcher().unregisterListener(this);
		super.onReset();
	}

    @Override
	public void onMessage(OutputType type) {
        // markSpoken makes hasSpokenToday true for the rest of the window, so neither onResume nor
        // onIndexedFlag repeats the message.
        setPriority(SpeechPriority.INVISIBLE);
        markSpoken();
		super.onMessage(type);
	}

	// ----------------------------------------------------------------------
	// MonthAlarmReceiver
	// ----------------------------------------------------------------------

	class MonthAlarmReceiver extends BroadcastReceiver {
		private Context context;
		private AlarmManager alarmManager;
		private PendingIntent pendingIntent;

        public MonthAlarmReceiver(Context context) {
            this.context = context;
            alarmManager = (AlarmManager) context
                    .getSystemService(Context.ALARM_SERVICE);
            pendingIntent = null;
        }

        public void cancelAlarm() {
            // Nothing is pending: either no alarm was set or it has already fired.
            if (pendingIntent == null)
                return;

            alarmManager.cancel(pendingIntent);
            pendingIntent = null;
        }

		public void register() {
			context.registerReceiver(this, new IntentFilter("intent.action.emopar.alarm.mostfarvisit.month"), Context.RECEIVER_EXPORTED);
			scheduleAlarm();
		}

		public void scheduleAlarm() {
			// Cancelling first leaves at most one pending alarm from this receiver.
			cancelAlarm();

			long alarmTime = getNextAlarmTime();
			if (alarmTime > 0) {
                PendingIntent intent = PendingIntent.getBroadcast(getAppContext(), 0, new Intent("intent.action.emopar.alarm.mostfarvisit.month"), PendingIntent.FLAG_IMMUTABLE);
                // AlarmManager.RTC uses wall-clock time and does not wake the device. The
                // broadcast carries the action this receiver registered for.
                alarmManager.set(AlarmManager.RTC, alarmTime, intent);
				pendingIntent = intent;
			}
		}

		public void unregister() {
			cancelAlarm();
			context.unregisterReceiver(this);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// The fired alarm is no longer pending, so its reference is dropped before
			// rescheduling. At 10:00 on the last day, getNextAlarmTime already points to the
			// following month's last day.
			updateMonthlyDistance();
			pendingIntent = null;
			scheduleAlarm();
		}
	}
}
