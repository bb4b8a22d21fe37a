package jp.co.welrirel.android.emopar.planner.greeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.AlarmManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import greeting.GreetingModule.GreetingType;
import jp.co.welrirel.android.emopar.planner.PlannerStarter;
import jp.co.welrirel.android.environment.db.contact.EnvInteligenceDBData;
import settings.AppPreferences;

/**
 * The welcome home arms the greeting alarm (at the latest when its hour at home ends). The user
 * stops for the day, which marks the greetings done; when the alarm rings the planner weighs its
 * greetings again.
 */
@RunWith(RobolectricTestRunner.class)
public class GreetingAlarmSchedulerTest {

    @Test
    public void alarmWeighsTheGreetingsAgain() throws Exception {
        // PlannerStarter waits until the Activate catcher's first event has reached the planner
        // (onStop between 02:00 and 05:00 resets the habits; it must not fall between the flags
        // below) and rings the wake alarm in that window.
        PlannerStarter starter = new PlannerStarter();
        Context context = starter.context;
        context.getContentResolver().query(EnvInteligenceDBData.HabitSummary.URI, null, null, null, null).close();
        GreetingPlanner planner = starter.start(GreetingPlanner.class);
        long now = System.currentTimeMillis();
        planner.onIndexedFlag(1, false);
        planner.onIndexedFlag(1, true);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = null;
        for (ShadowAlarmManager.ScheduledAlarm each : Shadows.shadowOf(alarmManager).getScheduledAlarms()) {
            if (each.operation != null && GreetingPlanner.GreetingAlarmScheduler.ALARM_ACTION
                    .equals(Shadows.shadowOf(each.operation).getSavedIntent().getAction())) {
                alarm = each;
            }
        }
        assertEquals(true, alarm.getTriggerAtMs() > now && alarm.getTriggerAtMs() <= now + 3_700_000L);

        planner.onStop();
        assertEquals(GreetingType.BeforeSleepSpeaked.getValue(), AppPreferences.getInstance().getInt("GreetingDataKey", -1));
        alarmManager.cancel(alarm.operation);
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        assertNotEquals(GreetingType.BeforeSleepSpeaked.getValue(), AppPreferences.getInstance().getInt("GreetingDataKey", -1));
        starter.manager.destroy();
    }
}
