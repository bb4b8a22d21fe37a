package jp.co.welrirel.android.environment.db.contact;

import android.provider.BaseColumns;

/**
 * テレビ・天気ニュース・映画で共用するColumns.
 *
 */
public class AreaCode extends WeatherNews implements BaseColumns {

    /** 緯度. */
    public static final String LATITUDE = "LATITUDE";
    /** 経度. */
    public static final String LONGITUDE = "LONGITUDE";
    /** エリアコード. */
    public static final String AREACODE = "AREACODE";
    /** 都道府県コード. */
    public static final String PREFCODE = "PREFCODE";
    /** 地域名. */
    public static final String AREANAME = "AREANAME";
}
