/*
 * Reads weather forecasts from a content provider and turns the rows into WeatherData objects.
 * Location-based reads take a Location, falling back to LocationDb's last known one, and resolve
 * it to an area name through getLocationColumn. They then query the point, weekly or comment table
 * by that name, while getWidgetWeather and getWidgetAreas work on area names directly. Most entry
 * points are synchronized on the class, so these reads run one at a time. Failures mostly surface
 * as empty lists, null or -1, since SQLiteException is caught around most queries.
 */
package app.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import app.device2.Logger2;
import app.weather.AreaCodeLookup;
import app.weather.DataProvider;
import jp.co.welrirel.android.environment.db.contact.Weather;
import jp.co.welrirel.android.environment.db.data.WeatherData;
import jp.co.welrirel.android.systemwrapper.EditionUtility;

public abstract class WeatherDao {
    protected static DataProvider provider = new DefaultDataProvider();

    /**
     * Widget rows carry a max and min temperature. Columns are found by name, so their order in
     * the table does not matter.
     */
    private static WeatherData readWidgetRecord(Cursor cursor) {
        WeatherData data = new WeatherData();
        data.setWeatherCode(cursor.getInt(cursor.getColumnIndex("WEATHER_CODE")));
        data.setMaxTemp(cursor.getInt(cursor.getColumnIndex("TEMP_MAX")));
        data.setMinTemp(cursor.getInt(cursor.getColumnIndex("TEMP_MIN")));
        data.setLocale(cursor.getString(cursor.getColumnIndex("AREA")));
        data.setTargetTimeStamp(cursor.getLong(cursor.getColumnIndex("TIMEMILLIS")));
        return data;
    }

    private static WeatherData readPointRecord(Cursor cursor) {
        WeatherData data = new WeatherData();
        data.setWeatherCode(cursor.getInt(cursor.getColumnIndex("WEATHER_CODE")));
        // Point rows have a single TEMP, stored in the max temperature field; the min temperature
        // is left unset.
        data.setMaxTemp(cursor.getInt(cursor.getColumnIndex("TEMP")));
        data.setLocale(cursor.getString(cursor.getColumnIndex("AREA")));
        data.setTargetTimeStamp(cursor.getLong(cursor.getColumnIndex("TIMEMILLIS")));
        data.setRainProbability(cursor.getInt(cursor.getColumnIndex("RAIN")));
        return data;
    }

    private static synchronized WeatherData readWeeklyRecord(Cursor cursor) {
        WeatherData data = new WeatherData();
        data.setWeatherCode(cursor.getInt(cursor.getColumnIndex("WEATHER_CODE")));
        data.setMaxTemp(cursor.getInt(cursor.getColumnIndex("TEMP_MAX")));
        data.setMinTemp(cursor.getInt(cursor.getColumnIndex("TEMP_MIN")));
        data.setFeelMaxTemp(cursor.getInt(cursor.getColumnIndex("FEEL_TEMP_MAX")));
        data.setFeelMinTemp(cursor.getInt(cursor.getColumnIndex("FEEL_TEMP_MIN")));
        data.setRainProbability(cursor.getInt(cursor.getColumnIndex("POP")));
        data.setLocale(cursor.getString(cursor.getColumnIndex("AREA")));
        data.setLatitude(cursor.getString(cursor.getColumnIndex("LATITUDE")));
        data.setLongitude(cursor.getString(cursor.getColumnIndex("LONGITUDE")));
        data.setReason(cursor.getString(cursor.getColumnIndex("REASON")));
        data.setImageCategory(cursor.getString(cursor.getColumnIndex("IMAGE_CATEGORY")));
        data.setIcon(cursor.getString(cursor.getColumnIndex("ICON")));
        data.setUVLevel(cursor.getInt(cursor.getColumnIndex("UV_LEVEL")));
        data.setGrassLevel(cursor.getInt(cursor.getColumnIndex("GRASS_LEVEL")));
        data.setRagweedLevel(cursor.getInt(cursor.getColumnIndex("RAGWEED_LEVEL")));
        data.setTreeLevel(cursor.getInt(cursor.getColumnIndex("TREE_LEVEL")));
        data.setSunriseTime(cursor.getLong(cursor.getColumnIndex("SUNRISE")));
        data.setSunsetTime(cursor.getLong(cursor.getColumnIndex("SUNSET")));
        data.setExpireTime(cursor.getLong(cursor.getColumnIndex("EXPIREMILLIS")));
        data.setTargetTimeStamp(cursor.getLong(cursor.getColumnIndex("TIMEMILLIS")));
        // The nullable text columns from here on are normalised to "" so callers need no null
        // checks. LATITUDE, LONGITUDE, REASON, IMAGE_CATEGORY and ICON above keep null as read.
        String text = cursor.getString(cursor.getColumnIndex("WEATHER_DESC"));
        if (text == null) {
            text = "";
        }
        data.setDescription(text);
        String language = cursor.getString(cursor.getColumnIndex("LANGUAGE"));
        if (language == null) {
            language = "";
        }
        data.setLanguage(language);
        String url = cursor.getString(cursor.getColumnIndex("URL"));
        if (url == null) {
            url = "";
        }
        data.setUrl(url);
        String source = cursor.getString(cursor.getColumnIndex("SOURCE"));
        if (source == null) {
            source = "";
        }
        data.setSource(source);
        String area = cursor.getString(cursor.getColumnIndex("AREA_CODE"));
        if (area == null) {
            area = "";
        }
        data.setArea(area);
        return data;
    }
    public static WeatherData getWeatherForDay(Context context, int i) {
        // Uses the last known location and attaches no bot comment; dayOffset 0 means today.
        return getWeatherForDayAt(context, i, null);
    }

