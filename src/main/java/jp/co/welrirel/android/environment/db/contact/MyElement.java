package jp.co.welrirel.android.environment.db.contact;

import android.net.Uri;

/**
 * マイエレメントDBの定義.
 *
 */
public final class MyElement {

    /** プラグイン登録種別. */
    public static final String LISTENER_TYPE = "MyElement";

    /** マイエレメント用プロバイダのAuthority. */
    public static final String AUTHORITY = "jp.co.welrirel.android.emopar.provider.myelement";

    /** テーブル名（マイエレメントベース）. */
    public static final String TABLE_NAME_MYELEMENT_BASE = "myelement_base";

    /** URI（マイエレメント）. */
    public static final Uri URI_MYELEMENT_BASE =
            Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME_MYELEMENT_BASE);

    /** テーブル名（マイエレメントキーワード（検索語））. */
    public static final String TABLE_NAME_MYELEMENT_KEYWORD = "myelement_keyword";

    /** URI（マイエレメント（キーワード））. */
    public static final Uri URI_MYELEMENT_KEYWORD =
            Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME_MYELEMENT_KEYWORD);

    /** URI（トランザクション）. */
    public static final Uri URI_TRANSACTION =
            Uri.parse("content://" + AUTHORITY + "/transaction");

    /** URI（コミット）. */
    public static final Uri URI_COMMIT =
            Uri.parse("content://" + AUTHORITY + "/commit");

    /** URI（ロールバック）. */
    public static final Uri URI_ROLLBACK =
            Uri.parse("content://" + AUTHORITY + "/rollback");

    /** クエリーパラメータ トランザクション：トランザクション開始. */
    public static final String NAME_TRANSACTION = "transaction";

    /** クエリーパラメータ トランザクション：コミット. */
    public static final String NAME_COMMIT = "commit";

    /** クエリーパラメータ トランザクション：ロールバック. */
    public static final String NAME_ROLLBACK = "rollback";

    /** キーワードの変化を通知する */
    public static final String KEY_KEYWORD_CHANGED = "myelement_changed";

    // マイエレメント ベーステーブルカラム:

    /** 種別テーブルキー. */
    public static final String TYPE_KEY = "TYPE";

    /** ステータステーブルキー. */
    public static final String STATUS_KEY = "STATUS";

    /** 親テーブルキー. */
    public static final String PARENT_KEY = "PARENT";

    /** 重みテーブルキー. */
    public static final String WEIGHT_KEY = "WEIGHT";

    /** 言葉テーブルキー. */
    public static final String WORD_KEY = "WORD";

    /** 制限時間テーブルキー. */
    public static final String TIMELIMIT_KEY = "TIMELIMIT";

    /** 種別テーブルキー. > BASE */
    public static final int TYPE_BASE = 0;

    /** 種別テーブルキー. > WORD */
    public static final int TYPE_WORD = 1;

    /** 種別テーブルキー. > CLUSTER */
    public static final int TYPE_CLUSTER = 2;

    /** 状態テーブルキー. > NEW */
    public static final int STATUS_NEW = 0;

    /** 状態テーブルキー. > LOCAL */
    public static final int STATUS_LOCAL = 1;

    /** 状態テーブルキー. > JETRUN */
    public static final int STATUS_JETRUN = 2;

    /** 重み定数 CLUSTER */
    public static final int WEIGHT_CLUSTER_MAX = 25;

    /** 重み定数 スケジュール */
    public static final int WEIGHT_SCHEDULE = 90;

    /** 重み定数 エモメモ */
    public static final int WEIGHT_EMOMEMO = 90;

    /** 重み定数 検索 */
    public static final int WEIGHT_SEARCH = 80;

    /** 重み定数 写真 */
    public static final int WEIGHT_PHOTO = 65;

    /** 重み定数 出身地 */
    public static final int WEIGHT_HOMECOUNTRY = 60;

    /** 重み定数 季節 */
    public static final int WEIGHT_SEASON = 55;

    /** 重み定数 興味のある都市（大区分） */
    public static final int WEIGHT_INTERESTS_PREF = 20;

    /** 重み定数 興味のある都市（市区） */
    public static final int WEIGHT_INTERESTS_CITY = 75;

    /** 重み定数 興味のある都市（丁目） */
    public static final int WEIGHT_INTERESTS_WARD = 75;

    // 用途（各アプリのプラグインIDと同じ文字列にすること）

    /** 用途:出身地. */
    public static final String CATEGORY_HOMECOUNTRY = "homecountry";

    /** 用途:季節. */
    public static final String CATEGORY_SEASON = "season";

    /** 用途:インテリア・住まい・家電. */
    public static final String CATEGORY_HOME = "home";

    /** 用途:写真. */
    public static final String CATEGORY_PHOTO = "photo";

    /** 用途:スケジュール. */
    public static final String CATEGORY_SCHEDULE = "schedule";

    /** 用途:エモメモ. */
    public static final String CATEGORY_EMOMEMO = "emomemo";

    /** 用途:検索. */
    public static final String CATEGORY_SEARCH = "search";

    /**
     * コンストラクタ.
     */
    private MyElement() {
    }

    /** キー都市コード. */
    public static final String CITY_CODE_KEY = "CITY_CODE";

}
