/*
 * Tracks whether pedometer integration is on and, while it is, runs AlarmManager alarms that raise
 * this agent's speech priority. onResume reads the enabled state and either starts tracking or
 * hides the agent and registers it with the dispatcher. Local START and STOP broadcasts switch
 * between startTracking, which registers cycle and return-home alarms, and stopTracking, which
 * cancels them. The cycle alarm repeats every three hours until shouldScheduleTomorrow switches it
 * to a next-midnight alarm, which restarts the cycle. Every alarm also stores the average step
 * count in AppPreferences.
 */
package jp.co.welrirel.android.emopar.planner.pedometer;

import app.model.AbstractSpeechAgent;
import app.model.OutputType;
import app.model.SpeechPriority;

import app.db.HabitRepository;
import app.db.PedometerDao;

import app.environment.listener.EnvListener;
import app.environment.listener.StartStopListener;

import app.device.DeviceCapabilities;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import settings.AppPreferences;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import jp.co.welrirel.android.environment.db.data.PedometerData;

public class PedometerPlanner extends AbstractSpeechAgent implements StartStopListener {
    private static final String PREF_AVERAGE_STEP = "PedometerPlanner_KEY_AVERAGE_STEP";

    // 歩数計の動作アクション
    private static final String ACTION_PEDOMETER_START =
            "jp.co.welrirel.android.emopa.action.local.pedometer.ACTION_START";
    private static final String ACTION_PEDOMETER_STOP =
            "jp.co.welrirel.android.emopa.action.local.pedometer.ACTION_STOP";

    // アラームのアクション
    private static final String ACTION_ALARM_PEDOMETER_CYCLE =
            "intent.action.emopar.alarm.pedometer.cycle";
    private static final String ACTION_ALARM_PEDOMETER_RETURNHOME =
            "intent.action.emopar.alarm.pedometer.returnhome";
    private static final String ACTION_ALARM_PEDOMETER_TOMORROW =
            "intent.action.emopar.alarm.pedometer.tomorrow";

    /**
     * Created in onResume; its alarms and receiver registration exist only while tracking is true.
     */
    private StepAlarmReceiver alarmScheduler;
    private ActionReceiver actionReceiver;

    /**
     * Guards alarm teardown: unregisterAlarms also unregisters the receiver, which the platform
     * rejects if it was never registered.
     */
    private boolean tracking = false;
    private SensorListener sensorListener;

    @Override
    public String getAgentName() {
        return "TodayStepcount";
    }

    @Override
    public void onResume() {
        super.onResume();
        alarmScheduler = new StepAlarmReceiver(getAppContext());
        tracking = PedometerDao.isPedometerEnabled(getAppContext());
        actionReceiver = new ActionReceiver();
        actionReceiver.registerReceiver(getAppContext());
        sensorListener = new SensorListener();
        // sensorListener is registered for the "Pedometer" type whether or not tracking is on;
        // onReset removes it.
        getDispatcher().registerTypeListener("Pedometer", sensorListener, new Handler());
        // While tracking, the agent sits at BACKGROUND with no dispatcher listener; otherwise it
        // is INVISIBLE and listening.
        if (tracking) {
            startTracking();
        } else {
            setPriority(SpeechPriority.INVISIBLE);
            registerSensorListener();
        }
    }

    @Override
    public void onReset() {
        getDispatcher().unregisterListener(this);
        getDispatcher().unregisterListener(sensorListener);
        // Only tear down alarms that startTracking registered.
        if (tracking) {
            // 連携中であればアラームを停止する
            alarmScheduler.unregisterAlarms();
        }
        actionReceiver.unregisterReceiver(getAppContext());
        unregisterSensorListener();
        super.onReset();
    }

    public boolean isTracking() {
        return this.tracking;
    }

    private void startTracking() {
        // The flag is set before registering alarms so a later stopTracking or onReset knows to
        // unregister them.
        tracking = true;
        alarmScheduler.registerAlarms();
        setPriority(SpeechPriority.BACKGROUND);
        unregisterSensorListener();
    }

    private void stopTracking() {
        // Avoids unregistering alarms twice when STOP arrives while already stopped.
        if (tracking) {
            alarmScheduler.unregisterAlarms();
        }
        tracking = false;
        setPriority(SpeechPriority.INVISIBLE);
        registerSensorListener();
    }

    @Override
    public void onMessage(OutputType type) {
        super.onMessage(type);
        // After any speech output the agent returns to BACKGROUND priority.
        setPriority(SpeechPriority.BACKGROUND);

    }

    @Override
    public void onStart() {
        // Re-attaches to the dispatcher on start; onStop leaves the registration in place.
        registerSensorListener();
    }

