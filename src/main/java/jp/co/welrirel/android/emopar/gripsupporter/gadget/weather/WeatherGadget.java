/*
 * Builds a weather gadget each time onResume runs. It loads weather data and its timestamp through
 * overridable hooks, derives a title that may carry a relative-day label, formats temperature and
 * rain text with placeholders for missing values, and passes them to updateRemoteViews. onResume
 * also records the URL and the background chosen from the data's image category, and getIntent,
 * getFullScreenWallpaper and getBackgroundAlpha return those values, so they always reflect the
 * last onResume. Subclasses change the data source, timestamp, title wording and location by
 * overriding the protected hooks.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.weather;

import jp.co.welrirel.android.emopar.R;
import app.util.DateUtils;
import app.util.DebugLog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget;
import jp.co.welrirel.android.environment.db.data.WeatherData;

import app.format.RemoteViewsProvider;

import settings.AppPreferences;

/**
 * 天気ガジェット
 *
 */
public class WeatherGadget extends SupporterGadget {

    /** 抽出条件 */
    private Location location;
    private int dayDiff;

    /** 天気データ */
    private WeatherData weatherData;
    /** URL */
    private String url;
    /** 全画面背景 */
    private int backgroundResId;
    /**
     * Path of the full-screen wallpaper for the current image category, or null when no category
     * matched; getFullScreenWallpaper returns it.
     */
    private String  backgroundFullScreenPath;

    /** キャッシュ */
    private RemoteViews remoteViews = null;

    /**
     * @param context コンテキスト
     */
    public WeatherGadget(Context context) {
        super(context);
    }

    @Override
    public void onResume() {
        Context context = getContext();
        // データの取得
        weatherData = loadWeatherData();
        // The timestamp comes from a hook so subclasses can shift it, and it drives both the title
        // and dayDiff.
        long timeInMillis = getDataTimestamp();
        dayDiff = getDayDifference(timeInMillis);
        location = getLocation();
        // Reset before the data branch so that a run without data does not keep the URL from the
        // previous resume.
        url = "";
        // 初期化
        backgroundResId = 0;
        // Cleared on every resume because setWallpaperByCategory assigns only for a known
        // category, so an unknown or null category keeps these defaults.
        backgroundFullScreenPath = null;
        // タイトルの構築
        String dayLabel;
        String prefixText = context.getString(R.string.gadget_weather_title_date);
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(timeInMillis);
        Calendar now = Calendar.getInstance();
        // When the data's day-of-year differs from today's, the title gains the label from
        // getRelativeDayName and getDayLabel; otherwise dayLabel stays empty and the plain date
        // title string is used as is.
        if (date.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR)) {
            dayLabel = getRelativeDayName(timeInMillis);
            prefixText = getDayLabel(dayLabel, prefixText);
        } else {
            dayLabel = "";
        }

        String address, description, copyright;
        float tempMax, tempMin;
        int raining;

        // データがある
        if (weatherData != null) {
            // データの取得
            address = weatherData.getLocale();
            tempMax = weatherData.getMaxTemp();
            tempMin = weatherData.getMinTemp();
            raining = weatherData.getRainProbability();
            description = weatherData.getDescription();
            copyright = weatherData.getSource();
            setUrl(weatherData.getUrl());

            // 背景画像切り替え
            setWallpaperByCategory(weatherData.getImageCategory());
        } else {
            address = "-";
            // -999 is the value formatTemperatureRange prints as a dash, and -1 is the rain value
            // that the check below prints as "-%".
            tempMax = -999;
            tempMin = -999;
            raining = -1;
            description = "";
            copyright = "";
        }

        // 気温の構築
        StringBuilder sbTemp = new StringBuilder();
        // The int cast truncates toward zero, so 25.7 becomes 25 and -0.5 becomes 0; a trailing
        // space follows the range.
        sbTemp.append(formatTemperatureRange((int) tempMax, (int) tempMin));
        sbTemp.append(" ");

