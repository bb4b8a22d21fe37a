/*
 * Runs a real PlannerManager with the getoff-station planner started and puts that planner's topic
 * in special priority under a token. It follows the five-minute alarm through Robolectric's alarm
 * shadow. The first round clears the priority by hand and expects no alarm left. The second round
 * fires the alarm's PendingIntent and expects the offset back at zero and one SPEAK entry in the
 * planner history.
 */
package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Looper;

import app.device2.LorroDorManager;
import app.planner.PlannerHistoryDao;
import app.planner.PlannerHistoryItem;

import java.util.Collections;
import java.util.List;

import jp.co.welrirel.android.emopar.planner.getoffStation.GetoffStationPlanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * A planner put in special priority is held there for five minutes: when the timer's alarm fires,
 * the priority is cleared and the planner is recorded as spoken. Clearing the priority first
 * cancels the alarm.
 */
@RunWith(RobolectricTestRunner.class)
public class SpecialPriorityTimerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void alarmClearsSpecialPriorityAndMarksSpoken() throws Exception {
        // The planner's catcher reads the app's own provider, which accepts a debuggable build, so
        // the flag is set before anything starts.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        PlannerManager manager = new PlannerManager(context, LorroDorManager.getInstance(context));
        manager.start();
        String name = GetoffStationPlanner.class.getName();
        manager.registerPlanner(name, GetoffStationPlanner.class);
        // stopPlanners starts the named planners and returns once they stand, so getPlanner below
        // is not null.
        manager.stopPlanners(Collections.singletonList(name));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        TextHolder token = new TextHolder("speak");
        // Topics are the planners' agent names.
        String topic = manager.getPlanner(name).getAgentName();

        // Lock, set and clear all take the same token.
        manager.lockSpecialPriority(token);
        manager.setSpecialPriority(token, Collections.singletonList(topic), true);
        // A positive offset shows that the planner was raised.
        assertTrue(manager.getPlanner(name).getOffset() > 0);
        // Cleared before the alarm: the alarm is cancelled and nothing is marked.
        manager.clearSpecialPriority(token);
        assertNull(alarms.peekNextScheduledAlarm());

        manager.lockSpecialPriority(token);
        manager.setSpecialPriority(token, Collections.singletonList(topic), true);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // More than 290000 ms of the five minutes (300000 ms) left allows ten seconds for the test
        // to reach this line.
        assertTrue(alarm.getTriggerAtMs() - System.currentTimeMillis() > 290000L);
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, manager.getPlanner(name).getOffset());
        // The bound is a day ahead, so the entry just written falls inside it.
        List<PlannerHistoryItem> history = PlannerHistoryDao.getPlannerHistory(context, System.currentTimeMillis() + 86400000L);
        assertEquals(1, history.size());
        assertEquals(topic, history.get(0).getName());
        assertEquals("SPEAK", history.get(0).getType());
        manager.stopAndUnregisterAll();
    }
}
