package jp.co.welrirel.android.environment.db.contact;

import android.net.Uri;

/** 最も遠くへの訪れ情報を提供するプロバイダー定義クラス. */
public class MostFarVisit {
    /** プラグイン登録種別. */
    public static final String LISTENER_TYPE = "MostFarVisit";

    /** プラグイン登録種別. */
    public static final String LISTENER_TYPE_MONTH = "MostFarVisitMonth";

    /** デイリーで取得した情報が格納されたテーブル名. */
    public static final String TABLE_NAME_DAILY = "daily_history";

    /** 全期間で最も遠くの情報が格納されたテーブル名. */
    public static final String TABLE_NAME_ENTIRE_PERIOD = "entire_period";

    /** 過去3か月で最も遠くの情報が格納されたテーブル名. */
    public static final String TABLE_NAME_PAST3MONTH = "past3month";

    /** 過去3か月で最も遠くの情報が格納されたテーブル名. 読上用 */
    public static final String TABLE_NAME_SPEAK_PAST3MONTH = "speak_past3month";

    /** 総移動距離情報が格納されたテーブル名. */
    public static final String TABLE_NAME_TOTAL_DISTANCE = "total_distance";

    /** 全期間で最も遠くの情報が格納されたテーブル名. 読上用 */
    public static final String TABLE_NAME_SPEAK_ENTIRE_PERIOD = "speak_entire_period";
    
    /** 情報提供プロバイダーの認証. */
    public static final String AUTHORITY = "jp.co.welrirel.android.emopar.provider.mostfarvisit";

    /** デイリーで取得した情報が格納されたテーブルのURI. */
    public static final Uri URI_DAILY = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME_DAILY);

    /** 全期間で最も遠くの情報が格納されたテーブルのURI. */
    public static final Uri URI_ENTIRE_PERIOD =
            Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME_ENTIRE_PERIOD);

    /** 過去3か月で最も遠くの情報が格納されたテーブルのURI. */
    public static final Uri URI_PAST3MONTH = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME_PAST3MONTH);

    /** 過去3か月で最も遠くの情報が格納されたテーブルのURI. 音声情報 */
    public static final Uri URI_SPEAK_PAST3MONTH =
            Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME_SPEAK_PAST3MONTH);

    /** 総移動距離情報が格納されたテーブルのURI. */
    public static final Uri URI_TOTAL_DISTANCE =
            Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME_TOTAL_DISTANCE);
    
    /** 全期間で最も遠くの情報が格納されたテーブルのURI. 音声情報 */
    public static final Uri URI_SPEAK_ENTIRE_PERIOD =
            Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME_SPEAK_ENTIRE_PERIOD);

    /** テーブルのカラム ID. */
    public static final String CL_ID = "_ID";

    /** テーブルのカラム TYPE. */
    public static final String CL_TYPE = "TYPE";

    /** テーブルのカラム VALUE. */
    public static final String CL_VALUE = "VALUE";

    /** テーブルのカラム TIMESTAMP. */
    public static final String CL_TIMESTAMP = "TIMESTAMP";

    /** テーブルのカラム VALUE_DIFF. */
    public static final String CL_VALUE_DIFF = "VALUE_DIFF";

    /** テーブルのカラム TIMESTAMP_DIFF. */
    public static final String CL_TIMESTAMP_DIFF = "TIMESTAMP_DIFF";

    /** テーブルのカラム 経度. */
    public static final String CL_LONGITUDE = "LONGITUDE";

    /** テーブルのカラム 緯度. */
    public static final String CL_LATITUDE = "LATITUDE";

    /** キー VALUE. */
    public static final String KEY_VALUE = "MostFarVisit_VALUE";

    /** キー TIMESTAMP. */
    public static final String KEY_TIMESTAMP = "MostFarVisit_TIMESTAMP";

    /** キー TYPE. */
    public static final String KEY_TYPE = "MostFarVisit_TYPE";

    /** キー VALUE_DIFF. */
    public static final String KEY_VALUE_DIFF = "MostFarVisit_VALUE_DIFF";

    /** キー TIMESTAMP_DIFF. */
    public static final String KEY_TIMESTAMP_DIFF = "MostFarVisit_TIMESTAMP_DIFF";

    /** キー 経度. */
    public static final String KEY_LONGITUDE = "MostFarVisit_LONGITUDE";

    /** キー 緯度. */
    public static final String KEY_LATITUDE = "MostFarVisit_LATITUDE";

    /** キー 期間. */
    public static final String KEY_PERIOD = "MostFarVisit_PERIOD";

    /** 情報のタイプ：距離. */
    public static final String TYPE_DISTANCE = "Distance";

    /** 情報のタイプ：北. */
    public static final String TYPE_DIRECTION_NORTH = "Dir-n";

    /** 情報のタイプ：東. */
    public static final String TYPE_DIRECTION_EAST = "Dir-e";

    /** 情報のタイプ：南. */
    public static final String TYPE_DIRECTION_SOUTH = "Dir-s";

    /** 情報のタイプ：西. */
    public static final String TYPE_DIRECTION_WEST = "Dir-w";

    /** 述語用のタイプのプレフィクス：方向. */
    public static final String PREFIX_DIRECTION = "Dir-";

    /** 期間の種別. */
    public enum Period {
        /** 全期間. */
        ENTIRE,
        /** 過去3か月. */
        PAST_3MONTH,
        /** 1日. */
        DAILY
    }

    /** 1つ前のデータが存在しない時のデフォルト値. */
    public static final int DEFAULT_DIFF = -1;
}
