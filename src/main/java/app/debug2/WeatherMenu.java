/*
 * Debug menu that fakes a day's weather. The user picks one of four presets, and saveWeatherPreset
 * fills a Bundle with the weather code, precipitation chance and temperatures, plus area and
 * source details. writeWeatherData then replaces the weekly weather rows with entries for today
 * and tomorrow. The day-0 forecast is read back through WeatherDao and cached in AppPreferences
 * with the current time.
 */
package app.debug2;

import app.db.LocationDb;
import app.db.WeatherDao;

import app.weather.WeatherCodeTable;
import app.weather.WeatherIcon;

import android.location.Location;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.widget.Toast;

import jp.co.welrirel.android.environment.db.contact.Weather;
import jp.co.welrirel.android.environment.db.data.WeatherData;

import settings.AppPreferences;

/**
 * 天気デバッグメニュー。
 *
 */
public class WeatherMenu extends DebugItem {

    /*package*/ WeatherMenu(Context context) {
        super(context);
    }


    @Override
    public String getTitle() {
        return "天気";
    }

    @Override
    public String getKey() {
        return "Weather";
    }

    @Override
    public void showDialog() {
        String[] selectItems = new String[]{"晴れ", "曇り", "雨", "雪"};

        new AlertDialog.Builder(getContext())
                .setTitle("天気選択")
                .setItems(selectItems, (di, which) -> saveWeatherPreset(di, which))
                .create()
                .show();
    }


    private void saveWeatherPreset(DialogInterface di, int which) {
        Bundle res = new Bundle();

        // Default temperatures are 20 and 15; only the snow case overrides them, to 10 and 2.
        res.putFloat("MaxTemp", 20f);
        res.putFloat("MinTemp", 15f);

        // The index follows selectItems (0 clear, 1 cloudy, 2 rain, 3 snow). Each case sets its
        // own weather code and a precipitation chance of 0, 30, 80 or 80.
        switch (which) {
            case 0: // 晴れ
                res.putInt("Weather", 124);
                res.putInt("Pop", 0);
                break;
            case 1: // 曇り
                res.putInt("Weather", 212);
                res.putInt("Pop", 30);
                break;
            case 2: // 雨
                res.putInt("Weather", 317);
                res.putInt("Pop", 80);
                break;
            case 3: // 雪
                res.putInt("Weather", 421);
                res.putInt("Pop", 80);
                res.putFloat("MaxTemp", 10f);
                res.putFloat("MinTemp", 2f);
                break;
            default:
                res.putInt("Weather", 800);
                res.putInt("Pop", 90);
                return;
        }

        // The area name is looked up through WeatherDao for the last stored location. When it is
        // null, the fallback area name, source and URL strings are used.
        Location tmp = LocationDb.getLastLocation(getContext());
        String areaName = WeatherDao.getLocationColumn(getContext(), tmp, "AREANAME");
        if (areaName != null) {
            res.putString("Locale", areaName);
            res.putString("Source", "WeatherNews");
            res.putString("Url", "http://weathernews.jp/s/forecast/");
        } else {
            res.putString("Locale", "東京");
            res.putString("Source", "AccuWeather");
            res.putString("Url", "http://www.accuweather.com/ja/jp/japan-weather?day=1&unit=c&partner=YOUR_PARTNER_ID");
        }

        // Must run before getDailyWeather below, which reads day 0 for the last stored location.
        writeWeatherData(res);

        WeatherData weatherData = WeatherDao.getDailyWeather(getContext(), 0, LocationDb.getLastLocation(getContext()), "emo");

        AppPreferences ap = AppPreferences.getInstance();
        // The cached object and its timestamp are written together, so the timestamp records when
        // this preset was set.
        ap.putObject("WeatherDataKey", weatherData);
        ap.putLong("WeatherDataTimestampKey", System.currentTimeMillis());

        Toast.makeText(getContext(), "天気情報をセットしました", Toast.LENGTH_SHORT).show();
    }


    private void writeWeatherData(Bundle res) {
        // Offset in days for the second row.
        final int time = 1;

        ContentResolver cr = getContext().getContentResolver();
        // Deletes weekly rows with a null selection, clearing them before the two inserts below.
        cr.delete(Weather.URI_WEEKLY, null, null);

        ContentValues values = new ContentValues();
        values.put("AREA", res.getString("Locale"));
        values.put("AREA_CODE", "0");

        values.put("WEATHER_CODE", res.getInt("Weather"));
        values.put("WEATHER_CODE_NIGHT", res.getInt("Weather"));

        // Day and night columns get the same values. When the code is not in the table, the
        // description, category and icon columns are left out.
        WeatherIcon ccnd = WeatherCodeTable.lookup(res.getInt("Weather"));
        if (ccnd != null) {
            values.put("WEATHER_DESC", ccnd.getDescription());
            values.put("MAIN_CATEGORY", ccnd.getMainCategory());
            values.put("SUB_CATEGORY", ccnd.getSubCategory());
            values.put("IMAGE_CATEGORY", ccnd.getImageCategory());
            values.put("WEATHER_DESC_NIGHT", ccnd.getDescription());
            values.put("MAIN_CATEGORY_NIGHT", ccnd.getMainCategory());
            values.put("SUB_CATEGORY_NIGHT", ccnd.getSubCategory());
            values.put("IMAGE_CATEGORY_NIGHT", ccnd.getImageCategory());
            try {
                // A non-numeric icon code skips only the two icon columns.
                int iconId = Integer.parseInt(ccnd.getIconCode());
                values.put("ICON", WeatherDao.getWeatherIconName(iconId));
                values.put("ICON_NIGHT", WeatherDao.getWeatherIconName(iconId));
            } catch (NumberFormatException e) {
            }
        }
        values.put("TIMEMILLIS", System.currentTimeMillis());

        values.put("TEMP_MAX", res.getFloat("MaxTemp"));
        values.put("TEMP_MIN", res.getFloat("MinTemp"));

        values.put("POP", res.getInt("Pop"));
        values.put("POP_NIGHT", res.getInt("Pop"));

        values.put("LANGUAGE", "jp");
        values.put("SOURCE", res.getString("Source"));
        values.put("URL", res.getString("Url"));
        values.put("REASON", "present");
        cr.insert(Weather.URI_WEEKLY, values);

        // 次の日
        values.put("TIMEMILLIS", System.currentTimeMillis() + time * DateUtils.DAY_IN_MILLIS);
        // Reuses the same values with the time moved one day ahead, so tomorrow's row is a copy of
        // today's.
        cr.insert(Weather.URI_WEEKLY, values);

        values.clear();
    }

}