        // 降水確率の構築
        StringBuilder sbRain = new StringBuilder();
        // A probability of 30 gives "30%", and missing data gives "-%".
        if (raining != -1) {
            sbRain.append(raining);
            sbRain.append("%");
        } else {
            sbRain.append("-");
            sbRain.append("%");
        }

        // アイコン取得
        Bitmap iconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.search_icon_error);

        // RemoteViewsに結果を反映
        updateRemoteViews(copyright, prefixText, dayLabel, address, null, description, sbTemp.toString(), iconBitmap, sbRain.toString());
    }

    /**
     * 天気情報からRemoteViewsを構築して反映する<br>
     */
    protected void updateRemoteViews(String source, String title, String label, String address, Bitmap icon, String description, String tempText, Bitmap iconBitmap,
            String rainText) {
        Context context = getContext();
        // RemoteViews更新
        if ("AccuWeather".equals(source)) {
            // For the AccuWeather source, the alt layout is shown through setViews, while the
            // forced layout is cached in remoteViews for createViews.
            RemoteViews views = RemoteViewsProvider.createDoubleAlt(context, label, address, icon, description, tempText, iconBitmap, rainText);
            remoteViews = RemoteViewsProvider.createDoubleForced(context, label, address, icon, description, tempText, iconBitmap, rainText);
            // Joins description, temperature, the rain label with its percentage, address and
            // source with spaces, e.g. "Sunny 25°C / 18°C  Rain30% Tokyo AccuWeather"; the double
            // space comes from the trailing space on tempText.
            String overlayText = description + " " + tempText + " " + context.getString(R.string.gadget_weather_rain) + rainText + " " + address + " " + source;
            setViews(views, title, overlayText);
        } else {
            // Other sources use the plain double layout and do not touch remoteViews, so
            // createViews keeps returning whatever an earlier AccuWeather run cached, or null.
            RemoteViews views = RemoteViewsProvider.createDouble(context, label, address, icon, description, tempText, iconBitmap, rainText);
            String overlayText = description + " " + tempText + " " + context.getString(R.string.gadget_weather_rain) + rainText + " " + address;
            setViews(views, title, overlayText);
        }
    }

    /**
     * Puts the overwrite title string in front of dateName; the override in WeatherTopicGadget
     * also places relativeDayName first.
     */
    protected String getDayLabel(String relativeDayName, String dateName) {
        return getContext().getString(R.string.gadget_forecast_title_overwrite) + dateName;
    }

    /**
     * Only offsets 1 and 2 have names, so 0, negative values and anything from 3 up give an empty
     * string.
     */
    protected String getRelativeDayName(long timeInMillis) {
        int dayDiff = getDayDifference(timeInMillis);
        if (dayDiff == 1) {
            return getContext().getString(R.string.name_tomorrow);
        } else if (dayDiff == 2) {
            return getContext().getString(R.string.title_second_day);
        } else {
            return "";
        }
    }

    protected int getDayDifference(long timeInMillis) {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(timeInMillis);
        DateUtils.clearTimeOfDay(date);

        Calendar now = Calendar.getInstance();
        DateUtils.clearTimeOfDay(now);
        // Divides the millisecond gap between the two cleared calendars by one day and truncates
        // toward zero; a gap of 86,400,000 ms gives 1, and 172,800,000 ms gives 2.
        return (int) ((date.getTimeInMillis() - now.getTimeInMillis()) / TimeUnit.DAYS.toMillis(1));
    }

    /**
     * 抽出条件の1つである位置情報を返す<br>
     * @return 位置情報
     */
    protected Location getLocation() {
        // No location by default; WeatherTopicGadget returns one read from preferences.
        return null;
    }

    /**
     * 天気情報の取得処理<br>
     * @return 天気情報
     */
    protected WeatherData loadWeatherData() {
        // A missing entry yields null, which onResume shows as the no-data placeholders.
        Object object = AppPreferences.getInstance().getObject("WeatherDataKey");
        return (WeatherData) object;
    }
    
    protected long getDataTimestamp() {
        // Read from a separate preference key, so it is not checked against the stored data
        // object.
        return AppPreferences.getInstance().getLong("WeatherDataTimestampKey");
    }

    /**
     * @param tempMax
     * @param tempMin
     * @return
     */
    protected String formatTemperatureRange(int tempMax, int tempMin) {
        StringBuilder sbTemp = new StringBuilder();
        // For example, max 25 and min -999 give "25", the centigrade string, " / ", "-", and the
        // centigrade string again.
        if (tempMax == -999) {
            sbTemp.append("-");
        } else {
            sbTemp.append(tempMax);
        }
        sbTemp.append(getContext().getString(R.string.dc_centigrade));
        sbTemp.append(" / ");
        if (tempMin == -999) {
            sbTemp.append("-");
        } else {
            sbTemp.append(tempMin);
        }
        sbTemp.append(getContext().getString(R.string.dc_centigrade));
        return sbTemp.toString();
    }

    /**
     * 天気カテゴリー別の背景画像の設定処理<br>
     * @param category カテゴリ
     */
    protected void setWallpaperByCategory(String category) {
        // A null category returns early and leaves the defaults that onResume set.
        if (category == null) {
            return;
        }
        // 画像切り替え
        switch (category) {
        // Each known category sets both a drawable and a full-screen path, so the two values
        // always change together.
        case "晴れ":
            backgroundResId = R.drawable.gadgets_weather_engine_full_sunny;
            backgroundFullScreenPath = "fullscreen/fullscreen_wallpaper_sunny.webp";
            break;
        case "曇り":
            backgroundResId = R.drawable.gadgets_weather_engine_full_cloud;
            backgroundFullScreenPath = "fullscreen/fullscreen_wallpaper_cloud.webp";
            break;
        case "雨":
            backgroundResId = R.drawable.gadgets_weather_engine_full_rain;
            backgroundFullScreenPath = "fullscreen/fullscreen_wallpaper_rain.webp";
            break;
        case "雪":
            backgroundResId = R.drawable.gadgets_weather_engine_full_snow;
            backgroundFullScreenPath = "fullscreen/fullscreen_wallpaper_snow.webp";
            break;
        default:
            // 初期化済みのため処理なし
            break;
        }
    }

    /**
     * URLの設定処理<br>
     * @param url
     */
    protected void setUrl(String url) {
        this.url = url;
    }

    /**
     * 天気データを設定する<br>
     * @param weatherData 天気データ
     */
    protected void setWeatherData(WeatherData weatherData) {
        this.weatherData = weatherData;
    }

    @Override
    protected String getFullScreenWallpaper() {
        return backgroundFullScreenPath;
    }

    @Override
    protected int getBackgroundAlpha() {
        // Returns the drawable id picked by setWallpaperByCategory, or 0 when the last onResume
        // picked none.
        return backgroundResId;
    }

    @Override
    protected int getIconResId() {
        // -1 means no icon, both when there is no data and when the data has no icon name.
        if (weatherData == null) {
            return -1;
        }
        String iconPath = weatherData.getIcon();
        if (iconPath == null) {
            return -1;
        }
        Context context = getContext();
        // Resolves the icon name as a drawable in this package; getIdentifier returns 0 when no
        // drawable has that name.
        return context.getResources().getIdentifier(iconPath, "drawable", context.getPackageName());
    }

    @Override
    public String getGadgetName() {
        return "Weather";
    }

    @Override
    protected boolean isCompact() {
        return true;
    }

    @Override
    protected RemoteViews createViews() {
        // Returns the view cached by updateRemoteViews in the AccuWeather branch, or null if that
        // branch has never run.
        return remoteViews;
    }

    @Override
    public Intent getIntent() {
        String url = null;
        // An empty URL leaves url null here. A null URL stored by setUrl passes this check but is
        // stopped by the next test, so both cases give no intent.
        if (!"".equals(this.url)) {
            url = this.url;
            DebugLog.logVerbose("WeatherGadget", "URL = " + url);
        }
        if (url != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            return intent;
        }
        return null;
    }
}
