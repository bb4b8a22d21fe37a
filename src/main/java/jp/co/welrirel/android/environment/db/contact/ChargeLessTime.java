package jp.co.welrirel.android.environment.db.contact;

import android.net.Uri;

/**
 * クレードル未充電時間取得用のプロバイダのカラム情報.
 *
 */
public class ChargeLessTime {
    /** プロバイダの名前. */
    public static final String AUTHORITY = "jp.co.welrirel.android.emopar.provider.chargelesstime";

    /** 全期間のデータがあるcontentのuri. */
    public static final Uri URI_ENTIRE_PERIOD =
            Uri.parse("content://" + AUTHORITY + "/entire_period");


    /** 過去三か月期間のデータがあるcontentのuri. */
    public static final Uri URI_PAST3MONTH =
            Uri.parse("content://" + AUTHORITY + "/past3month");

    /** 履歴テーブルのcontentのuri. */
    public static final Uri URI_HISTORY =
            Uri.parse("content://" + AUTHORITY + "/history");

    /** Speak 全期間のデータがあるcontentのuri. */
    public static final Uri URI_SPEAK_ENTIRE_PERIOD =
            Uri.parse("content://" + AUTHORITY + "/speak_entire_period");

    /** Speak 過去三か月期間のデータがあるcontentのuri. */
    public static final Uri URI_SPEAK_PAST3MONTH =
            Uri.parse("content://" + AUTHORITY + "/speak_past3month");

    /**
     * 全期間のテーブルを作成するときに使用する、設定テーブル名.
     * この設定テーブルに、対象期間を格納しておく
     */
    public static final String TABLE_NAME_ENTIRE_PERIOD = "entire_period";

    /**
     * 過去三か月のテーブルを作成するときに使用する、設定テーブル名.
     * この設定テーブルに、対象期間を格納しておく
     */
    public static final String TABLE_NAME_PAST3MONTH = "past3month";

    /**
     * 履歴用のテーブルを作成するときに使用する、設定テーブル名.
     * この設定テーブルに、対象期間を格納しておく
     */
    public static final String TABLE_NAME_HISTORY = "history";

    /** SPEAK 全期間のテーブルを作成するときに使用する、設定テーブル名.
     * この設定テーブルに、対象期間を格納しておく */
    public static final String TABLE_NAME_SPEAK_ENTIRE_PERIOD = "speak_entire_period";

    /** SPEAK 過去三か月のテーブルを作成するときに使用する、設定テーブル名.
     * この設定テーブルに、対象期間を格納しておく */
    public static final String TABLE_NAME_SPEAK_PAST3MONTH = "speak_past3month";

    /** 連続利用期間の期間判断. */
    public static final long MINIMUM_CHARGELESSTIME = 1000L * 60 * 60 * 18; //1080min

    // テーブルカラム情報
    /** カラムキー_ID. */
    public static final String CL_ID = "_ID";

    /** カラムキー_データ. */
    public static final String CL_VALUE = "VALUE";

    /** カラムキー_タイムスタンプ. */
    public static final String CL_TIMESTAMP = "TIMESTAMP";

    /** カラムキー_データの差分. */
    public static final String CL_VALUE_DIFF = "VALUE_DIFF";

    /** カラムキー_タイムスタンプの差分. */
    public static final String CL_TIMESTAMP_DIFF = "TIMESTAMP_DIFF";
    /** カラムキー_最終充電外れ時間. */
    public static final String CL_LAST_UNPLUG_TIMESTAMP = "LAST_UNPLUG_TIMESTAMP";
    /** 差分初期値. */
    public static final int DEFAULT_DIFF = -1;

    /** 期間.
     * ENTIRE : 全期間
     * PAST_3MONTH : 過去3カ月
     * HISTORY : 未充電時間の履歴(過去3カ月)
     */
    public enum Period {
        /**
         * ENTIRE is declared first, so its ordinal() is 0. Reordering these constants changes
         * every ordinal() and compareTo result, and so breaks any code that stores or compares
         * those values.
         */
        ENTIRE,
        /**
         * PAST_3MONTH has ordinal 1.
         */
        PAST_3MONTH,
        /**
         * HISTORY is last, with ordinal 2. A new constant added after it keeps the existing
         * ordinals unchanged.
         */
        HISTORY
    }

    /** リスナータイプ. */
    public static final String LISTENER_TYPE = "ChargerPlug";

    /** 充電接続してます. */
    public static final int EVENT_CONNECTED = 1;
    /** 充電接続してない. */
    public static final int EVENT_DISCONNECTED = 2;
    /** イベントタイプ. */
    public static final String KEY_EVENT_TYPE = "ChargeLessTime_EVENT_TYPE";
    /** 期間. */
    public static final String KEY_PERIOD = "ChargeLessTime_PERIOD";
    /** 前回充電外れてからの時間. */
    public static final String KEY_LAST_UNPLUG_TIMESTAMP = "ChargeLessTime_LAST_UNPLUG_TIMESTAMP";
    /** 時間. */
    public static final String KEY_TIMESTAMP = "ChargeLessTime_TIMESTAMP";
    /** 値. */
    public static final String KEY_VALUE = "ChargeLessTime_VALUE";
    /** 時間差分. */
    public static final String KEY_TIMESTAMP_DIFF = "ChargeLessTime_TIMESTAMP_DIFF";
    /** 値差分. */
    public static final String KEY_VALUE_DIFF = "ChargeLessTime_VALUE_DIFF";
    /** 充電完了時間イベント. */
    public static final String KEY_LAST_CHARGE_FINISH = "LastChargeFinish";


}
