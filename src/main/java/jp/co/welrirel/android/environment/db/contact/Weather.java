/*
 * Constants for a weather-history content provider: its authority, content URIs for four data
 * tables plus transaction, commit and rollback, column keys, table names, image-category labels
 * and a second set of mixed-case keys. The durations are computed in int arithmetic before being
 * widened to long. 3h gives 10,800,000 ms and 72h gives 259,200,000 ms, both inside int range.
 * Each URI's last path segment matches a TABLE_NAME_* or NAME_* value, so "weather_point" ends
 * URI_POINT and "commit" ends URI_COMMIT.
 */
package jp.co.welrirel.android.environment.db.contact;

import android.net.Uri;

/**
 * Final with a private constructor, so it is used only through its static members.
 */
public final class Weather {

    /**
     * 天気履歴データベースのContentProviderのオーソリティ.
     */
    public static final String AUTHORITY = "jp.co.welrirel.android.emopar.provider.weatherhistory";
    /**
     * 天気履歴データベースのカスタムURI(天気ポイントデータ).
     */
    public static final Uri URI_POINT = Uri.parse("content://" + AUTHORITY + "/" + "weather_point");
    /**
     * 天気履歴データベースのカスタムURI(天気週間データ).
     */
    public static final Uri URI_WEEKLY = Uri.parse("content://" + AUTHORITY + "/" + "weather_weekly");
    /**
     * 天気履歴データベースのカスタムURI(天気コメントデータ).
     */
    public static final Uri URI_COMMENT = Uri.parse("content://" + AUTHORITY + "/" + "weather_comment");
    /**
     * 天気履歴データベースのカスタムURI(天気ウィジェットデータ).
     */
    public static final Uri URI_WIDGET = Uri.parse("content://" + AUTHORITY + "/" + "weather_widget");
    /**
     * 天気履歴データベースのカスタムURI(トランザクション).
     */
    public static final Uri URI_TRANSACTION = Uri.parse("content://" + AUTHORITY + "/" + "transaction");
    /**
     * 天気履歴データベースのカスタムURI(コミット).
     */
    public static final Uri URI_COMMIT = Uri.parse("content://" + AUTHORITY + "/" + "commit");
    /**
     * 天気履歴データベースのカスタムURI(ロールバック).
     */
    public static final Uri URI_ROLLBACK = Uri.parse("content://" + AUTHORITY + "/" + "rollback");
    /**
     * A plain string value; compare it with equals, since a value read back from storage is a
     * different String instance.
     */
    public static final String REASON_PRESENT = "present";
    /**
     * Source labels are plain strings, so matching them against stored values needs equals and
     * exact case.
     */
    public static final String SOURCE_WNI = "WeatherNews";
    public static final String SOURCE_YAHOO = "Yahoo";
    public static final String SOURCE_ACCU = "AccuWeather";
    /**
     * 有効期間(3時間、ミリ秒).
     */
    public static final long VALID_DURATION = 3 * 60 * 60 * 1000;
    /**
     * データベースの保持期間(72時間、ミリ秒).
     */
    public static final long DB_EXPIRATION = 72 * 60 * 60 * 1000;
    /**
     * 一意に割り振られるインデックス.
     */
    public static final String ID = "ID";
    /**
     * The upper-case *_KEY names form one key set, separate from the mixed-case KEY_* set below.
     * For example, LATITUDE_KEY is "LATITUDE" while KEY_LATITUDE is "Latitude", so a value stored
     * under one is not found under the other.
     */
    public static final String COMMENT_KEY = "COMMENT";
    public static final String REASON_KEY = "REASON";
    public static final String AREA_KEY = "AREA";
    public static final String AREA_CODE_KEY = "AREA_CODE";
    public static final String HEADLINE_KEY = "HEADLINE";
    public static final String SOURCE_KEY = "SOURCE";
    public static final String LANGUAGE_KEY = "LANGUAGE";
    public static final String LATITUDE_KEY = "LATITUDE";
    public static final String LONGITUDE_KEY = "LONGITUDE";
    public static final String URL_KEY = "URL";
    /**
     * 天気コード.
     */
    public static final String WEATHER_CODE_KEY = "WEATHER_CODE";
    /**
     * Each *_NIGHT key pairs with a day key of the same stem, such as WEATHER_CODE with
     * WEATHER_CODE_NIGHT.
     */
    public static final String WEATHER_CODE_NIGHT_KEY = "WEATHER_CODE_NIGHT";
    /**
     * 天気.
     */
    public static final String WEATHER_DESC_KEY = "WEATHER_DESC";
    public static final String WEATHER_DESC_NIGHT_KEY = "WEATHER_DESC_NIGHT";
    /**
     * ICON, IMAGE_CATEGORY, WEATHER_DESC and POP each also have a *_NIGHT partner below.
     */
    public static final String ICON_KEY = "ICON";
    public static final String ICON_NIGHT_KEY = "ICON_NIGHT";
    public static final String CHARACTER_KEY = "CHARACTER";
    public static final String SUB_CATEGORY_KEY = "SUB_CATEGORY";
    public static final String MAIN_CATEGORY_KEY = "MAIN_CATEGORY";
    public static final String IMAGE_CATEGORY_KEY = "IMAGE_CATEGORY";
    public static final String IMAGE_CATEGORY_NIGHT_KEY = "IMAGE_CATEGORY_NIGHT";
    public static final String SUNRISE_KEY = "SUNRISE";
    public static final String SUNSET_KEY = "SUNSET";
    public static final String TEMP_KEY = "TEMP";
    public static final String TEMP_MAX_KEY = "TEMP_MAX";
    public static final String TEMP_MIN_KEY = "TEMP_MIN";
    public static final String FEEL_TEMP_MAX_KEY = "FEEL_TEMP_MAX";
    public static final String FEEL_TEMP_MIN_KEY = "FEEL_TEMP_MIN";
    /**
     * Two separate millisecond fields; renaming either value changes which stored column is read.
     */
    public static final String TIMEMILLIS_KEY = "TIMEMILLIS";
    public static final String TARGET_TIMEMILLIS_KEY = "TARGET_TIMEMILLIS";
    public static final String POP_KEY = "POP";
    public static final String POP_NIGHT_KEY = "POP_NIGHT";
    /**
     * The *_LEVEL keys are one per index type; adding a level needs a new key here.
     */
    public static final String UV_LEVEL_KEY = "UV_LEVEL";
    public static final String GRASS_LEVEL_KEY = "GRASS_LEVEL";
    public static final String TREE_LEVEL_KEY = "TREE_LEVEL";
    public static final String AIR_LEVEL_KEY = "AIR_LEVEL";
    public static final String RAGWEED_LEVEL_KEY = "RAGWEED_LEVEL";
    public static final String MOLD_LEVEL_KEY = "MOLD_LEVEL";
    public static final String RAIN_KEY = "RAIN";
    public static final String EXPIREMILLIS_KEY = "EXPIREMILLIS";
    /**
     * 「晴れ」を示す文字列.
     */
    public static final String IMAGE_CATEGORY_SUNNY = "晴れ";
    /**
     * 「雨」を示す文字列.
     */
    public static final String IMAGE_CATEGORY_RAIN = "雨";
    /**
     * 「雪」を示す文字列.
     */
    public static final String IMAGE_CATEGORY_SNOW = "雪";
    /**
     * 「曇り」を示す文字列.
     */
    public static final String IMAGE_CATEGORY_CLOUDY = "曇り";
    /**
     * 指定のリソースを格納しているリソースファイルの名前.
     */
    public static final String ICON_RESOURCE_NAME = "fullscreen_icons_weather";
    /**
     * These table names must stay equal to the URI path segments above; "weather_widget" appears
     * in both TABLE_NAME_WIDGET and URI_WIDGET.
     */
    public static final String TABLE_NAME_POINT = "weather_point";
    public static final String TABLE_NAME_WEEKLY = "weather_weekly";
    public static final String TABLE_NAME_COMMENT = "weather_comment";
    public static final String TABLE_NAME_WIDGET = "weather_widget";
    /**
     * The value "Weather" is also the value of KEY_WEATHER, so code that looks strings up by value
     * cannot tell the two apart.
     */
    public static final String LISTENER_TYPE = "Weather";

