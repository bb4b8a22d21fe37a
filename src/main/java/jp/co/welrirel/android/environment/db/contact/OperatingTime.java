package jp.co.welrirel.android.environment.db.contact;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Emopa動作時間に関する情報を保持します。
 * 
 */
public final class OperatingTime implements BaseColumns {

    // Uri
    /**
     * ContentProviderのURI
     */
    public static final Uri URI = Uri
            .parse("content://jp.co.welrirel.android.emopar.provider.operationhistory"
                    + "/operationhistory");
    
    /**
     * 自動生育DBのURI
     */
    public static final Uri URI_AUTO_GROWTH = Uri
            .parse("content://jp.co.welrirel.android.emopar.provider.operationhistory"
                    + "/auto_growth");
    
    // authority
    /**
     * authority
     */
    public static final String AUTHORITY = "jp.co.welrirel.android.emopar."
            + "provider.operationhistory";
    
    // table name
    /**
     * テーブル名
     */
    public static final String TABLE_NAME = "operationhistory";
    
    /**
     * 自動生育テーブル名
     */
    public static final String TABLE_NAME_AUTO_GROWTH = "auto_growth";

    /**
     * MIMEType
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir"
            + "/vnd.emopar.operationhistory";
    /**
     * オペレーションタイプアイコンを取得するためのリスナ種別
     */
    public static final String LISTENER_TYPE = "OperatingTime";
    
    /**
     * 起動時間保持用キー
     */
    public static final String KEY_STARTTIME = "StartTime";
    
    /**
     * 起動時間カラム名
     */
    public static final String START_TIME = "START_TIME";
    
    /**
     * レアキャラ総日数
     */
    public static final String NORMAL_CHARA_TOTAL_DAY = "NORMAL_CHARA_TOTAL_DAY";
    
    /**
     * 懐き総日数
     */
    public static final String BEGINNER_CHARA_TOTAL_DAY = "BEGINNER_CHARA_TOTAL_DAY";
    
    /**
     * コンストラクタ
     */
    private OperatingTime() {
        // ユーティリティクラスであるため、 インスタンス化禁止。
    }
 
}
