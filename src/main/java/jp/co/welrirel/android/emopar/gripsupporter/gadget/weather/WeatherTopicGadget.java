/*
 * Weather gadget whose day and place come from preferences. loadWeatherData reads a stored
 * Location and day offset and queries WeatherDao for the current character package. The title uses
 * a formatted date as the relative-day name, built as that date, the daily weather string and the
 * date title. The timestamp is read from its own preference key, so the base class's check on
 * day-of-year and the fetched data rely on separately stored values.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.weather;

import jp.co.welrirel.android.emopar.R;
import app.db.WeatherDao;

import app.format.DateFormatter;

import android.content.Context;
import android.location.Location;

import jp.co.welrirel.android.emopar.brain.character.CharacterRepositoryProvider;
import jp.co.welrirel.android.environment.db.data.WeatherData;

import settings.AppPreferences;

/**
 * 天気ガジェット
 *
 */
public class WeatherTopicGadget extends WeatherGadget {

    /**
     * コンストラクタ<br>
     *
     * @param context
     */
    public WeatherTopicGadget(Context context) {
        super(context);
    }

    @Override
    protected String getDayLabel(String relativeDayName, String dateName) {
        // Unlike the base version, this puts relativeDayName (a formatted date here) in front of
        // the daily weather string and dateName.
        return relativeDayName + getContext().getString(R.string.title_daily_weather) + dateName;
    }

    @Override
    protected String getRelativeDayName(long timeInMillis) {
        // Always returns a formatted date, so the title carries it whenever the timestamp's day
        // differs from today.
        return DateFormatter.formatDate(timeInMillis);
    }

    @Override
    protected Location getLocation() {
        return (Location) AppPreferences.getInstance().getObject("WeatherTopicLocationKey");
    }

    @Override
    protected WeatherData loadWeatherData() {
        AppPreferences pref = AppPreferences.getInstance();
        // The same preference key that getLocation reads, so the query and the location field use
        // one stored Location.
        Location location = (Location) pref.getObject("WeatherTopicLocationKey");
        // Day offset for the query, e.g. 1 for the next day.
        int dayDiff = pref.getInt("WeatherTopicDataDiffDaysKey");
        return WeatherDao.getDailyWeather(getContext(), dayDiff, location,
                CharacterRepositoryProvider.getInstance(getContext()).getCurrentPackage());
    }

    @Override
    protected long getDataTimestamp() {
        // Drives only the title and dayDiff in the base class, not which data loadWeatherData
        // fetches.
        return AppPreferences.getInstance().getLong("WeatherTopicDataTimestampKey");
    }
    
    @Override
    public String getGadgetName() {
        return "WeatherTopic";
    }
}
