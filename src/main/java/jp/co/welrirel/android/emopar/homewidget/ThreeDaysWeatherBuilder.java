/*
 * Builds the RemoteViews for a three-slot daily weather widget from a list of WeatherData. build
 * picks a layout from the alignment, then fills up to three slots from list indices 0, 1 and 2,
 * each with a weekday label, an icon (setWeatherIcon) and max/min temperatures (setTemperatures).
 * Text is coloured with the preview colour when isHomeApp is set and the normal colour otherwise.
 * Last, it writes the first non-empty locale found among those entries into the shared locale
 * label. A null or empty list yields null, and entries past the third are ignored.
 */
package jp.co.welrirel.android.emopar.homewidget;

import app.util.DebugLog;
import app.weather.WeatherCodeTable;
import app.weather.WeatherIcon;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.widget.RemoteViews;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import jp.co.welrirel.android.environment.db.data.WeatherData;
import jp.co.welrirel.android.emopar.R;

/**
 * Has only static members, and the abstract modifier stops direct instantiation.
 */
abstract class ThreeDaysWeatherBuilder {

  /**
   * Slots whose entry is null or absent are left untouched, so they keep whatever the inflated
   * layout shows by default.
   */
  static RemoteViews build(final Context ctx, final List<WeatherData> dataList,
                           final WidgetViewsMaker.WidgetAlignment align, final boolean isHomeApp) {

    RemoteViews views;
    // Stays null until an entry supplies a locale. Later slots fill it only while it is still
    // empty, so the earliest non-empty locale wins.
    String locale = null;
    int layoutType;

    if (dataList == null || dataList.isEmpty()) {
      DebugLog.debugLog(TAG, "dataList is null");
      return null;
    }

    // LEFT and RIGHT map to a pair of layouts with the same slot IDs. Every other alignment value
    // falls to the _000 variant.
    switch (align) {
    case LEFT:
      layoutType = R.layout.widget_w3_b0;
      break;
    case RIGHT:
      layoutType = R.layout.widget_w3_b1;
      break;
    default:
      layoutType = R.layout.widget_w3_b0_000;
      break;
    }

    views = new RemoteViews(ctx.getPackageName(), layoutType);

    WeatherData weatherData = dataList.get(0);
    // Pattern "E" gives the short weekday name in the device locale; for example, a Monday
    // timestamp formats as "Mon" under English. One Format instance serves all three slots.
    Format format = new SimpleDateFormat("E", Locale.getDefault());
    if (weatherData != null) {
      locale = weatherData.getLocale();
      // 曜日設定
      views.setTextViewText(R.id.widget_w3_ba0_anchor0_day_label,
              format.format(weatherData.getTargetTimeStamp()));
      // 天気アイコン
      setWeatherIcon(ctx, views, R.id.widget_w3_ba0_anchor0_weather_icon_small, weatherData);
      // 気温
      setTemperatures(views, weatherData, R.id.widget_w3_ba0_anchor0_forecast_max,
              R.id.widget_w3_ba0_anchor0_forecast_min);

      // The preview colour is used when rendering for the home app; the same choice is repeated
      // for every slot and for the locale label.
      if (isHomeApp) {
        views.setTextColor(R.id.widget_w3_ba0_anchor0_day_label, ctx.getColor(R.color.widget_text_normal_color_base_preview));
        views.setTextColor(R.id.widget_w3_ba0_anchor0_forecast_max, ctx.getColor(R.color.widget_text_normal_color_base_preview));
        views.setTextColor(R.id.widget_w3_ba0_anchor0_forecast_min, ctx.getColor(R.color.widget_text_normal_color_base_preview));
      } else {
        views.setTextColor(R.id.widget_w3_ba0_anchor0_day_label, ctx.getColor(R.color.widget_text_normal_color));
        views.setTextColor(R.id.widget_w3_ba0_anchor0_forecast_max, ctx.getColor(R.color.widget_text_normal_color));
        views.setTextColor(R.id.widget_w3_ba0_anchor0_forecast_min, ctx.getColor(R.color.widget_text_normal_color));
      }
    }

    // The size check keeps get() in range. With a one-entry list, slots 1 and 2 stay at layout
    // defaults.
    weatherData = dataList.size() > 1 ? dataList.get(1) : null;
    if (weatherData != null) {
      // Example: if entry 0 has an empty locale and entry 1 has a non-empty one, the label shows
      // entry 1's locale.
      if (TextUtils.isEmpty(locale)) {
        locale = weatherData.getLocale();
      }
      // 曜日設定
      views.setTextViewText(R.id.widget_w3_ba0_anchor1_day_label,
              format.format(weatherData.getTargetTimeStamp()));
      // 天気アイコン
      setWeatherIcon(ctx, views, R.id.widget_w3_ba0_anchor1_weather_icon_small, weatherData);
      // 気温
      setTemperatures(views, weatherData, R.id.widget_w3_ba0_anchor1_forecast_max,
              R.id.widget_w3_ba0_anchor1_forecast_min);

      if (isHomeApp) {
        views.setTextColor(R.id.widget_w3_ba0_anchor1_day_label, ctx.getColor(R.color.widget_text_normal_color_base_preview));
        views.setTextColor(R.id.widget_w3_ba0_anchor1_forecast_max, ctx.getColor(R.color.widget_text_normal_color_base_preview));
        views.setTextColor(R.id.widget_w3_ba0_anchor1_forecast_min, ctx.getColor(R.color.widget_text_normal_color_base_preview));
      } else {
        views.setTextColor(R.id.widget_w3_ba0_anchor1_day_label, ctx.getColor(R.color.widget_text_normal_color));
        views.setTextColor(R.id.widget_w3_ba0_anchor1_forecast_max, ctx.getColor(R.color.widget_text_normal_color));
        views.setTextColor(R.id.widget_w3_ba0_anchor1_forecast_min, ctx.getColor(R.color.widget_text_normal_color));
      }
    }

    weatherData = dataList.size() > 2 ? dataList.get(2) : null;
    if (weatherData != null) {
      if (TextUtils.isEmpty(locale)) {
        locale = weatherData.getLocale();
      }
      // 曜日設定
      views.setTextViewText(R.id.widget_w3_ba0_anchor2_day_label,
              format.format(weatherData.getTargetTimeStamp()));
      // 天気アイコン
      setWeatherIcon(ctx, views, R.id.widget_w3_ba0_anchor2_weather_icon_small, weatherData);
      // 気温
      setTemperatures(views, weatherData, R.id.widget_w3_ba0_anchor2_forecast_max,
              R.id.widget_w3_ba0_anchor2_forecast_min);

      if (isHomeApp) {
        views.setTextColor(R.id.widget_w3_ba0_anchor2_day_label, ctx.getColor(R.color.widget_text_normal_color_base_preview));
        views.setTextColor(R.id.widget_w3_ba0_anchor2_forecast_max, ctx.getColor(R.color.widget_text_normal_color_base_preview));
        views.setTextColor(R.id.widget_w3_ba0_anchor2_forecast_min, ctx.getColor(R.color.widget_text_normal_color_base_preview));
      } else {
        views.setTextColor(R.id.widget_w3_ba0_anchor2_day_label, ctx.getColor(R.color.widget_text_normal_color));
        views.setTextColor(R.id.widget_w3_ba0_anchor2_forecast_max, ctx.getColor(R.color.widget_text_normal_color));
        views.setTextColor(R.id.widget_w3_ba0_anchor2_forecast_min, ctx.getColor(R.color.widget_text_normal_color));
      }
    }

    // If no entry supplied a locale, the label is neither set nor recoloured.
    if (!TextUtils.isEmpty(locale)) {
      views.setTextViewText(R.id.widget_bb0_locale, locale);
      if (isHomeApp) {
        views.setTextColor(R.id.widget_bb0_locale, ctx.getColor(R.color.widget_text_normal_color_base_preview));
      } else {
        views.setTextColor(R.id.widget_bb0_locale, ctx.getColor(R.color.widget_text_normal_color));
      }
    }

    return views;
  }

