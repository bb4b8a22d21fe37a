package jp.co.welrirel.android.environment.db.contact;

import android.net.Uri;

/**
 * オンラインデータのプロバイダ用の定義クラス.
 *
 */
public final class LocalNews {
    /** オンラインデータ用の定義Class. */
    public static final LocalNews INSTANCE = new LocalNews();

    /** プラグイン登録種別. */
    public static final String LISTENER_TYPE = "LocalNews";

    /** オンラインデータプロバイダのAuthority. */
    public static final String AUTHORITY = "jp.co.welrirel.android.emopar.provider.localnews";

    /** テーブル名. */
    public static final String TABLE_NAME_CONTENT = "content";

    /** オンラインデータプロバイダのContent:// URI. */
    public static final Uri URI_CONTENT
        = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME_CONTENT);

    /** テーブル名 ニュース サービス要求ステータス. */
    public static final String TABLE_NAME_UPDATE_STATUS = "update_status";

    /** オンラインデータ提供サービスのContent:// URI.
     * ニュース サービス要求ステータスを提供 */
    public static final Uri URI_UPDATE_STATUS
        = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME_UPDATE_STATUS);

    /** URIマッチャ用判定ID(ニュース). */
    public static final int CONTENT = 1;
    /** URIマッチャ用判定ID(ニュース サービス要求ステータス). */
    public static final int UPDATE_STATUS = 2;

    /** カテゴリ 閉店. */
    public static final String CATEGORY_CLOSE = "閉店";
    /** カテゴリ イベント. */
    public static final String CATEGORY_EVENT = "イベント";
    /** カテゴリ 営業中. */
    public static final String CATEGORY_OPEN = "営業中";
    /** カテゴリ スポーツ. */
    public static final String CATEGORY_SPORTS = "スポーツ";
    /** カテゴリ 開店. */
    public static final String CATEGORY_NEWOPEN = "開店";
    /** カテゴリ その他. */
    public static final String CATEGORY_OTHER = "その他";

    /** カラム _index. */
    public static final String CL_INDEX = "_index";
    /** カラム 最終更新日時. */
    public static final String CL_LAST_UPDATE_TIMESTAMP = "last_update_timestamp";
    /** カラム pref. */
    public static final String CL_PREF = "pref";
    /** カラム pref_code. */
    public static final String CL_PREF_CODE = "pref_code";
    /** カラム class. */
    public static final String CL_CLASS = "class";
    /** カラム level. */
    public static final String CL_LEVEL = "level";
    /** カラム title. */
    public static final String CL_TITLE = "title";
    /** カラム title_tts. */
    public static final String CL_TITLE_TTS = "title_tts";
    /** カラム category. */
    public static final String CL_CATEGORY = "category";
    /** カラム site. */
    public static final String CL_SITE = "site";
    /** カラム credit_name. */
    public static final String CL_CREDIT_NAME = "credit_name";
    /** カラム date. */
    public static final String CL_DATE = "date";
    /** カラム read_flg. */
    public static final String CL_READ_FLG = "read_flg";
    /** カラム url. */
    public static final String CL_URL = "url";
    /** カラム preword1. */
    public static final String CL_PREWORD1 = "preword1";
    /** カラム preword1_tts. */
    public static final String CL_PREWORD1_TTS = "preword1_tts";
    /** カラム preword2. */
    public static final String CL_PREWORD2 = "preword2";
    /** カラム preword2_tts. */
    public static final String CL_PREWORD2_TTS = "preword2_tts";
    /** カラム lng. */
    public static final String CL_LONGITUDE = "lng";
    /** カラム lat. */
    public static final String CL_LATITUDE = "lat";

    /**
     * コンストラクタ.
     */
    private LocalNews() {

    }
}
