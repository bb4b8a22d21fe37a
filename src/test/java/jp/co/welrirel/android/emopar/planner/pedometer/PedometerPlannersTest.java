/*
 * Registers the five pedometer-related planner classes on a real PlannerManager and steers them
 * with local broadcasts and by firing the alarms they schedule on Robolectric's shadow alarm
 * manager. A stub content provider behind the planners serves one row from a shared map under two
 * authorities. Each test calls startPlanners first and destroys the manager last. The helpers find
 * an alarm by its action suffix, fire it by cancelling and sending its PendingIntent, and read a
 * planner's priority from the manager's map keyed by agent name. Changing a map value before a
 * broadcast or alarm changes what the planners read next.
 */
package jp.co.welrirel.android.emopar.planner.pedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import app.device2.LorroDorManager;
import app.model.PlannerManager;
import app.model.SpeechPriority;
import jp.co.welrirel.android.emopar.planner.healthsupport.UsedCaloriesPlanner;

/**
 * The pedometer planners, started by the planner manager: the pedometer's start, stop and reset
 * hour broadcasts (as BroadcastRepeaterCatcher repeats them in the app) arm and cancel their
 * alarms, and each alarm, when it fires, raises or hides its topic and arms the next one.
 */
@RunWith(RobolectricTestRunner.class)
public class PedometerPlannersTest {

    /**
     * Prefix of the local broadcast actions; the tests append ACTION_START, ACTION_STOP or
     * ACTION_RESETTIME_CHANGED to it.
     */
    private static final String LOCAL = "jp.co.welrirel.android.emopa.action.local.pedometer.";
    /**
     * Prefix of every planner alarm action; alarm() joins it with a suffix such as
     * "pedometer.cycle" and compares the whole action of the saved intent.
     */
    private static final String ALARM = "intent.action.emopar.alarm.";
    private static final List<Class> PLANNERS = Arrays.asList(PedometerPlanner.class, PedometerGoalPlanner.class,
            PedometerWeekPlanner.class, PedometerYesterdayPlanner.class, UsedCaloriesPlanner.class);

    /** The handset's pedometer app and its settings provider: one row of these values. */
    public static class PedometerApp extends ContentProvider {
        /**
         * Static and concurrent, so both provider registrations and every test share one map.
         * setUp rewrites the fixed keys before each test, and startPlanners always sets
         * PedometerSettingInfo, so no value leaks from one test into the next.
         */
        static final Map<String, Object> VALUES = new ConcurrentHashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // With a null projection every key of the map becomes a column; a requested column
            // missing from the map yields a null cell, and the cursor always holds exactly one
            // row.
            String[] columns = projection != null ? projection : VALUES.keySet().toArray(new String[0]);
            MatrixCursor cursor = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = VALUES.get(columns[i]);
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes are dropped: insert returns null and delete and update report zero rows, so only
         * VALUES decides what the planners read.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    private final ShadowAlarmManager alarms = Shadows.shadowOf(alarmManager);
    /**
     * Assigned by startPlanners, so every test has to call that before any helper that touches the
     * manager.
     */
    private PlannerManager manager;

    @Before
    public void setUp() {
        // The providers trust a debuggable build; the release key is not at hand here.
        Shadows.shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // Both authorities are served by the same class and therefore the same static VALUES, so
        // the setting columns and the step counts come from one map.
        Robolectric.setupContentProvider(PedometerApp.class, "jp.co.welrirel.android.pedometersetting");
        Robolectric.setupContentProvider(PedometerApp.class, "jp.co.welrirel.android.pedometerapp");
        // Reset hour 0, which is why the goal and used-calories alarms are expected at 00:00 until
        // the tests move it to 5.
        PedometerApp.VALUES.put("ResetTimeInfo", 0);
        // 9000 steps against the target_value of 10000 matches achievement_rate0 of 90, the figure
        // the alarm test expects to raise today's steps to MIDDLE.
        PedometerApp.VALUES.put("steps", 9000);
        PedometerApp.VALUES.put("time", 5400);
        PedometerApp.VALUES.put("distance", 6.3f);
        PedometerApp.VALUES.put("fat", 12.0f);
        PedometerApp.VALUES.put("calorie", 320.0f);
        PedometerApp.VALUES.put("target_type", 0);
        PedometerApp.VALUES.put("target_value", 10000);
        PedometerApp.VALUES.put("achievement_rate0", 90);
        PedometerApp.VALUES.put("achievement_rate1", 70);
        // commit writes synchronously, so the flag is stored before any planner is started.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("preference_healthsupport_enable", true).commit();
    }