    public @interface KEY_TYPE_STRING {
    }

    public @interface KEY_TYPE_LONG {
    }

    public @interface KEY_TYPE_INT {
    }

    public @interface KEY_TYPE_FLOAT {
    }

    /**
     * The mixed-case KEY_* set starts here and is distinct from the upper-case *_KEY columns.
     */
    public static final String KEY_SOURCE = "Source";
    public static final String KEY_LOCALE = "Locale";
    /**
     * 緯度.
     */
    public static final String KEY_LATITUDE = "Latitude";
    /**
     * 経度.
     */
    public static final String KEY_LONGITUDE = "Longitude";
    /**
     * 地点名.
     */
    public static final String KEY_LOCATION = "Location";
    public static final String KEY_DESCRIPTION = "Description";
    /**
     * 天気コメント.
     */
    public static final String KEY_COMMENT = "Comment";
    public static final String KEY_LISTENER_TO_NOTIFY = "ListenerToNotify";
    public static final String KEY_DOWNLOAD_ASYNC = "DownloadAsync";

    public static final String KEY_IS_PARTIAL_MODE = "IsPartialMode";
    public static final String KEY_REASON = "Reason";
    public static final String KEY_URL = "Url";
    public static final String KEY_EXPIRE = "ExpireTime";
    public static final String KEY_LAST_UPDATE = "LastUpdate";