    public static synchronized WeatherData getWeatherForDayAt(Context context, int i, Location location) {
        return queryDailyWeather(context, i, location, null);
    }

    public static synchronized List getPointWeather(Context context, Location location) {
        // A null location falls back to the last stored one. If that is null too, only a debug
        // line is logged and the area lookup below yields null.
        if (location == null) {
            location = LocationDb.getLastLocation(context, false);
        }
        if (location == null) {
            Logger2.debug("WeatherDao", "getAllWeatherData location is null");
        }
        String areaName = getLocationColumn(context, location, "AREANAME");
        // An unresolved area gives an empty list, never null.
        if (TextUtils.isEmpty(areaName)) {
            return new ArrayList();
        }
        return queryPointWeather(context, areaName);
    }

    private static synchronized List queryPointWeather(Context context, String areaName) {
        Cursor cursor;
        List list = new ArrayList();
        String[] selectionArgs = new String[]{areaName};
        try {
            // Rows for the area come ordered by time, earliest first.
            cursor = context.getContentResolver().query(Weather.URI_POINT, null, "(AREA=?)", selectionArgs, "TIMEMILLIS ASC");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    list.add(readPointRecord(cursor));
                }
                cursor.close();
            }
        } catch (SQLiteException e) {
        }
        // A SQLiteException stops reading and returns whatever rows were collected before it,
        // often none.
        return list;
    }

    public static synchronized List getWeeklyWeather(Context context, Location location) {
        if (location == null) {
            location = LocationDb.getLastLocation(context, false);
        }
        if (location == null) {
            Logger2.debug("WeatherDao", "getAllWeatherData location is null");
        }
        String areaName = getLocationColumn(context, location, "AREANAME");
        if (TextUtils.isEmpty(areaName)) {
            return new ArrayList();
        }
        return queryWeeklyWeather(context, areaName);
    }

    private static synchronized List queryWeeklyWeather(Context context, String areaName) {
        Cursor cursor;
        List list = new ArrayList();
        // Only rows with the fixed source string are read, the same filter queryDailyWeather uses.
        String[] selectionArgs = new String[]{areaName, "WeatherNews"};
        try {
            // No sort order is given, so rows come in whatever order the provider returns.
            cursor = context.getContentResolver().query(Weather.URI_WEEKLY, null, "(AREA=?) and (SOURCE=?)", selectionArgs, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    list.add(readWeeklyRecord(cursor));
                }
                cursor.close();
            }
        } catch (SQLiteException e) {
        }
        return list;
    }

    public static synchronized List getWidgetWeather(Context context, String areaName) {
        Cursor cursor;
        List list = new ArrayList();
        String[] selectionArgs = new String[]{areaName};
        try {
            // Takes an area name directly, with no location or edition check, and a null cursor
            // gives an empty list.
            cursor = context.getContentResolver().query(Weather.URI_WIDGET, null, "(AREA=?)", selectionArgs, null);
            if (cursor == null) {
                return list;
            }
            while (cursor.moveToNext()) {
                list.add(readWidgetRecord(cursor));
            }
            cursor.close();
        } catch (SQLiteException e) {
        }
        return list;
    }

    public static int getCurrentWeatherCode(Context context) {
        // -1 means either no area could be resolved, or no point row for the current area lies
        // within three hours of now.
        return getWeatherCodeAtTime(context, System.currentTimeMillis(), null);
    }

    // Reads the column from the point forecast closest to the given time, within three hours.
    private static synchronized Object queryWeatherValue(Context context, long currentTimeMillis, Location location, String column) {
        // Starts as null so that every path without a readable row returns null.
        Object value = null;
        Cursor cursor;
        if (location == null) {
            location = LocationDb.getLastLocation(context, false);
        }
        String areaName = getLocationColumn(context, location, "AREANAME");
        // Only null stops here, and the area must first pass canUseLocation and AreaCodeLookup.
        if (areaName == null) {
            return null;
        }
        // The timestamp is a long, so it is concatenated; the window and the area are bound, the
        // window cast back to an integer so that it compares as a number.
        // The window of 10,800,000 ms is three hours either side, and ordering by distance puts
        // the nearest row first.
        String selection = "(abs(TIMEMILLIS - " + currentTimeMillis + ") < CAST(? AS INTEGER)) and (AREA = ?)";
        String[] selectionArgs = new String[]{Long.toString(10800000L), areaName};
        // Declared outside the try so the cursor is closed after the block even when reading
        // throws an SQLiteException.
        cursor = null;
        try {
            cursor = context.getContentResolver().query(Weather.URI_POINT, new String[]{column}, selection, selectionArgs, "abs(TIMEMILLIS - " + currentTimeMillis + ") asc");
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(column);
                // Only integer and string columns are read; float, blob and null leave the result
                // null.
                int type = cursor.getType(columnIndex);
                if (type != Cursor.FIELD_TYPE_INTEGER) {
                    if (type == Cursor.FIELD_TYPE_STRING) {
                        value = cursor.getString(columnIndex);
                    }
                } else {
                    value = Integer.valueOf(cursor.getInt(columnIndex));
                }
            }
        } catch (SQLiteException e) {
        }
        if (cursor != null) {
            cursor.close();
        }
        return value;
    }

    private static synchronized WeatherData queryDailyWeather(Context context, int dayOffset, Location location, String botCharacter) {
        WeatherData weatherData;
        Cursor cursor;
        Calendar instance = Calendar.getInstance();
        // Calendar fields 11 to 14 are HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND, so this yields
        // local midnight today.
        instance.set(11, 0);
        instance.set(12, 0);
        instance.set(13, 0);
        instance.set(14, 0);
        long timeInMillis = instance.getTimeInMillis();
        // Shifts by whole days: dayOffset 1 adds 86,400,000 ms, giving tomorrow's window, and
        // negative offsets reach back.
        long millisOffset = ((long) dayOffset) * 86400000L;
        long startTime = timeInMillis + millisOffset;
        instance.set(11, 23);
        instance.set(12, 59);
        instance.set(13, 59);
        instance.set(14, 999);
        // The end is today's 23:59:59.999 plus the same offset, making an inclusive one-day range
        // for BETWEEN.
        long endTime = instance.getTimeInMillis() + millisOffset;
        if (location == null) {
            location = LocationDb.getLastLocation(context, false);
        }
        String areaName = getLocationColumn(context, location, "AREANAME");
        // A missing location or an unusable one gives a null area and a null result before any
        // query runs.
        if (areaName == null) {
            return null;
        }
        String[] selectionArgs = new String[]{String.valueOf(startTime), String.valueOf(endTime), areaName, "WeatherNews"};
        Logger2.debug("WeatherDao", "Weather query by " + Arrays.toString(selectionArgs));
        cursor = null;
        try {
            cursor = context.getContentResolver().query(Weather.URI_WEEKLY, null, "(TIMEMILLIS between ? and ?) and (AREA=?) and (SOURCE=?)", selectionArgs, null);
        } catch (SQLiteException e) {
        }
        // In the oversea edition, the first row's LANGUAGE must fit the device language. Any
        // language starting with "zh" needs "zh-tw", and others need an exact match such as "en"
        // with "en"; a mismatch returns null.
        if (EditionUtility.isOverseaEdition(context) && cursor != null) {
            String language = Locale.getDefault().getLanguage();
            if (cursor.moveToFirst()) {
                if (!(language.startsWith("zh") ? "zh-tw".equals(cursor.getString(cursor.getColumnIndex("LANGUAGE"))) : language.equals(cursor.getString(cursor.getColumnIndex("LANGUAGE"))))) {
                    cursor.close();
                    return null;
                }
            }
        }
        if (cursor == null) {
            weatherData = null;
        } else {
            // Only the first row in the day's window is used, and no sort order is given for
            // choosing it.
            if (cursor.moveToFirst()) {
                WeatherData readWeeklyRecord = readWeeklyRecord(cursor);
                // A comment is fetched only for a non-empty bot name, and copied only when the
                // bundle actually holds one.
                if (!TextUtils.isEmpty(botCharacter)) {
                    Bundle queryWeatherComment = queryWeatherComment(context, location, botCharacter);
                    if (!(queryWeatherComment == null || queryWeatherComment.getString("Comment") == null)) {
                        readWeeklyRecord.setComment(queryWeatherComment.getString("Comment"));
                        readWeeklyRecord.setCommentTime(queryWeatherComment.getLong("TIMEMILLIS"));
                    }
                }
                weatherData = readWeeklyRecord;
            } else {
                weatherData = null;
            }
            cursor.close();
        }
        return weatherData;
    }

    public static synchronized int getWeatherCodeForDay(Context context, int dayOffset) {
        return getWeatherCodeAt(context, dayOffset, null);
    }

    private static synchronized int getWeatherCodeAt(Context context, int dayOffset, Location location) {
        WeatherData weatherData = queryDailyWeather(context, dayOffset, location, null);
        // -1 stands for no forecast row for that day or no resolvable area.
        return weatherData != null ? weatherData.getWeatherCode() : -1;
    }

    public static String getWeatherIconName(int weatherCode) {
        // Pads to two digits: code 5 gives "fullscreen_icons_weather05" and code 12 gives
        // "fullscreen_icons_weather12".
        return "fullscreen_icons_weather" + (weatherCode < 10 ? "0" + String.valueOf(weatherCode) : String.valueOf(weatherCode));
    }

    public static synchronized String getLocationColumn(Context context, Location location, String columnName) {
        String cityColumn;
        // Null is returned whenever canUseLocation refuses, which it always does in the oversea
        // edition.
        if (location == null || !canUseLocation(context, location)) {
            cityColumn = null;
        } else {
            cityColumn = AreaCodeLookup.getCityColumn(context, location, columnName);
        }
        return cityColumn;
    }

    private static synchronized int getWeatherCodeAtTime(Context context, long currentTimeMillis, Location location) {
        Object value = queryWeatherValue(context, currentTimeMillis, location, "WEATHER_CODE");
        // The value is cast to Integer, and no matching row maps to -1.
        return value != null ? ((Integer) value).intValue() : -1;
    }

    private static synchronized Bundle queryWeatherComment(Context context, Location location, String botCharacter) {
        String areaCode;
        Cursor cursor;
        Bundle bundle = new Bundle();
        // Returns an empty Bundle rather than null when nothing can be looked up, so callers test
        // for the "Comment" key.
        if (botCharacter == null) {
            return bundle;
        }
        if (location == null) {
            // Uses the one-argument getLastLocation, unlike the other fallbacks in this class.
            location = LocationDb.getLastLocation(context);
        }
        areaCode = getLocationColumn(context, location, "AREACODE");
        if (areaCode == null) {
            return bundle;
        }
        // 21,600,000 ms is six hours, so only comments newer than that for this bot name and area
        // code qualify.
        String[] selectionArgs = new String[]{botCharacter, areaCode, Long.toString(System.currentTimeMillis() - 21600000L)};
        // Appending LIMIT 1 to the sort order keeps just the newest matching comment.
        cursor = context.getContentResolver().query(Weather.URI_COMMENT, new String[]{"COMMENT", "TIMEMILLIS"}, "CHARACTER=? and AREA_CODE=? and TIMEMILLIS > ?", selectionArgs, "TIMEMILLIS DESC LIMIT 1");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                bundle.putString("Comment", cursor.getString(0));
                bundle.putLong("TIMEMILLIS", cursor.getLong(1));
            }
            cursor.close();
        }
        return bundle;
    }

    public static synchronized WeatherData getDailyWeather(Context context, int dayOffset, Location location, String bot) {
        return queryDailyWeather(context, dayOffset, location, bot);
    }

    public static synchronized List getWidgetAreas(Context context) {
        Cursor query;
        List list = new ArrayList();
        try {
            // Putting DISTINCT in the projection returns each area once, read back under the
            // column name AREA and ordered by ID.
            query = context.getContentResolver().query(Weather.URI_WIDGET, new String[]{"DISTINCT AREA"}, null, null, "ID ASC");
            if (query == null) {
                return list;
            }
            while (query.moveToNext()) {
                list.add(query.getString(query.getColumnIndex("AREA")));
            }
            query.close();
        } catch (SQLiteException e) {
        }
        return list;
    }

    protected static boolean canUseLocation(Context context, Location location) {
        // The oversea edition always refuses. Otherwise the location must be non-null and have
        // area info in AreaCodeLookup.
        if (!EditionUtility.isOverseaEdition(context)) {
            return location != null && AreaCodeLookup.hasAreaInfo(context, location);
        }
        return false;
    }

    /**
     * The default value of the protected static provider field; it declares no members of its own.
     */
    static class DefaultDataProvider implements DataProvider {}
}
