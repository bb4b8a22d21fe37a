/*
 * Fetches one day's weather for a named place or the last known location on demand and publishes
 * it as seven variables. loadVariable calls requestWeatherData, which reads WeatherDao first and
 * returns data that has not expired. Otherwise it starts a WeatherDataIf update with this object
 * as listener and blocks on its own monitor until onKeyChanged notifies it or eight seconds pass,
 * then reads WeatherDao again. Options are a day offset and a place name, where the text "null"
 * selects the last known location.
 */
package app.collector;

import android.content.Context;
import android.location.Location;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import app.citycode.CityCodeExplorer;
import app.db.LocationDb;
import app.db.WeatherDao;
import app.environment.listener.KeyListener;
import app.util.DebugLog;
import jp.co.welrirel.android.emopar.brain.character.CharacterRepositoryProvider;
import jp.co.welrirel.android.environment.db.WeatherDataIf;
import jp.co.welrirel.android.environment.db.data.WeatherData;
import settings.AppPreferences;

class WeatherRequestCollector extends AbstractDataCollector implements KeyListener {
    private static final long waitTimeoutMillis = TimeUnit.SECONDS.toMillis(8);

    private final Context context;

    WeatherRequestCollector(Context context) {
        this.context = context;
        addVariable(ValueType.String, "WeatherRequestWeather");
        addVariable(ValueType.String, "WeatherRequestWeatherComment");
        addVariable(ValueType.Number, "WeatherRequestMaxTemp");
        addVariable(ValueType.Number, "WeatherRequestMinTemp");
        addVariable(ValueType.Number, "WeatherRequestPop");
        addVariable(ValueType.Number, "WeatherRequestPollen");
        addVariable(ValueType.Number, "WeatherRequestUv");
    }

    /**
     * Returns local midnight of today plus the offset in days, e.g. offset 1 at 15:00 gives
     * tomorrow at 00:00:00.000; returns -1 unless there are exactly two options, and a non-numeric
     * offset throws.
     */
    private long dayStartMillis(String[] schedule_option) {
        if (schedule_option.length != 2) {
            return -1;
        }
        int dayOffset = Integer.parseInt(schedule_option[0]);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_YEAR, dayOffset);
        return calendar.getTimeInMillis();
    }

    /**
     * synchronized, so only one request per collector runs and waits at a time.
     */
    private synchronized WeatherData requestWeatherData(String[] schedule_option) {
        if (schedule_option.length != 2) {
            return null;
        }
        int dayOffset = Integer.parseInt(schedule_option[0]);
        String locale = schedule_option[1];
        Location location;
        if ("null".equals(locale)) {
            location = LocationDb.getLastLocation(context);
            locale = "present";
        } else {
            // A prefecture name is tried first, then a city name; if neither is found, null is
            // returned.
            location = CityCodeExplorer.getInstance(context).getPrefectureLocation(locale);
            if (location == null) {
                location = CityCodeExplorer.getInstance(context).getCityLocation(locale);
            }
        }
        if (location == null) {
            return null;
        }
        DebugLog.debugLog("WeatherRequestCollector", "Location: " + locale + " = " + location.toString());
        // 現在地の場合は位置を指定せずに天気を検索する
        Location requestLocation = null;
        if (!"present".equals(locale)) {
            requestLocation = location;
        }
        WeatherData result = WeatherDao.getDailyWeather(
                context, dayOffset, requestLocation, CharacterRepositoryProvider.getInstance(context).getCurrentPackage());
        // Cached data is reused while its expire time has not passed; the image category is saved
        // on both return paths.
        if (result != null && result.getExpireTime() >= System.currentTimeMillis()) {
            DebugLog.debugLog("WeatherRequestCollector", "Weather exist:" + result.getWeatherCode() + " in " + result.getLocale());
            AppPreferences.getInstance().putString("KeyWeatherRequestLastDialogueWeatherImageCategory", result.getImageCategory());
            return result;
        }

        WeatherDataIf weatherDataIf = new WeatherDataIf();
        // Called while holding the monitor; the wait below releases it so onKeyChanged, also
        // synchronized, can run and notify.
        weatherDataIf.updateSpecifiedLocation(context, location, locale, this);

        // onKeyChangedでの完了通知を待つ
        try {
            wait(waitTimeoutMillis);
        } catch (InterruptedException e) {
            // ignore
        }

        // Read again whether woken or timed out, so the result may still be null or past its
        // expire time.
        result = WeatherDao.getDailyWeather(
                context, dayOffset, requestLocation, CharacterRepositoryProvider.getInstance(context).getCurrentPackage());
        if (result != null) {
            AppPreferences.getInstance().putString("KeyWeatherRequestLastDialogueWeatherImageCategory", result.getImageCategory());
        }
        return result;
    }

    /**
     * Fills all seven names under the same option suffix from one WeatherData, so one request
     * serves the others. Values are stored without sentinel checks, and the comment uses the first
     * option's offset as given.
     */
    private void publishWeatherValues(WeatherData weather, String[] schedule_option) {
        AppPreferences.getInstance().putString(
                "KeyWeatherRequestLastDialogueWeatherCategory", "Weather");
        putString("WeatherRequestWeather", weather.getDescription(), schedule_option);
        putNumber("WeatherRequestMaxTemp", weather.getMaxTemp(), schedule_option);
        putNumber("WeatherRequestMinTemp", weather.getMinTemp(), schedule_option);
        putNumber("WeatherRequestPop", (float)weather.getRainProbability(), schedule_option);
        putNumber("WeatherRequestPollen", (float)weather.getTreeLevel(), schedule_option);
        putNumber("WeatherRequestUv", (float)weather.getUVLevel(), schedule_option);
        String weatherComment = WeatherCollector.getWeatherComment(weather, Integer.parseInt(schedule_option[0]), false);
        putString("WeatherRequestWeatherComment", weatherComment, schedule_option);
    }

    // WeatherDataIfからの通知で、待機中のrequestWeatherDataを再開する
    @Override
    public synchronized void onKeyChanged(String key) {
        notify();
    }

    @Override
    void loadVariable(String key, String... option) {
        AppPreferences p = AppPreferences.getInstance();
        WeatherData weather = requestWeatherData(option);
        long weatherDateMillis = dayStartMillis(option);

        // 最後に要求した天気データと日付を保存する
        p.putObject("KeyWeatherRequestLastDialogueWeatherData", weather);
        p.putLong("KeyWeatherRequestLastDialogueWeatherTimestamp", weatherDateMillis);

        if (weather == null) {
            // The null goes into the string map, so a string name reads as NullDataException,
            // while a number name finds no number entry and reads as UnknownVariableException.
            putString(key, null, option);
            return;
        }

        for (String s: option) {
            DebugLog.debugLog("WeatherRequestCollector", "updateValues option: " + s);
        }

        // All seven registered names take this path; any other name stores nothing.
        switch (key) {
            case "WeatherRequestWeather":
            case "WeatherRequestWeatherComment":
            case "WeatherRequestMaxTemp":
                case "WeatherRequestMinTemp":
            case "WeatherRequestPop":
            case "WeatherRequestPollen":
            case "WeatherRequestUv":
                publishWeatherValues(weather, option);
                break;
        }
    }

}
