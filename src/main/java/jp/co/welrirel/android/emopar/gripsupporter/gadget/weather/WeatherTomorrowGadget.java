/*
 * Weather gadget for the next day. It asks WeatherDao for the daily weather one day ahead, with no
 * location and for the current character package, and reports a timestamp one day from now, so the
 * base class computes an offset of 1 and labels the title as tomorrow. Its icon resource lookup
 * always returns -1.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.weather;

import app.db.WeatherDao;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import jp.co.welrirel.android.emopar.brain.character.CharacterRepositoryProvider;
import jp.co.welrirel.android.environment.db.data.WeatherData;

public final class WeatherTomorrowGadget extends WeatherGadget {

    private WeatherData cachedData;

    /**
     * 天気ガジェットインスタンスの生成処理<br>
     * @param context
     */
    public WeatherTomorrowGadget(Context context) {
        super(context);
    }

    @Override
    protected WeatherData loadWeatherData() {
        // Offset 1 and a null location select tomorrow's data for the current character package;
        // the result is also kept in cachedData.
        cachedData = WeatherDao.getDailyWeather(getContext(), 1, null,
                CharacterRepositoryProvider.getInstance(getContext()).getCurrentPackage());
        return cachedData;
    }

    @Override
    protected long getDataTimestamp() {
        // Now plus 24 hours gives dayDiff 1 in the base class, so getRelativeDayName returns the
        // tomorrow label.
        return System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1);
    }

    @Override
    protected int getIconResId() {
        return -1;
    }

    @Override
    public String getGadgetName() {
        return "WeatherTomorrow";
    }
}
