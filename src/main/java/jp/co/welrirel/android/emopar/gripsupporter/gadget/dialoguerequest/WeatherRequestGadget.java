/*
 * Shows weather requested in a dialogue, reading the data, its timestamp, category and image
 * category from stored preferences instead of the parent gadget's sources. When the stored
 * category is "Uv", onResume draws its own UV card and createViews returns null; any other
 * category runs the inherited weather flow. loadWeatherData caches the data that getLocation then
 * parses into a location.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.dialoguerequest;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.widget.RemoteViews;

import java.util.Calendar;

import jp.co.welrirel.android.emopar.gripsupporter.R;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.weather.WeatherGadget;
import jp.co.welrirel.android.environment.db.data.WeatherData;

import app.format.RemoteViewsProvider;

import settings.AppPreferences;

/**
 * 対話で要求された天気を表示するガジェットクラス.
 */
public class WeatherRequestGadget extends WeatherGadget {
  /**
   * Holds the last value returned by loadWeatherData; getLocation reads it, so loading must
   * happen first.
   */
  private WeatherData lastDialogueWeatherData;

  public WeatherRequestGadget(Context context) {
    super(context);
  }

  // UVレベルを段階のインデックスへ変換する
  private int mapUvLevelToIndex(int uvLevel) {
    // Starts at the top band, so any level above 10 maps to 4. For example, 6 gives 2, and the
    // no-data value -1 gives 0.
    int index = 4;
    if (uvLevel <= 2) {
      index = 0;
    }
    else if (uvLevel <= 5) {
      index = 1;
    }
    else if (uvLevel <= 7) {
      index = 2;
    }
    else if (uvLevel <= 10) {
      index = 3;
    }
    return index;
  }

  @Override
  public void onResume() {
    if (TextUtils.equals(
          "Uv",
          AppPreferences.getInstance().getString("KeyWeatherRequestLastDialogueWeatherCategory"))) {
      WeatherData weatherData = loadWeatherData();
      long timestamp = getDataTimestamp();
      setWeatherData(weatherData);
      String textDate = "";
      String locale = "";
      // Without data, the locale stays empty and uvLevel stays -1, which maps to the lowest band;
      // the URL is set only when data exists.
      int uvLevel = -1;
      if (weatherData != null) {
        locale = weatherData.getLocale();
        uvLevel = weatherData.getUVLevel();
        setUrl(weatherData.getUrl());
      }
      Calendar cal = Calendar.getInstance();
      cal.setTimeInMillis(timestamp);
      Calendar today = Calendar.getInstance();
      // Relative day text is shown only when the stored timestamp's day of the year differs from
      // today's; same-day data gets no date text.
      if (cal.get(Calendar.DAY_OF_YEAR) != today.get(Calendar.DAY_OF_YEAR)) {
        textDate = getRelativeDayName(timestamp);
      }
      String[] uvLevelNames =
          getContext().getResources().getStringArray(R.array.uv_level_names);
      // The index runs from 0 to 4, so uv_level_names needs at least five entries.
      int index = mapUvLevelToIndex(uvLevel);
        RemoteViews rv = RemoteViewsProvider.createTitled(getContext(),
          null,
          textDate,
          locale,
          null,
          getContext().getString(R.string.label_weather_uv_dialogue,
              uvLevelNames[index]));
        // setViews gets no title or text here, and returning skips the inherited onResume.
        setViews(rv, null, null);
        return;
    }
    // 既存の天気ガジェット処理
    super.onResume();
  }

  @Override
  protected Location getLocation() {
    Location location = null;
    // A reason of "present" yields null. Otherwise the stored latitude and longitude strings are
    // parsed, and if parsing throws, the method also returns null.
    boolean useCurrentLocation =
        "present".equals(lastDialogueWeatherData.getReason());
    if (!useCurrentLocation) {
      try {
        double latitude = Double.parseDouble(lastDialogueWeatherData.getLatitude());
        double longtude = Double.parseDouble(lastDialogueWeatherData.getLongitude());
        location = new Location("WeatherRequest");
        location.setLatitude(latitude);
        location.setLongitude(longtude);
      }
      catch (Exception e) {
      }
    }
    return location;
  }

  @Override
  protected WeatherData loadWeatherData() {
    lastDialogueWeatherData =
        (WeatherData) AppPreferences.getInstance().getObject("KeyWeatherRequestLastDialogueWeatherData");

    return lastDialogueWeatherData;
  }

  @Override
  protected long getDataTimestamp() {
    return AppPreferences.getInstance().getLong("KeyWeatherRequestLastDialogueWeatherTimestamp");
  }

  @Override
  protected void setWallpaperByCategory(String category) {
    // The category argument is ignored; the wallpaper always follows the stored image category.
    super.setWallpaperByCategory(AppPreferences.getInstance().getString(
          "KeyWeatherRequestLastDialogueWeatherImageCategory"));
  }

  @Override
  protected RemoteViews createViews() {
    if (TextUtils.equals(
          "Uv",
          AppPreferences.getInstance().getString("KeyWeatherRequestLastDialogueWeatherCategory"))) {
      return null;
    }
    return super.createViews();
  }

  @Override
  public String getGadgetName() {
    return "WeatherRequest";
  }
}