    private void startPlanners(boolean measuring) {
        // 0 is measuring in the settings provider
        PedometerApp.VALUES.put("PedometerSettingInfo", measuring ? 0 : 1);
        manager = new PlannerManager(context, LorroDorManager.getInstance(context));
        manager.start();
        String[] names = new String[PLANNERS.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = PLANNERS.get(i).getName();
            manager.registerPlanner(names[i], PLANNERS.get(i));
        }
        manager.stopPlanners(Arrays.asList(names));
        // Idling runs everything the manager and planners posted to the main looper, so the tests
        // see the armed alarms as soon as this returns.
        ShadowLooper.idleMainLooper();
    }

    private void sendLocal(Intent intent) {
        // LocalBroadcastManager delivers through a main-looper handler, so without the idle that
        // follows, the receivers would not have run when the assertions check.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Linear scan of the shadow schedule that returns the first alarm whose saved intent carries
     * ALARM plus the suffix, or null; alarms without a PendingIntent are skipped.
     */
    private ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.operation != null
                    && (ALARM + action).equals(Shadows.shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /** Fires the alarm as Android does: it leaves the schedule and its broadcast is sent. */
    private void fire(String action) throws Exception {
        // The alarm must be pending: with none, alarm() returns null and the cancel below throws
        // NullPointerException.
        ShadowAlarmManager.ScheduledAlarm alarm = alarm(action);
        // Cancelling before sending removes the old entry, so any alarm the planner arms while
        // handling the broadcast is the only one alarm() finds afterwards.
        alarmManager.cancel(alarm.operation);
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
    }

    private SpeechPriority priority(String agent) {
        // Null when the agent has no entry, which the tests use to mean the topic is withdrawn.
        return (SpeechPriority) manager.getPriorities().get(agent);
    }

    private static void assertAtHour(int hour, ShadowAlarmManager.ScheduledAlarm alarm) {
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(hour, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        // The trigger must lie in the next 24 hours and strictly in the future: at 13:20 with hour
        // 5, the next 05:00 is tomorrow, about 15 h 40 min ahead.
        long ahead = alarm.getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(ahead > 0 && ahead <= 24 * 3_600_000L);
    }

    private static Bundle wakeUp(int type) {
        Bundle bundle = new Bundle();
        // EventType 101 raises yesterday's report and 102 does not, as the tests below show.
        bundle.putInt("EventType", type);
        return bundle;
    }

    @Test
    public void pedometerStartArmsTheAlarmsAndStopCancelsThem() {
        // With the pedometer off, none of the four alarms is armed at start.
        startPlanners(false);
        for (String action : new String[] {"pedometer.cycle", "pedometer.goal", "pedometer.week", "usedCalories"}) {
            assertNull(action, alarm(action));
        }
        // a new reset hour while the pedometer is off arms nothing
        sendLocal(new Intent(LOCAL + "ACTION_RESETTIME_CHANGED").putExtra("ResetTimeInfo", 5));
        assertNull(alarm("pedometer.goal"));
        assertNull(alarm("usedCalories"));

        // Switched on in the provider first, so the planners find the pedometer measuring when
        // ACTION_START arrives.
        PedometerApp.VALUES.put("PedometerSettingInfo", 0);
        sendLocal(new Intent(LOCAL + "ACTION_START"));
        // The cycle alarm must be about three hours out: 3 × 3,600,000 ms, within a minute.
        long cycleAhead = alarm("pedometer.cycle").getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(Math.abs(cycleAhead - 3 * 3_600_000L) < 60_000L);
        assertAtHour(0, alarm("pedometer.goal"));
        assertAtHour(0, alarm("usedCalories"));
        // Only the weekday and hour are checked: the week alarm lands on a Sunday at 17:00.
        Calendar week = Calendar.getInstance();
        week.setTimeInMillis(alarm("pedometer.week").getTriggerAtMs());
        assertEquals(Calendar.SUNDAY, week.get(Calendar.DAY_OF_WEEK));
        assertEquals(17, week.get(Calendar.HOUR_OF_DAY));
        assertEquals(SpeechPriority.BACKGROUND, priority("TodayStepcount"));

        // While measuring, the new reset hour moves the goal and used-calories alarms to 05:00.
        sendLocal(new Intent(LOCAL + "ACTION_RESETTIME_CHANGED").putExtra("ResetTimeInfo", 5));
        assertAtHour(5, alarm("pedometer.goal"));
        assertAtHour(5, alarm("usedCalories"));

        // yesterday's report, raised by a wake-up, goes with the pedometer
        ((PedometerYesterdayPlanner) manager.findPlanner("YesterdayStepcount")).onNamedBundle("WakeUp", wakeUp(101));
        assertNotNull(alarm("pedometer.yesterday"));
        // Stopping cancels all five alarms, including yesterday's armed by the wake-up, and leaves
        // no priority in the manager's map.
        sendLocal(new Intent(LOCAL + "ACTION_STOP"));
        for (String action : new String[] {"pedometer.cycle", "pedometer.goal", "pedometer.week", "pedometer.yesterday", "usedCalories"}) {
            assertNull(action, alarm(action));
        }
        assertTrue(manager.getPriorities().isEmpty());
        manager.destroy();
    }

    @Test
    public void pedometerStopWhileItIsOffLeavesThePlannersRunning() {
        startPlanners(false);
        // A stop that arrives while the pedometer is already off must not keep the later start
        // from arming the alarms.
        sendLocal(new Intent(LOCAL + "ACTION_STOP"));
        PedometerApp.VALUES.put("PedometerSettingInfo", 0);
        sendLocal(new Intent(LOCAL + "ACTION_START"));
        assertNotNull(alarm("pedometer.cycle"));
        assertEquals(SpeechPriority.BACKGROUND, priority("TodayStepcount"));
        manager.destroy();
    }

    @Test
    public void alarmsRaiseOrHideTheirTopicsAndArmTheNext() throws Exception {
        // Started measuring, so the alarms are already armed and fire() finds them.
        startPlanners(true);

        // three hours on, 90 % of the goal: today's steps are worth a word; the next check is tomorrow
        fire("pedometer.cycle");
        assertEquals(SpeechPriority.MIDDLE, priority("TodayStepcount"));
        // After the cycle ring no cycle alarm is left; the next check waits for the tomorrow alarm
        // at reset hour 0.
        assertNull(alarm("pedometer.cycle"));
        assertAtHour(0, alarm("pedometer.tomorrow"));
        fire("pedometer.tomorrow");
        // The tomorrow alarm arms the cycle alarm again.
        assertNotNull(alarm("pedometer.cycle"));

        // another event than the wake-up raises nothing; the wake-up raises yesterday's steps for three hours
        PedometerYesterdayPlanner yesterday = (PedometerYesterdayPlanner) manager.findPlanner("YesterdayStepcount");
        yesterday.onNamedBundle("WakeUp", wakeUp(102));
        // Type 102 adds no entry for yesterday's agent.
        assertNull(priority("YesterdayStepcount"));
        yesterday.onNamedBundle("WakeUp", wakeUp(101));
        assertEquals(SpeechPriority.MIDDLE, priority("YesterdayStepcount"));
        fire("pedometer.yesterday");
        // Firing yesterday's alarm removes the agent from the map.
        assertNull(priority("YesterdayStepcount"));

        fire("pedometer.week");
        // The week alarm arms its successor when it rings.
        assertNotNull(alarm("pedometer.week"));

        // the day's used calories card shows until the reset hour, which has moved to 05:00
        assertNotNull(priority("UsedCalories"));
        // Changed in the map with no broadcast: the used-calories and goal rings read the new hour
        // and arm their next alarms at 05:00.
        PedometerApp.VALUES.put("ResetTimeInfo", 5);
        fire("usedCalories");
        assertNull(priority("UsedCalories"));
        assertAtHour(5, alarm("usedCalories"));
        fire("pedometer.goal");
        assertAtHour(5, alarm("pedometer.goal"));
        // After its ring the goal planner has no entry in the priority map.
        assertFalse(manager.getPriorities().containsKey("PedometerGoal"));
        manager.destroy();
    }
}