    public static final String KEY_SUNRISE = "Sunrise";
    public static final String KEY_SUNSET = "Sunset";

    /**
     * Shares the string "Weather" with LISTENER_TYPE.
     */
    public static final String KEY_WEATHER = "Weather";
    public static final String KEY_ICON = "Icon";
    public static final String KEY_IMAGE_CATEGORY = "ImageCategory";
    public static final String KEY_GRASS_LEVEL = "GrassLevel";
    public static final String KEY_TREE_LEVEL = "TreeLevel";
    public static final String KEY_RAGWEED_LEVEL = "RagweedLevel";
    public static final String KEY_MAX_TEMP = "MaxTemp";
    public static final String KEY_MIN_TEMP = "MinTemp";
    /**
     * The *_TOM keys are the tomorrow counterparts of MaxTemp, MinTemp, Pop and Weather.
     */
    public static final String KEY_MAX_TEMP_TOM = "MaxTempTomorrow";
    public static final String KEY_MIN_TEMP_TOM = "MinTempTomorrow";
    public static final String KEY_POP = "Pop";
    public static final String KEY_FEEL_MAX_TEMP = "FeelMaxTemp";
    public static final String KEY_FEEL_MIN_TEMP = "FeelMinTemp";
    public static final String KEY_POP_TOM = "PopTomorrow";
    public static final String KEY_WEATHER_TOM = "WeatherTomorrow";
    public static final String KEY_TIMEOUT = "Timeout";
    public static final String KEY_UV_LEVEL = "UvLevel";
    /**
     * "Language" here differs in case from LANGUAGE_KEY's "LANGUAGE".
     */
    public static final String KEY_LANGUAGE = "Language";

    /**
     * トランザクション名.
     */
    public static final String NAME_TRANSACTION = "transaction";
    /**
     * コミット名.
     */
    public static final String NAME_COMMIT = "commit";
    /**
     * ロールバック名.
     */
    public static final String NAME_ROLLBACK = "rollback";

    /**
     * Blocks instantiation, since the class holds only constants.
     */
    private Weather() {
    }
}
