package jp.co.welrirel.android.environment.db.contact;

import android.net.Uri;

/**
 * ニュースDB関連の値を定義するクラス.
 *
 */
public final class News {

    /** プラグイン登録種別. */
    public static final String LISTENER_TYPE = "News";

    /** ニュースプロバイダの authority. */
    public static final String AUTHORITY = "jp.co.welrirel.android.emopar.provider.news";

    /** テーブル名（キーワード）. */
    public static final String TABLE_NAME_KEYWORD = "keyword";

    /** URI（キーワード）. */
    public static final Uri URI_KEYWORD =
            Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME_KEYWORD);

    /** テーブル名（カテゴリ）. */
    public static final String TABLE_NAME_CATEGORY = "category";

    /** テーブル名（キーワード登録カテゴリ）. */
    public static final String TABLE_NAME_VIEW_KEYWORD = "view_keyword";

    /** 場所、ジャンル、キーワード別ニュース配信ホットベクタ表テーブル名. */
    public static final String TABLE_NAME_HOT_VECTOR = "hot_vector";

    /** URI（カテゴリ）. */
    public static final Uri URI_CATEGORY =
            Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME_CATEGORY);

    /** URI（キーワード登録カテゴリ）. */
    public static final Uri URI_VIEW_KEYWORD =
            Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME_VIEW_KEYWORD);

    /** URI（ホットベクタ）. */
    public static final Uri URI_HOT_VECTOR =
            Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME_HOT_VECTOR);

    /** ニュースIDのキー名. */
    public static final String ID = "ID";

    /** タイトルのキー名. */
    public static final String TITLE_KEY = "TITLE";

    /** タイトルの読み上げ用のキー名. */
    public static final String SPEAK_TITLE_KEY = "SPEAK_TITLE";

    /** 要約のキー名. */
    public static final String SHORT_TITLE_KEY = "SHORT_TITLE";

    /** 要約の読み上げ用のキー名. */
    public static final String SPEAK_SUMMARY_KEY = "SPEAK_SUMMARY";

    /** クロストピックのキー名. */
    public static final String CROSS_TOPIC_CATEGORY_KEY = "CROSS_TOPIC_CATEGORY";

    /** プロバイダ名のキー名. */
    public static final String PROVIDER_NAME_KEY = "provider";

    /** カテゴリ名のキー名. */
    public static final String CATEGORY_NAME_KEY = "CATEGORY_NAME";

    /** ニュース件数のキー名. */
    public static final String KEY_NEWSCOUNT = "NEWSCOUNT";

    /** ニュース取得要求Intent. */
    public static final String ACTION_GET_NEWS = "jp.co.welrirel.android.environment.intent.action.get_news";

    /** ニュースID特定で既読にするIntent. */
    public static final String ACTION_NEWS_READ ="jp.co.welrirel.android.environment.intent.action.news_READ";

    /** 既読状態にするニュースのID. */
    public static final String EXTRA_READ_ID = "EXTRA_READ";

    // カラムの名前。getColumnIndex()の引数として使用可能

    /** コンテンツ識別子. */
    public static final String HOT_VECTOR_ID_KEY = "hot_vector_id";
    /** ニュース提供者. */
    public static final  String VENDER_NAME_KEY = "vender";
    /** ユーザ興味情報. */
    public static final String USER_INTEREST_KEY = "USER_INTEREST";
    /** 既読フラグカラム. */
    public static final String READ_FLAG_KEY = "READ_FLAG";
    /** URL. */
    public static final String LINK_KEY = "LINK";
    /** 更新日付. */
    public static final String UPDATEDATE_KEY = "UPDATEDATE";
    /** 更新時間(msec). */
    public static final String UPDATEMILLIS_KEY = "UPDATEMILLIS";
    /** 関連キーワード. */
    public static final String RELATED_NEWS_KEY = "related";
    /** カテゴリ. */
    public static final String CATEGORY_KEY = "CATEGORY";
    /** キーワード. */
    public static final String WORD_KEY = "WORD";
    /** 言葉種別. */
    public static final String WORD_TYPE_KEY = "WORD_TYPE";
    /** 重み. */
    public static final String WEIGHT_KEY = "WEIGHT";
    /** カウント. */
    public static final String COUNT_KEY = "COUNT";
    /** タイプ. */
    public static final String TYPE_KEY = "TYPE";
    /** 接頭辞. */
    public static final String PREWORD_KEY = "PREWORD";
    /** 読み上げる接頭辞. */
    public static final String SPEAK_PREWORD_KEY = "SPEAK_PREWORD";
    /** 接頭辞２のキー. */
    public static final String PREWORD_2ND_KEY = "PREWORD_2ND";
    /** 読み上げる接頭辞２のキー. */
    public static final String SPEAK_PREWORD_2ND_KEY = "SPEAK_PREWORD_2ND";
    /** 読み上げるユーザ興味情報. */
    public static final String SPEAK_USER_INTEREST_KEY = "SPEAK_USER_INTEREST";
    /** 接頭辞パーツ(URL判定用). */
    public static final String PREWORD_PARTS_KEY = "PREWORD_PARTS";
    /** 接頭辞パーツ2(URL判定用). */
    public static final String PREWORD_PARTS_2ND_KEY = "PREWORD_PARTS_2ND";
    /** ニュースIDのキー. */
    public static final String NEWS_ID_KEY = "NEWS_ID";
    /** ニュースID配列. */
    public static final String NEWS_ID_LIST_KEY = "news_id_list";

    /** 場所、ジャンル、キーワード別ニュース配信ホットベクタ表テーブル・カラム名「内容1」. */
    public static final String EMBEDDING = "embedding";

    /** 各ソースの取得有効期間. */
    public static final long DELETE_HV_DAY = 30L;

    /** テーブル名（ニュース）. */
    public static final String TABLE_NAME_NEWS = "news";

    /** トランザクションURI. */
    public static final Uri URI_TRANSACTION =
            Uri.parse("content://" + AUTHORITY + "/transaction");

    /** トランザクションコミットURI. */
    public static final Uri URI_COMMIT =
            Uri.parse("content://" + AUTHORITY + "/commit");

    /** トランザクションロールバックURI. */
    public static final Uri URI_ROLLBACK =
            Uri.parse("content://" + AUTHORITY + "/rollback");

    /** トランザクション名. */
    public static final String NAME_TRANSACTION = "transaction";
    /** トランザクション名. */
    public static final String NAME_COMMIT = "commit";
    /** トランザクション名. */
    public static final String NAME_ROLLBACK = "rollback";

    /** URI（ニュース）. */
    public static final Uri URI_NEWS =
            Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME_NEWS);

    // wordの種別
    /** カテゴリデータ. */
    public static final int WORD_TYPE_CATEGORY = 1;
    /** キーワードデータ. */
    public static final int WORD_TYPE_KEYWORD = 0;
    /** ライブドアのタグデータのword_type指示子. */
    public static final int WORD_TYPE_LIVEDOOR_TAG = 10000;

    /** コンテンツ指示子→用語の重み変換表（縦列）テーブル. */
    public static final String WORD_POPULARITY = "word_popularity";

    // ニュースの取得ソート条件
    /** ニュースの並び順. ユーザ興味度を考慮して並べる */
    public static final int SORT_TYPE_USER_INTEREST = 1;

    /** ニュースの並び順. 取得日時で並べる */
    public static final int SORT_TYPE_UPDATE_TIME = 0;

    /**
     * コンストラクタ.
     */
    private News() {
    }
}
