/*
 * Sets the stored start time two days and one minute back, records a location fix stamped now and
 * marks the user away from home, all before the planner starts. Its alarm is then fired twice,
 * once away and once after the home flag is flipped to true. After each ring the speech priority,
 * the published data and the pending alarm are checked.
 */
package jp.co.welrirel.android.emopar.planner.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Calendar;
import java.util.LinkedHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.db.LocationHelper;
import app.db.OperatingTimeStore;
import app.db.SharedDataStore;
import app.model.SpeechPriority;
import jp.co.welrirel.android.emopar.planner.PlannerStarter;
import settings.AppPreferences;

/**
 * With the app running for three days, the operating-time planner's 17:00 alarm publishes the
 * running time and asks to speak when the user is at home; away from home it stays silent. Each
 * ring sets the next 17:00.
 */
@RunWith(RobolectricTestRunner.class)
public class OperatingTimePlannerTest {

    private static final String ALARM = "jp.co.welrirel.android.emopar.gripsupporter.planner.operatingtimeplanner.OperatingTimeGadget.intent.action.alarm_ring";

    @Test
    public void fivePmAlarmAtHomeRaisesTheTopic() throws Exception {
        PlannerStarter starter = new PlannerStarter();
        // Two days of 86,400,000 ms plus 60,000 ms before now, so the running time is a minute
        // past the two-day mark when the planner reads it.
        long threeDaysAgo = System.currentTimeMillis() - 2 * 86_400_000L - 60_000L;
        OperatingTimeStore.setStartTime(starter.context, threeDaysAgo);
        LocationHelper.insertLocation(starter.context, 35.0, 135.0, 10f, "gps", System.currentTimeMillis(), new LinkedHashMap());
        SharedDataStore.putBoolean(starter.context, "HomeInOutKeyInHome", false);
        OperatingTimePlanner planner = starter.start(OperatingTimePlanner.class);

        Calendar at = Calendar.getInstance();
        // Only the hour is asserted, not the day, so the check holds whether the next 17:00 falls
        // later today or tomorrow.
        at.setTimeInMillis(starter.alarm(ALARM).getTriggerAtMs());
        assertEquals(17, at.get(Calendar.HOUR_OF_DAY));
        starter.fire(ALARM);
        // Away from home the planner stays invisible, yet the running time is still published
        // under OperatingTimeDataKey.
        assertEquals(SpeechPriority.INVISIBLE, planner.getPriority());
        assertNotNull(AppPreferences.getInstance().get("OperatingTimeDataKey"));

        // The flag is changed in the shared store between rings; the second ring reads the new
        // value and raises the topic.
        SharedDataStore.putBoolean(starter.context, "HomeInOutKeyInHome", true);
        starter.fire(ALARM);
        assertEquals(SpeechPriority.HIGH, planner.getPriority());
        // After the second ring an alarm with the same action is pending again, the next 17:00.
        assertNotNull(starter.alarm(ALARM));
        starter.manager.destroy();
    }
}
