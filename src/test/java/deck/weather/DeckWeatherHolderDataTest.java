/*
 * Builds the data that DeckWeatherHolderData reads: consent is given, the landmark database is
 * created through a provider query, one Tokyo prefecture, city and address row is added, a GPS
 * location at those coordinates is recorded, and two hourly weather rows 24 hours apart are
 * inserted. The holder is then expected to list three items: today's hour, a heading item with an
 * empty area, and tomorrow's hour.
 */
package deck.weather;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.database.sqlite.SQLiteDatabase;

import java.util.LinkedHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.consent.ConsentPreferenceManager;
import app.db.LocationHelper;
import jp.co.welrirel.android.environment.db.contact.Weather;
import jp.co.welrirel.android.environment.db.contact.landmark.IpcPrefCode;

/**
 * The deck's weather item reads the hourly forecast of the user's area (Tokyo, which the bundled
 * areainfo.csv and areacode.csv name) for today and tomorrow; tomorrow's hours follow a heading.
 */
@RunWith(RobolectricTestRunner.class)
public class DeckWeatherHolderDataTest {

    @Test
    public void tomorrowsHoursFollowTheTomorrowHeading() {
        Application app = RuntimeEnvironment.getApplication();
        // The providers trust a debuggable build; the release key is not at hand here.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        ConsentPreferenceManager.getInstance(app).agreeAll();
        // Queried only for its side effect: it must leave Landmark.db with the IPC_PrefCode and
        // IPC_CityCode tables filled below; the cursor is closed at once.
        app.getContentResolver().query(IpcPrefCode.getUri(app), null, null, null, null).close();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("Landmark.db").getPath(), null, 0);
        // IPC_Addr is created here, unlike the two tables filled next.
        db.execSQL("create table IPC_Addr (PREFCODE text, CITYCODE_ID text, ADDRCODE text, ADDRNAME1 text,"
                + " ADDRNAME2 text, ADDRREADNAME1 text, ADDRREADNAME2 text, LATITUDE real, LONGITUDE real)");
        db.execSQL("insert into IPC_PrefCode values (?, ?, ?, ?, ?)",
                new Object[] {"13", "東京都", "とうきょうと", 139.6917, 35.6895});
        db.execSQL("insert into IPC_CityCode values (?, ?, ?, ?, null, ?, null, ?, ?)",
                new Object[] {"13104", "13", "104", "新宿区", "しんじゅくく", 139.7036, 35.6938});
        // Latitude comes before longitude in this table, and the point is the same one as the
        // location recorded below.
        db.execSQL("insert into IPC_Addr values (?, ?, ?, ?, null, ?, null, ?, ?)",
                new Object[] {"13", "13104", "001", "西新宿", "にししんじゅく", 35.6895, 139.6917});
        db.close();
        long now = System.currentTimeMillis();
        LocationHelper.insertLocation(app, 35.6895, 139.6917, 10f, "gps", now, new LinkedHashMap());
        // 86400000 ms is 24 hours: one row for now and one for the same time tomorrow.
        for (long time : new long[] {now, now + 86400000L}) {
            ContentValues hour = new ContentValues();
            hour.put("AREA", "東京");
            hour.put("WEATHER_CODE", 100);
            hour.put("TIMEMILLIS", time);
            hour.put("TEMP", 20);
            hour.put("RAIN", 10);
            app.getContentResolver().insert(Weather.URI_POINT, hour);
        }

        DeckWeatherHolderData data = new DeckWeatherHolderData(app);
        // Two hourly items plus the heading between them.
        assertEquals(3, data.getDailyWeather().size());
        assertEquals("東京", data.getDailyWeather().get(0).getArea());
        assertEquals("", data.getDailyWeather().get(1).getArea());
        assertEquals("明日", data.getDailyWeather().get(1).getDateStr());
        assertEquals("東京", data.getDailyWeather().get(2).getArea());
    }
}
