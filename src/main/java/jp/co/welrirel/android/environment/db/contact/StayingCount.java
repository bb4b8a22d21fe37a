/*
 * Collects the constants of the staying-count content provider: its authority, its multi-record
 * MIME type, four data tables, and three path names for starting a transaction, committing and
 * rolling back. Every URI appends one of these seven paths to the same authority, and each path
 * matches its name constant, such as URI_COMMIT ending in NAME_COMMIT. The integer codes 1 to 8
 * are distinct: the three transaction operations come first, then the data tables, with SPOT_ID
 * between SPOT and SPOTCOUNT and no URI of its own here. The string keys at the end name single
 * values carried with stay data, such as the stay flag, the coordinates, the times and the visit
 * count.
 */
package jp.co.welrirel.android.environment.db.contact;

import android.net.Uri;

/**
 * 滞在回数コンテンツプロバイダの定義クラス
 * <p>コンテンツプロバイダへの接続・動作に必要な定義や情報を提供するクラス</p>
 */
public final class StayingCount{
    /**
     * The constructor is private, so this class only holds constants and is never instantiated.
     */
    private StayingCount(){};

    /** Authority */
    public static final String AUTHORITY = "jp.co.welrirel.android.emopar.provider.stayingcount";
    
    /** MIME Type , マルチレコードのコンテントタイプを表す文字列*/
    public static final String CONTENT_TYPE =
            "vnd.android.cursor.dir/vnd.emopar.stayingcount";
    
    /** 滞在データを格納するテーブル名 */
    public static final String TABLE_NAME_STAYING = "staying";
    /** 滞在回数データを格納するテーブル名 */
    public static final String TABLE_NAME_COUNT = "count";
    /** スポットデータを格納するテーブル名 */
    public static final String TABLE_NAME_SPOT = "spot";
    /** スポット回数データを格納するテーブル名 */
    public static final String TABLE_NAME_SPOTCOUNT = "spotcount";
    /** トランザクション開始用パス名 */
    public static final String NAME_TRANSACTION = "transaction";
    /** コミット用パス名 */
    public static final String NAME_COMMIT = "commit";
    /** ロールバック用パス名 */
    public static final String NAME_ROLLBACK = "rollback";
    
    /** 滞在データコンテントアドレス */
    public static final Uri URI_STAYING =
            Uri.parse("content://" + AUTHORITY + "/staying");
    /** 滞在回数データコンテントアドレス */
    public static final Uri URI_COUNT =
            Uri.parse("content://" + AUTHORITY + "/count");
    /** スポットデータコンテントアドレス */
    public static final Uri URI_SPOT =
            Uri.parse("content://" + AUTHORITY + "/spot");
    /** スポット回数データコンテントアドレス */
    public static final Uri URI_SPOTCOUNT =
            Uri.parse("content://" + AUTHORITY + "/spotcount");
    /** トランザクション開始用コンテントアドレス */
    public static final Uri URI_TRANSACTION =
            Uri.parse("content://" + AUTHORITY + "/transaction");
    /** コミット用コンテントアドレス */
    public static final Uri URI_COMMIT =
            Uri.parse("content://" + AUTHORITY + "/commit");
    /** ロールバック用コンテントアドレス */
    public static final Uri URI_ROLLBACK =
            Uri.parse("content://" + AUTHORITY + "/rollback");
    
    
    /** トランザクション開始 */
    public static final int TRANSACTION = 1;
    /** コミット */
    public static final int COMMIT = 2;
    /** ロールバック */
    public static final int ROLLBACK = 3;
    /** 滞在データ */
    public static final int STAYING = 4;
    /** 滞在回数データ */
    public static final int COUNT = 5;
    /** スポットデータ */
    public static final int SPOT = 6;
    /** スポットID指定 */
    public static final int SPOT_ID = 7;
    /** スポット回数データ */
    public static final int SPOTCOUNT = 8;
    
    /** 滞在中かどうかのキー */
    public static final String ISSTAY_KEY="ISSTAY";
    /** 経度のキー */
    public static final String LONGITUDE_KEY="LONGITUDE";
    /** 緯度のキー */
    public static final String LATITUDE_KEY="LATITUDE";
    /** スポットIDのキー */
    public static final String SPOTID_KEY="SPOTID";
    /** 名前のキー */
    public static final String NAME_KEY="NAME";
    /** 滞在時間のキー */
    public static final String STAYTIME_KEY="STAYTIME";
    /** 滞在開始時間のキー */
    public static final String STARTTIME_KEY ="STARTTIME";
    /** 退出時間のキー */
    public static final String LEAVETIME_KEY ="LEAVETIME";
    /** 来店数のキー */
    public static final String VISITCOUNT_KEY = "VISITCOUNT";
    /** スポットのキー */
    public static final String SPOT_KEY = "SPOT";
    
}