  /**
   * Maps the entry's weather code through WeatherCodeTable to a simple icon name and builds the
   * drawable name "widget_weather_simpleicon_" plus that name. It resolves this to a resource ID
   * in the app package with getIdentifier. If the lookup gives no icon or an empty name, the image
   * view keeps its current content.
   */
  private static void setWeatherIcon(final Context ctx, final RemoteViews views, final int id, final WeatherData weatherData) {

    final WeatherIcon weatherIcon = WeatherCodeTable.lookup(weatherData.getWeatherCode());
    String simpleName = "";
    if (weatherIcon != null) {
      simpleName = weatherIcon.getSimpleIconName();
    }

    if (!TextUtils.isEmpty(simpleName)) {
      final String resName = "widget_weather_simpleicon_" + simpleName;
      final Resources resources = ctx.getResources();
      final int resId = resources.getIdentifier(resName, "drawable", ctx.getPackageName());

      views.setImageViewResource(id, resId);
    }
  }

  /**
   * The cast to int truncates toward zero, so 23.7 shows as "23" and -2.5 shows as "-2"; no unit
   * or degree sign is added here.
   */
  private static void setTemperatures(final RemoteViews views, final WeatherData weatherData, final int maxId,
                                      final int minId) {
    float maxTemp;
    float minTemp;

    maxTemp = weatherData.getMaxTemp();
    minTemp = weatherData.getMinTemp();

    views.setTextViewText(maxId, Integer.toString((int)maxTemp));
    views.setTextViewText(minId, Integer.toString((int)minTemp));
  }

  /**
   * Tag used for all DebugLog output in this class.
   */
  private final static String TAG = "WidgetThreeDaysWeatherBuilder";
}
