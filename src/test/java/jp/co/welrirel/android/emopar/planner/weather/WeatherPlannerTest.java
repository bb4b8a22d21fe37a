package jp.co.welrirel.android.emopar.planner.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.db.LocationHelper;
import app.model.SpeechPriority;
import jp.co.welrirel.android.emopar.planner.PlannerStarter;
import jp.co.welrirel.android.environment.db.contact.Weather;
import jp.co.welrirel.android.environment.db.contact.landmark.IpcPrefCode;
import settings.AppPreferences;

/**
 * Once the weather widget app reports a version it can use, the weather planner sets its noon or
 * evening alarm (12:00 before noon, 18:00 in the afternoon,
 * tomorrow's 12:00 from 18:00); a clock change reloads the weather of the day it tells about (the
 * next day from 18:00) and sets the alarm again. With no forecast for the user's area it stays
 * hidden. With one (the user in Tokyo, whose area the bundled areainfo.csv and areacode.csv name),
 * in the partial mode of the dock, the morning's first screen-on raises it to HIGH and the noon
 * alarm lowers it to LOW.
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

    @Test
    public void screenOnRaisesAndNoonLowersTodaysForecast() throws Exception {
        // 10:00 on the device: daytime, before noon (the planners' rest and the evening rules apart)
        TimeZone zone = PlannerStarter.hourOnDevice(10);
        try {
            PlannerStarter starter = new PlannerStarter();
            userInTokyoWithTodaysForecast(starter);
            starter.manager.setInt("IsPartialOn", 1);
            WeatherPlanner planner = starter.start(WeatherPlanner.class);
            Bundle update = new Bundle();
            update.putInt("data_key_weather_version_code", 14);
            planner.onNamedBundle("WeatherUpdateCatcher", update);
            assertEquals(SpeechPriority.MIDDLE, planner.getPriority());
            assertNotNull(AppPreferences.getInstance().get("WeatherDataKey"));

            LocalBroadcastManager.getInstance(starter.context)
                    .sendBroadcast(new Intent("jp.co.welrirel.android.emopa.action.local.SCREEN_ON"));
            ShadowLooper.idleMainLooper();
            assertEquals(SpeechPriority.HIGH, planner.getPriority());

            starter.fire(NOON);
            assertEquals(SpeechPriority.LOW, planner.getPriority());
            assertNotNull(starter.alarm(NOON));
            starter.manager.destroy();
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** The last fix in Shinjuku, its address in the delivered landmark data, today's forecast for 東京. */
    private static void userInTokyoWithTodaysForecast(PlannerStarter starter) {
        starter.context.getContentResolver().query(IpcPrefCode.getUri(starter.context), null, null, null, null).close();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(starter.context.getDatabasePath("Landmark.db").getPath(), null, 0);
        db.execSQL("create table IPC_Addr (PREFCODE text, CITYCODE_ID text, ADDRCODE text, ADDRNAME1 text,"
                + " ADDRNAME2 text, ADDRREADNAME1 text, ADDRREADNAME2 text, LATITUDE real, LONGITUDE real)");
        db.execSQL("insert into IPC_PrefCode values ('13', '東京都', 'とうきょうと', 139.6917, 35.6895)");
        db.execSQL("insert into IPC_CityCode values ('13104', '13', '104', '新宿区', null, 'しんじゅくく', null, 139.7036, 35.6938)");
        db.execSQL("insert into IPC_Addr values ('13', '13104', '001', '西新宿', null, 'にししんじゅく', null, 35.6895, 139.6917)");
        db.close();
        long now = System.currentTimeMillis();
        LocationHelper.insertLocation(starter.context, 35.6895, 139.6917, 10f, "gps", now, new LinkedHashMap());
        ContentValues forecast = new ContentValues();
        forecast.put("AREA", "東京");
        forecast.put("SOURCE", "WeatherNews");
        forecast.put("TIMEMILLIS", now);
        forecast.put("WEATHER_CODE", 100);
        starter.context.getContentResolver().insert(Weather.URI_WEEKLY, forecast);
    }
}
