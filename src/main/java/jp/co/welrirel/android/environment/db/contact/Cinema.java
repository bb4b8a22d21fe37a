package jp.co.welrirel.android.environment.db.contact;

import android.net.Uri;

/**
 * 映画プロバイダ用.
 */
public final class Cinema {
    /** STARTキー. */
    public static final String START_KEY = "START";
    /** YEARキー. */
    public static final String YEAR_KEY = "YEAR";
    /** CINEMAIDキー. */
    public static final String CINEMAID_KEY = "CINEMAID";
    /** TITLEキー. */
    public static final String TITLE_KEY = "TITLE";
    /** COUNTキー. */
    public static final String COUNT_KEY = "COUNT";
    /** RANKINGキー. */
    public static final String RANKING_KEY = "RANKING";
    /** Genreキー. */
    public static final String GENRE_KEY = "GENRE";
    /** MAINCAST_NAMEキー. */
    public static final String MAINCAST_NAME_KEY = "MAINCAST_NAME";
    /** DIRECTOR_NAMEキー. */
    public static final String DIRECTOR_NAME_KEY = "DIRECTOR_NAME";
    /** TITLE_READキー. */
    public static final String TITLE_READ_KEY = "TITLE_READ";
    /** UPDATEキー. */
    public static final String UPDATE_KEY = "UPDATE_MILLIS";
    /** LINKキー. */
    public static final String LINK_KEY = "LINK";
    /** TIMESTAMPキー. */
    public static final String TIMESTAMP_KEY = "TIMESTAMP";
    /** SCHEDULE_FLGキー. */
    public static final String SCHEDULE_FLG_KEY = "SCHEDULE_FLG";
    /** SCREEN_TIMEキー. */
    public static final String SCREEN_TIME_KEY = "SCREEN_TIME";

    /** AUTHORITY. */
    public static final String AUTHORITY = "jp.co.welrirel.android.emopar.provider.cinema";

    /** URI_CINEMA. */
    public static final Uri URI_CINEMA = Uri.parse("content://"
            + AUTHORITY + "/cinema");

    /** URI_READCOUNT. */
    public static final Uri URI_READCOUNT = Uri.parse("content://"
            + AUTHORITY + "/readcount");

    /** URI_ROLLBACK. */
    public static final Uri URI_ROLLBACK = Uri.parse("content://"
			+ AUTHORITY + "/rollback");

    /** TABLE_NAME_CINEMA. */
    public static final String TABLE_NAME_CINEMA = "cinema";

    /** TABLE_NAME_READCOUNT. */
    public static final String TABLE_NAME_READCOUNT = "readcount";

    /** NAME_ROLLBACK. */
	public static final String NAME_ROLLBACK = "rollback";
    /**
     * コンストラクタ.
     */
    private Cinema() {
    }

    /** リスナータイプ. */
    public static final String LISTENER_TYPE = "Cinema";
}
