package jp.co.welrirel.android.environment.db.contact;

import android.net.Uri;

/**
 * 取得した検索ワードに関する情報を保持します。
 * 
 */
public final class SearchTopic {
	
	/**
	 * Topic情報のContentProviderのURI
	 */
	public static final Uri URI_TOPIC = Uri
	.parse("content://jp.co.welrirel.android.emopar.provider.topic/topic");
	
	/**
	 * ReadCount情報のContentProviderのURI
	 */
	public static final Uri URI_READCOUNT = Uri
	.parse("content://jp.co.welrirel.android.emopar.provider.topic/readcount");
	
	/**
	 * GoogleTrend情報のContentProviderのURI
	 */
	public static final Uri URI_GOOGLE_TREND = Uri
	        .parse("content://jp.co.welrirel.android.emopar.provider.topic/google_trend");

	/**
	 * ReadGoogleTrend情報のContentProviderのURI
	 */
	public static final Uri URI_READ_GOOGLE_TREND = Uri
            .parse("content://jp.co.welrirel.android.emopar.provider.topic/read_google_trend");
	
	
	// authority
	/**
	 * authority
	 */
	public static final String AUTHORITY = "jp.co.welrirel.android.emopar.provider.topic";
	
	/**
	 * テーブル名 TABLE_NAME
	 */
	public static final String TABLE_NAME_TOPIC = "topic";
	
	/**
	 * テーブル名 READCOUNT
	 */
	public static final String TABLE_NAME_READCOUNT = "readcount";
	
	/**
	 * テーブル名 GOOGLE_TREND
	 */
	public static final String TABLE_NAME_GOOGLE_TREND = "google_trend";

	/**
	 * テーブル名 READ_GOOGLE_TREND
	 */
	public static final String TABLE_NAME_READ_GOOGLE_TREND = "read_google_trend";
	
	/**
	 * 番号カラム
	 */
	public static final String INDEX_KEY = "_index";
	
	/**
	 * 単語カラム
	 */
	public static final String WORD_KEY = "word";
	
	/**
	 * 単語読み仮名カラム
	 */
	public static final String WORD_KANA_KEY = "word_kana";
	
	/**
	 * 単語数カラム
	 */
	public static final String TRAFFIC_KEY = "traffic";
	
	/**
	 * 日付カラム
	 */
	public static final String PUB_DATE_KEY = "pub_date";
	
	/**
	 * 単語に関する説明カラム
	 */
	public static final String DESC_KEY = "description";
	
	/**
	 * ニュース１のタイトルカラム
	 */
	public static final String NEWS_TITLE1_KEY = "news_title1";
	
	/**
	 * ニュース１のURLカラム
	 */
	public static final String NEWS_URL1_KEY = "news_url1";
	
	/**
	 * ニュース１の情報元のカラム
	 */
	public static final String NEWS_SOURCE1_KEY = "news_source1";
	
	/**
	 * ニュース２のタイトルカラム
	 */
	public static final String NEWS_TITLE2_KEY = "news_title2";
	
	/**
	 * ニュース２のURLカラム
	 */
	public static final String NEWS_URL2_KEY = "news_url2";
	
	/**
	 * ニュース２の情報元のカラム
	 */
	public static final String NEWS_SOURCE2_KEY = "news_source2";
	
    /**
     * DBアップデート時刻
     */
    public static final String TIMESTAMP_KEY = "TIMESTAMP";
    
    /**
     * レポート読み込み時刻
     */
    public static final String UPDATE_KEY = "UPDATE_MILLIS";
	
    /**
     * GoogleTrend情報を取得するためのリスナ種別
     */
    public static final String LISTENER_TYPE = "GoogleTrend";
    
	/**
	 * コンストラクタ
	 */
	private SearchTopic() {
		// ユーティリティクラスであるため、 インスタンス化禁止。
	}
}
