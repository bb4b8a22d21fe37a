package jp.co.welrirel.android.emopar.planner.gpsrecommend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import app.model.SpeechPriority;

/**
 * While location is off, the recommendation alarm raises the topic after an hour and comes
 * again three hours later. Location turned on unnoticed by the time it rings: the topic hides and
 * the alarms stop. (Here, a phone without the maker's system service, GpsRecommendPlanner takes
 * the lite edition's home Wi-Fi scheduler, so the scheduler is driven as the planner drives it.)
 */
@RunWith(RobolectricTestRunner.class)
public class GpsRecommendSchedulerTest {

    private boolean locationOn;
    private SpeechPriority priority;

    private final GpsRecommendScheduler.GpsRecommendCallback callback = new GpsRecommendScheduler.GpsRecommendCallback() {
        @Override
        public boolean isLocationEnabled() {
            return locationOn;
        }

        @Override
        public void onStateChanged(SpeechPriority state) {
            priority = state;
        }

        @Override
        public void onSettingsChanged() {
        }

        @Override
        public void registerSettingsObserver() {
        }

        @Override
        public void unregisterSettingsObserver() {
        }
    };

    @Test
    public void alarmRaisesTheTopicUntilLocationIsOn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager alarms = Shadows.shadowOf(alarmManager);
        GpsRecommendScheduler scheduler = new GpsRecommendScheduler(context, callback);
        scheduler.startScheduling(false);

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertTrue(Math.abs(alarm.getTriggerAtMs() - System.currentTimeMillis() - 3_600_000L) < 60_000L);
        alarmManager.cancel(alarm.operation);
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        assertEquals(SpeechPriority.MIDDLE, priority);
        alarm = alarms.getNextScheduledAlarm();
        assertTrue(Math.abs(alarm.getTriggerAtMs() - System.currentTimeMillis() - 3 * 3_600_000L) < 60_000L);
        assertEquals(1, context.getSharedPreferences("GpsRecommendHistory", 0).getInt("AlarmIndex", 0));

        locationOn = true;
        alarmManager.cancel(alarm.operation);
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        assertEquals(SpeechPriority.INVISIBLE, priority);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