    @Override
    public void onStop() {
        // 処理なし
    }

    private void registerSensorListener() {
        this.getDispatcher().registerListener(this, new Handler());
    }

    private void unregisterSensorListener() {
        this.getDispatcher().unregisterListener(this);
    }


    /**
     * Has no members of its own; its instance is only the handle registered for the "Pedometer"
     * type and later unregistered.
     */
    private class SensorListener implements EnvListener {

    }


    private class ActionReceiver extends BroadcastReceiver {

        public void registerReceiver(Context context) {
            IntentFilter iFilter = new IntentFilter();
            // The filter holds START and STOP whatever getPedometerStatus returns.
            if (PedometerDao.getPedometerStatus(context) == 0) {
                iFilter.addAction(ACTION_PEDOMETER_START);
                iFilter.addAction(ACTION_PEDOMETER_STOP);
            } else {
                iFilter.addAction(ACTION_PEDOMETER_START);
                iFilter.addAction(ACTION_PEDOMETER_STOP);
            }
            LocalBroadcastManager.getInstance(context)
                    .registerReceiver(this, iFilter);
        }

        /**
         * Unregisters the action broadcast receiver.
         */
        public void unregisterReceiver(Context context) {
            LocalBroadcastManager.getInstance(context)
                    .unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Both status branches map START to startTracking and STOP to stopTracking.
            if (PedometerDao.getPedometerStatus(context) == 0) {
                if (action.equals(ACTION_PEDOMETER_START)) {
                    startTracking();
                } else if (action.equals(ACTION_PEDOMETER_STOP)) {
                    stopTracking();
                }
            } else {
                if (action.equals(ACTION_PEDOMETER_START)) {
                    startTracking();
                } else if (action.equals(ACTION_PEDOMETER_STOP)) {
                    stopTracking();
                }
            }
        }
    }


    class StepAlarmReceiver extends BroadcastReceiver {
        /**
         * One PendingIntent per alarm action; all use request code 0 but differ by action, so they
         * stay distinct PendingIntents.
         */
        private Map<String, PendingIntent> pendingIntents = new HashMap<>();
        private Context context;
        private AlarmManager alarmManager;

        public StepAlarmReceiver(Context context) {
            this.context = context;
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        }

        /**
         * Does nothing when no alarm for this action is stored.
         */
        private void cancelAlarm(String action) {
            if (!pendingIntents.containsKey(action)) {
                return;
            }
            PendingIntent oldPendingIntent = pendingIntents.get(action);
            if (null == oldPendingIntent) {
                return;
            }
            alarmManager.cancel(oldPendingIntent);
            pendingIntents.remove(action);
        }

        private long getReturnHomeTime() {
            // A negative value is returned unchanged, and scheduleAlarm then skips the alarm.
            // Example: 64800 seconds gives next midnight plus 18 hours.
            long homeReturnSeconds = HabitRepository.getType3Seconds(getAppContext());
            if (homeReturnSeconds >= 0) {
                homeReturnSeconds = homeReturnSeconds * 1000L + getTomorrowTime();
            }
            return homeReturnSeconds;
        }

        private long getCycleTime() {
            // Three hours from now, 10,800,000 ms.
            return System.currentTimeMillis() + 3 * 60 * 60 * 1000L;
        }

        private long getTomorrowTime() {
            // Next local midnight; called at 23:59 it is a minute away, called just after midnight
            // it is almost a day away.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            return calendar.getTimeInMillis();
        }

        /**
         * An unknown action or negative time returns before cancelling, so any existing alarm for
         * that action stays scheduled.
         */
        private void scheduleAlarm(String action) {
            long proposeNextTime;
            if (ACTION_ALARM_PEDOMETER_CYCLE.equals(action)) {
                proposeNextTime = getCycleTime();
            } else if (ACTION_ALARM_PEDOMETER_RETURNHOME.equals(action)) {
                proposeNextTime = getReturnHomeTime();
            } else if (ACTION_ALARM_PEDOMETER_TOMORROW.equals(action)) {
                proposeNextTime = getTomorrowTime();
            } else {
                return;
            }
            if (proposeNextTime < 0) {
                return;
            }
            cancelAlarm(action);
            Intent intent = new Intent(action);
            intent.setPackage(context.getPackageName());
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                    intent,
                    PendingIntent.FLAG_IMMUTABLE);
            pendingIntents.put(action, pendingIntent);
            // set() with RTC is inexact on newer Android versions, so alarms may fire somewhat
            // later than requested.
            alarmManager.set(AlarmManager.RTC, proposeNextTime, pendingIntent);
        }

