package jp.co.welrirel.android.environment.db.contact;

import android.net.Uri;

/**
 * 歩数計機能に関する情報を保持します。
 */
public final class PedometerHistory {
    /**
     * authority
     */
    protected static final String AUTHORITY = "jp.co.welrirel.android.emopar.provider.pedometerhistory";

    /**
     * PedometerHistoryDBのContentProviderのURI
     */
    public static final Uri URI =
            Uri.parse("content://jp.co.welrirel.android.emopar.provider.pedometerhistory"
                    + "/pedometerhistory");
    
    /**
     * 歩数カラム
     */
    public static final String STEP_KEY = "STEP";
    
    /**
     * 歩数集計期間カラム
     */
    public static final String STEPTIME_KEY = "STEPTIME";
    
    /**
     * 歩行距離カラム
     */
    public static final String STEPDISTANCE_KEY = "STEPDISTANCE";
    
    /**
     * 登録毎に時間カラム
     */
    public static final String TIMESTAMP_KEY = "TIMESTAMP";
    
    /**
     * テーブル名
     */
    public static final String TABLE_NAME = "pedometerhistory";
    
    /**
     * 歩数計DBのID列(過去の為unused)
     */
    public static final String ID = "id";
    
    
    
    /**
    * コンストラクタ
    */
    private PedometerHistory() {
        // ユーティリティクラスであるため、 インスタンス化禁止。
    }
}
