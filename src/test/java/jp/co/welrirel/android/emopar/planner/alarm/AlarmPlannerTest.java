package jp.co.welrirel.android.emopar.planner.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import app.db.DayStatusChecker;
import app.db.HomesDao;
import app.db.LocationHelper;
import app.db.SharedDataStore;
import app.db.VehicleTypeStore;
import app.device2.LorroDorManager;
import app.model.PlannerManager;
import app.model.SpeechPriority;
import settings.AppPreferences;

/**
 * The brain's planner manager starts the alarm planner, which arms its 20:00 alarm; when that
 * alarm fires at home with an alarm clock set for the morning, the planner asks to speak (it
 * joins the ranked priorities) and arms the next 20:00; a moved alarm clock (ALARM_CHANGED) is
 * taken up and the topic steps back. With no alarm clock it stays silent.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmPlannerTest {

    private static final String NAME = AlarmPlanner.class.getName();
    /** The agent name under which the manager ranks the planner. */
    private static final String AGENT = "RecommendAlarm";

    @Test
    public void eveningAlarmAtHomeRaisesTheAlarmTopic() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The providers trust a debuggable build; the release key is not at hand here.
        Shadows.shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager shadow = Shadows.shadowOf(alarmManager);
        LocationHelper.insertLocation(context, 35.0, 135.0, 10f, "gps", System.currentTimeMillis(), new LinkedHashMap());
        // the user is at the confirmed home; the home catcher that the dispatcher starts finds so
        HomesDao.insertHome(context, System.currentTimeMillis(), 35.0, 135.0, 1, 1);
        SharedDataStore.putBoolean(context, "HomeInOutKeyInHome", true);
        // Robolectric makes a provider on its first use; making the habit and vehicle providers
        // here keeps the planner and catcher threads from racing to make them.
        DayStatusChecker.getStatus(context);
        VehicleTypeStore.getVehicleType(context);

        PlannerManager manager = new PlannerManager(context, LorroDorManager.getInstance(context));
        manager.start();
        manager.registerPlanner(NAME, AlarmPlanner.class);
        manager.stopPlanners(Collections.singletonList(NAME));
        ShadowLooper.idleMainLooper();

        // with no alarm clock set for the morning there is nothing to talk about
        fireEveningAlarm(shadow);
        assertFalse(manager.getPriorities().containsKey(AGENT));

        // the user's alarm clock rings two hours after the next 05:00
        Calendar morning = Calendar.getInstance();
        morning.set(Calendar.HOUR_OF_DAY, 5);
        morning.set(Calendar.MINUTE, 0);
        morning.set(Calendar.SECOND, 0);
        morning.set(Calendar.MILLISECOND, 0);
        if (morning.getTimeInMillis() < System.currentTimeMillis()) {
            morning.add(Calendar.DATE, 1);
        }
        PendingIntent clock = PendingIntent.getActivity(context, 9, new Intent("clock"), PendingIntent.FLAG_IMMUTABLE);
        alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(morning.getTimeInMillis() + 7_200_000L, clock), clock);
        fireEveningAlarm(shadow);
        // the planner hears the alarm on the manager's own thread too
        for (int tries = 0; !manager.getPriorities().containsKey(AGENT) && tries < 50; tries++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(manager.getPriorities().containsKey(AGENT));
        assertEquals(1, countEveningAlarms(shadow));

        // the user moves the alarm clock: the planner keeps the new time and steps back
        long later = morning.getTimeInMillis() + 9_000_000L;
        alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(later, clock), clock);
        context.sendBroadcast(new Intent("android.intent.action.ALARM_CHANGED"));
        ShadowLooper.idleMainLooper();
        assertEquals(later, AppPreferences.getInstance().getLong("AlarmDataKey"));
        assertEquals(SpeechPriority.BACKGROUND, manager.getPriorities().get(AGENT));
        manager.destroy();
    }

    private static void fireEveningAlarm(ShadowAlarmManager shadow) throws Exception {
        // the planner starts on the manager's own thread, so its alarm may come a moment later
        ShadowAlarmManager.ScheduledAlarm evening = null;
        for (int tries = 0; evening == null && tries < 50; tries++) {
            for (ShadowAlarmManager.ScheduledAlarm alarm : shadow.getScheduledAlarms()) {
                Calendar at = Calendar.getInstance();
                at.setTimeInMillis(alarm.getTriggerAtMs());
                if (alarm.operation != null && at.get(Calendar.HOUR_OF_DAY) == 20 && at.get(Calendar.MINUTE) == 0) {
                    evening = alarm;
                }
            }
            if (evening == null) {
                Thread.sleep(100);
            }
        }
        evening.operation.send();
        ShadowLooper.idleMainLooper();
    }

    private static int countEveningAlarms(ShadowAlarmManager shadow) {
        int count = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadow.getScheduledAlarms()) {
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.getTriggerAtMs());
            if (alarm.operation != null && at.get(Calendar.HOUR_OF_DAY) == 20) {
                count++;
            }
        }
        return count;
    }
}