        public synchronized void registerAlarms() {
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction(ACTION_ALARM_PEDOMETER_CYCLE);
            iFilter.addAction(ACTION_ALARM_PEDOMETER_RETURNHOME);
            iFilter.addAction(ACTION_ALARM_PEDOMETER_TOMORROW);
            context.registerReceiver(this, iFilter, Context.RECEIVER_NOT_EXPORTED);

            // The tomorrow alarm is not scheduled here; it only replaces the cycle alarm when
            // shouldScheduleTomorrow says so.
            scheduleAlarm(ACTION_ALARM_PEDOMETER_CYCLE);
            scheduleAlarm(ACTION_ALARM_PEDOMETER_RETURNHOME);
        }

        public synchronized void unregisterAlarms() {
            Set<String> actionIds = pendingIntents.keySet();
            // Removes entries through the iterator, so the key set can be modified while
            // iterating.
            Iterator<String> ite = actionIds.iterator();
            while (ite.hasNext()) {
                String action = ite.next();
                if (!pendingIntents.containsKey(action)) {
                    continue;
                }
                PendingIntent oldPendingIntent = pendingIntents.get(action);
                if (null == oldPendingIntent) {
                    continue;
                }
                alarmManager.cancel(oldPendingIntent);
                ite.remove();
            }
            // Throws if the receiver is not registered, hence the tracking guard at the call
            // sites.
            context.unregisterReceiver(this);
        }

        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            // When average data is null the stored average keeps its previous value, and null is
            // passed to shouldScheduleTomorrow.
            PedometerData averageStepData = PedometerDao.getAverageData(this.context);
            if (null != averageStepData) {
                AppPreferences.getInstance().putInt(PREF_AVERAGE_STEP, averageStepData.getStep());
            }
            String action = intent.getAction();

            if (ACTION_ALARM_PEDOMETER_CYCLE.equals(action)) {
                // The cycle alarm is either renewed for three hours later or replaced by the
                // next-midnight alarm, never both.
                if (shouldScheduleTomorrow(averageStepData)) {
                    scheduleAlarm(ACTION_ALARM_PEDOMETER_TOMORROW);
                } else {
                    scheduleAlarm(ACTION_ALARM_PEDOMETER_CYCLE);
                }
            } else if (ACTION_ALARM_PEDOMETER_RETURNHOME.equals(action)) {
                PedometerPlanner.this.setPriority(SpeechPriority.BACKGROUND);
                // Reschedules relative to the next midnight, so the return-home alarm fires once
                // per day at the same offset.
                scheduleAlarm(ACTION_ALARM_PEDOMETER_RETURNHOME);
            } else if (ACTION_ALARM_PEDOMETER_TOMORROW.equals(action)) {
                // At midnight the three-hour cycle restarts.
                scheduleAlarm(ACTION_ALARM_PEDOMETER_CYCLE);
            }
        }

    }

    /**
     * Decides whether cycle checks stop until midnight and raises priority to MIDDLE with value 75
     * when they do. With proactive talk, the trigger is an achievement rate strictly above 80, so
     * exactly 80 keeps cycling. Otherwise, with step reaction, today's steps must exceed the
     * average, e.g. average 4000 and today 4500. If neither capability is supported, it always
     * returns false.
     */
    private boolean shouldScheduleTomorrow(PedometerData pedometerData) {
        // 次回のアラームを翌日に切り替えるかどうかを判定する
        boolean scheduleTomorrow;
        if (DeviceCapabilities.isProactiveTalkSupported()) {
            // 目標の達成率が80%を超えているかどうかを判断する
            scheduleTomorrow = PedometerDao.getAchievementRate(getAppContext(), 0) > 80;
            int priority = 75;
            if (scheduleTomorrow) {
                // 80%を超えた場合は中優先度で発話する
                setPriorityWithValue(SpeechPriority.MIDDLE, priority);
            }
        } else {
            scheduleTomorrow = false;
            // 反応する歩数機能のみとなる場合、アラーム受取間隔は3hとなる
            // 一定間隔で自分ので歩数の増加値を判断する
            if (DeviceCapabilities.isStepReactionSupported()) {
                PedometerData todayStepData = PedometerDao.getTodayData(getAppContext());
                // Either record missing means no comparison is made and the cycle continues.
                if (null != pedometerData && null != todayStepData) {
                    if (pedometerData.getStep() < todayStepData.getStep()) {
                        // 一定時間に比べて、現在の歩数は増加した場合
                        setPriorityWithValue(SpeechPriority.MIDDLE, 75);
                        scheduleTomorrow = true;
                    }
                }
            }
        }
        return scheduleTomorrow;
    }


}
