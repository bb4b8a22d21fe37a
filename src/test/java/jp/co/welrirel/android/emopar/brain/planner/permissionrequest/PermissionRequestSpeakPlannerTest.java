/*
 * Drives PermissionRequestSpeakPlanner through a real PlannerManager. The date permissions went
 * missing is stored as two days ago, and the planner is registered and brought up. The test waits
 * for its 17:00 alarm and checks there is no priority entry. It then moves the date to three days
 * ago, fires the alarm, and polls until the entry appears. Afterwards exactly one 17:00 alarm must
 * remain. The three helpers share isFivePm to pick out the planner's alarm.
 */
package jp.co.welrirel.android.emopar.brain.planner.permissionrequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.content.Context;

import androidx.preference.PreferenceManager;

import java.util.Calendar;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import app.device2.LorroDorManager;
import app.model.PlannerManager;

/**
 * The planner started by the brain's planner manager arms its 17:00 alarm. While permissions are
 * missing, the alarm on the third day since they went missing raises the request to speak, and
 * the next day's alarm is armed again; on the second day it stays silent.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionRequestSpeakPlannerTest {

    /**
     * NAME is the registry key for the planner. AGENT is its key in manager.getPriorities().
     */
    private static final String NAME = PermissionRequestSpeakPlanner.class.getName();
    private static final String AGENT = "PermissionRequestSpeak";

    @Test
    public void alarmOnTheThirdDayRaisesTheRequest() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowAlarmManager shadow = Shadows.shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // now is taken once, so the two-day and three-day values are measured from the same
        // instant.
        long now = System.currentTimeMillis();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("preference_permission_lost_day", now - TimeUnit.DAYS.toMillis(2)).commit();

        PlannerManager manager = new PlannerManager(context, LorroDorManager.getInstance(context));
        manager.start();
        manager.registerPlanner(NAME, PermissionRequestSpeakPlanner.class);
        manager.stopPlanners(Collections.singletonList(NAME));
        ShadowLooper.idleMainLooper();
        ShadowAlarmManager.ScheduledAlarm alarm = waitForFivePmAlarm(shadow);
        // At two days the planner has made no request, so no entry exists.
        assertFalse(manager.getPriorities().containsKey(AGENT));

        // The lost day is moved back to three days before firing, so the alarm's run sees the
        // third day.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("preference_permission_lost_day", now - TimeUnit.DAYS.toMillis(3)).commit();
        alarm.operation.send();
        // Each try sleeps and then idles the main looper, since the alarm's broadcast is delivered
        // there.
        for (int tries = 0; !manager.getPriorities().containsKey(AGENT) && tries < 50; tries++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(manager.getPriorities().containsKey(AGENT));
        // One 17:00 alarm remains after firing. Re-arming for the next day replaces the fired
        // alarm rather than adding a second one beside it.
        assertEquals(1, countFivePmAlarms(shadow));
        manager.destroy();
    }

    /**
     * Returns the first 17:00 alarm found, scanning up to 50 times 100 ms apart. After about five
     * seconds without one it fails the test with an AssertionError.
     */
    private static ShadowAlarmManager.ScheduledAlarm waitForFivePmAlarm(ShadowAlarmManager shadow) throws Exception {
        // the planner starts on the manager's own thread, so its alarm may come a moment later
        for (int tries = 0; tries < 50; tries++) {
            for (ShadowAlarmManager.ScheduledAlarm alarm : shadow.getScheduledAlarms()) {
                if (isFivePm(alarm)) {
                    return alarm;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no 17:00 alarm");
    }

    /**
     * Counts the 17:00 alarms scheduled at this moment, without waiting.
     */
    private static int countFivePmAlarms(ShadowAlarmManager shadow) {
        int count = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadow.getScheduledAlarms()) {
            if (isFivePm(alarm)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Only an alarm with a PendingIntent counts, since only that can be fired by send(). Hour and
     * minute are read in the default time zone, and seconds and milliseconds are ignored.
     */
    private static boolean isFivePm(ShadowAlarmManager.ScheduledAlarm alarm) {
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        return alarm.operation != null && at.get(Calendar.HOUR_OF_DAY) == 17 && at.get(Calendar.MINUTE) == 0;
    }
}
