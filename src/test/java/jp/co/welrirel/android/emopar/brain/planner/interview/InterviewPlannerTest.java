package jp.co.welrirel.android.emopar.brain.planner.interview;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import androidx.preference.PreferenceManager;

import java.util.Calendar;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import jp.co.welrirel.android.emopar.planner.PlannerStarter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import app.brain.config.PlannerRegistry;
import app.db.HabitRepository;
import app.device2.LorroDorManager;
import app.model.PlannerManager;
import jp.co.welrirel.android.environment.db.data.HabitSummaryData;

/**
 * The interview starts three hours after the user's type-1 habit time (the planner's sleepTime):
 * with a 23:55 habit the planner arms its alarm for 02:55, and when that alarm rings (region "NC",
 * last interview four days ago) the interview asks to start.
 */
@RunWith(RobolectricTestRunner.class)
public class InterviewPlannerTest {

    private static final String NAME = InterviewPlanner.class.getName();

    @Test
    public void alarmThreeHoursAfterTheHabitStartsTheInterview() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The providers trust a debuggable build; the release key is not at hand here.
        Shadows.shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        ShadowAlarmManager shadow = Shadows.shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // habit type 1 in the 5-minute slot that starts at 23:55, for any day
        HabitRepository.insertHabitSummary(context, new HabitSummaryData(1, 23 * 12 + 11 + 1, 1, 8));
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("setting_current_voicerecog_engine", "NC")
                .putLong("preference_last_interview_time", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(4))
                .commit();

        PlannerManager manager = new PlannerManager(context, LorroDorManager.getInstance(context));
        manager.start();
        PlannerRegistry.registerPlanners(manager);
        manager.stopPlanners(Collections.singletonList(NAME));
        ShadowLooper.idleMainLooper();
        PlannerStarter.wake(shadow);

        // the planner starts on the manager's own thread, so its alarm may come a moment later
        ShadowAlarmManager.ScheduledAlarm alarm = null;
        for (int tries = 0; alarm == null && tries < 50; tries++) {
            for (ShadowAlarmManager.ScheduledAlarm scheduled : shadow.getScheduledAlarms()) {
                Calendar at = Calendar.getInstance();
                at.setTimeInMillis(scheduled.getTriggerAtMs());
                if (scheduled.operation != null && at.get(Calendar.HOUR_OF_DAY) == 2 && at.get(Calendar.MINUTE) == 55) {
                    alarm = scheduled;
                }
            }
            Thread.sleep(100);
        }
        assertNotNull(alarm);
        assertFalse(manager.getPendingList().contains("Interview"));

        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        assertTrue(manager.getPendingList().contains("Interview"));
        manager.destroy();
    }
}
