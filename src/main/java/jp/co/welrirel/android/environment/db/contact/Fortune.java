package jp.co.welrirel.android.environment.db.contact;

import android.net.Uri;

/**
 * 占いに関する情報.<br>
 * Listener種別定義やKey名を定義する.
 */
public final class Fortune {
    /**
     * Listener type that marks fortune information; its value matches the class name.
     */
    public static final String LISTENER_TYPE = "Fortune";

    /**
     * 保存先テーブル名
     */
    public static final String TABLE_NAME = "fortune";

    /**
     * Content Provider の Authorityコード名.<br>
     */
    public static final String AUTHORITY = "jp.co.welrirel.android.emopar.provider.fortune";

    /**
     * 占い情報テーブルURI
     */
    public static final Uri URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

    /**
     * KEY名:ID.<br>
     */
    public static final String ID = "ID";

    /**
     * KEY名:日付.<br>
     */
    public static final String DATE_KEY = "DATE";

    /**
     * KEY名:日付番号.<br>
     */
    public static final String DATEMILLIS_KEY = "DATEMILLIS";

    /**
     * KEY名:占い始める日付.<br>
     */
    public static final String KEY_FORTUNEDATE = "FORTUNEDATE";

    /**
     * KEY名:星座.<br>
     */
    public static final String CONSTELLATION_KEY = "CONSTELLATION";

    /**
     * KEY名:星座名.<br>
     */
    public static final String CONSTELLATION_NAME_KEY = "CONSTELLATION_NAME";

    /**
     * KEY名:順位.<br>
     */
    public static final String RANKING_KEY = "RANKING";

    /**
     * KEY名:総運グレード.<br>
     */
    public static final String TOTAL_FORTUNE_GRADE_KEY = "TOTAL_FORTUNE_GRADE";

    /**
     * KEY名:総運スコア.<br>
     */
    public static final String TOTAL_FORTUNE_TEXT_KEY = "TOTAL_FORTUNE_TEXT";

    /**
     * KEY名:恋愛グレード.<br>
     */
    public static final String LOVE_FORTUNE_GRADE_KEY = "LOVE_FORTUNE_GRADE";

    /**
     * KEY名:恋愛スコア.<br>
     */
    public static final String LOVE_FORTUNE_TEXT_KEY = "LOVE_FORTUNE_TEXT";

    /**
     * KEY名:職場運グレード.<br>
     */
    public static final String BUSINESS_FORTUNE_GRADE_KEY = "BUSINESS_FORTUNE_GRADE";

    /**
     * KEY名:職場運スコア.<br>
     */
    public static final String BUSINESS_FORTUNE_TEXT_KEY = "BUSINESS_FORTUNE_TEXT";

    /**
     * KEY名:金運グレード.<br>
     */
    public static final String MONEY_FORTUNE_GRADE_KEY = "MONEY_FORTUNE_GRADE";

    /**
     * KEY名:金運スコア.<br>
     */
    public static final String MONEY_FORTUNE_TEXT_KEY = "MONEY_FORTUNE_TEXT";

    /**
     * 設定エラー値.<br>
     */
    public static final int ERROR = -1;

    /** 占い期間KEY */
    public static final String TERM_KEY = "TERM";

    /**
     * Private constructor; no instances are created.
     */
    private Fortune() {
    }

}
