package jp.co.welrirel.android.environment.db.contact;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * 位置データテーブル提供クラス.
 *
 */
public class Locations implements BaseColumns {

    /** Contentタイプ. */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.emopar.locationdata";
    /** アイテムタイプ. */
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.emopar.locationdata";
    /** PROVIDER. */
    public static final String PROVIDER = "PROVIDER";
    /** 緯度. */
    public static final String LATITUDE = "LATITUDE";
    /** 経度. */
    public static final String LONGITUDE = "LONGITUDE";
    /** 計測時刻. */
    public static final String TIMESTAMP = "TIME";
    /** 計測精度. */
    public static final String ACCURACY = "ACCURACY";
    /** 無効な座標データ. */
    public static final int NULL_LAT_LON = Integer.MAX_VALUE;

    /** 経度緯度データ追加キー. */
    public static final String PARAM_INSERT_LOCATION = "ParamInsertLocation";
    /** 距離変化・シーン変化の通知トリガー. */
    public static final String PARAM_DEBUG_NOTIFY_LOCATION = "ParamDebugNotifyLocation";
    /** 距離変化・シーン変化の通知トリガーの日時. */
    public static final String PARAM_DEBUG_NOTIFY_LOCATION_TIMESTAMP = "ParamDebugNotifyLocationTimestamp";
    /** プラグイン登録種別. */
    public static final String LISTENER_TYPE = "Location";

    /** プラグイン登録種別. */
    public static final String LISTENER_TYPE_ALWAYS = "LocationAlways";

    /** EKWのキー（地理情報）. */
    public static final String KEY_LOCATION = "Location";
    /** EKWのキー（日時）. */
    public static final String KEY_TIMESTAMP = "TimeStamp";
    /** 位置情報データプロバイダーのAuthority. */
    public static final String AUTHORITY = "jp.co.welrirel.android.emopar.provider.locationdata";

    /** テーブル名. */
    public static final String TABLE_NAME = "locationdata";

    /** 位置情報データプロバイダーのContent:// URI. */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

    /**
     * 空のコンストラクタ.
     */
    public Locations() {
    }

}
