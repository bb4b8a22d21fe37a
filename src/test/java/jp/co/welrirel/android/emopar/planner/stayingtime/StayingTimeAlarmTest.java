/*
 * Builds a staying-time alarm with a counting listener and a 60,000 ms offset, then schedules it.
 * The scheduled PendingIntent is fired through Robolectric. The same action is then sent again as
 * an explicit broadcast to the app's package, and the count must stay at one.
 */
package jp.co.welrirel.android.emopar.planner.stayingtime;

import static org.junit.Assert.assertEquals;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/** The staying-time alarm rings its listener once when it fires; a stray broadcast after cancel rings nothing. */
@RunWith(RobolectricTestRunner.class)
public class StayingTimeAlarmTest {

    /**
     * Counter bumped by the listener lambda on each ring.
     */
    private int rung;

    @Test
    public void firedAlarmRingsOnceAndCancelledOneNot() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StayingTimeAlarm alarm = new StayingTimeAlarm(context, () -> rung++, 60_000L);
        alarm.register();
        alarm.scheduleAlarm(1_000_000L);

        ShadowAlarmManager shadow = Shadows.shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm scheduled = shadow.getNextScheduledAlarm();
        // The asserted trigger is the 1,000,000 passed to scheduleAlarm plus the 60,000 given to
        // the constructor.
        assertEquals(1_060_000L, scheduled.getTriggerAtMs());
        scheduled.operation.send();
        // Delivery of the sent broadcast runs on the main looper, so the count only changes after
        // the idle.
        ShadowLooper.idleMainLooper();
        assertEquals(1, rung);

        // After the ring no alarm is pending, so the same broadcast again is ignored.
        context.sendBroadcast(new Intent("jp.co.welrirel.android.emopar.gripsupporter.planner.stayingtimeplanner.StayingTimeGadget.intent.action.alarm_ring")
                .setPackage(context.getPackageName()));
        ShadowLooper.idleMainLooper();
        assertEquals(1, rung);
        // Unregistering ends the alarm's listening before the test returns.
        alarm.unregister();
    }
}
