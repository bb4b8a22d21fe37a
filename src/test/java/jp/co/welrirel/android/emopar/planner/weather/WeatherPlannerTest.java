package jp.co.welrirel.android.emopar.planner.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.model.SpeechPriority;
import jp.co.welrirel.android.emopar.planner.PlannerStarter;
import settings.AppPreferences;

/**
 * Once the weather widget app reports a version it can use, the weather planner sets its noon or
 * evening alarm (12:00 before noon, 18:00 in the afternoon,
 * tomorrow's 12:00 from 18:00); a clock change reloads the weather of the day it tells about (the
 * next day from 18:00) and sets the alarm again. With no forecast for the user's area it stays
 * hidden.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherPlannerTest {

    private static final String NOON = "jp.co.welrirel.android.emopar.brain.planner.weather.ACTION_ALARM_NOON";
    private static final String EVENING = "jp.co.welrirel.android.emopar.brain.planner.weather.ACTION_ALARM_EVENING";
    private static final String STAMP = "WeatherDataTimestampKey";

    @Test
    public void clockChangeReloadsTheDaysWeather() throws Exception {
        PlannerStarter starter = new PlannerStarter();
        WeatherPlanner planner = starter.start(WeatherPlanner.class);
        // without the weather widget app (version 14 on) the planner waits for its update
        assertNull(starter.alarm(NOON));
        assertNull(starter.alarm(EVENING));
        Bundle update = new Bundle();
        update.putInt("data_key_weather_version_code", 14);
        planner.onNamedBundle("WeatherUpdateCatcher", update);
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        String action = hour >= 12 && hour < 18 ? EVENING : NOON;
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(starter.alarm(action).getTriggerAtMs());
        assertEquals(NOON.equals(action) ? 12 : 18, at.get(Calendar.HOUR_OF_DAY));

        AppPreferences.getInstance().put(STAMP, null);
        // the broadcast repeater hands the system's TIME_SET on under the local name
        LocalBroadcastManager.getInstance(starter.context)
                .sendBroadcast(new Intent("jp.co.welrirel.android.emopa.action.local.ACTION_TIME_CHANGED"));
        ShadowLooper.idleMainLooper();
        Calendar day = Calendar.getInstance();
        if (hour >= 18) {
            day.add(Calendar.DATE, 1);
        }
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        assertEquals(day.getTimeInMillis(), AppPreferences.getInstance().getLong(STAMP));
        assertNull(AppPreferences.getInstance().get("WeatherDataKey"));
        assertEquals(SpeechPriority.INVISIBLE, planner.getPriority());
        assertNotNull(starter.alarm(action));

        starter.fire(action);
        assertNotNull(starter.alarm(action));
        starter.manager.destroy();
    }
}
