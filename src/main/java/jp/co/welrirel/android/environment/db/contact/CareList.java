package jp.co.welrirel.android.environment.db.contact;

import android.net.Uri;

/**
 * CareListプロバイダ用 Columns定義クラス.
 * 
 */
public class CareList {

    /**
     * AUTHORITY.
     */
    public static final String AUTHORITY = "jp.co.welrirel.android.emopar.provider.carelist";

    // URI
    /** URI_CARELIST_TODO. */
    public static final Uri URI_CARELIST_TODO = Uri.parse("content://" + AUTHORITY + "/"
            + CareList.TODO_TABLE_NAME);
    /** URI_CARELIST_SUGGEST. */
    public static final Uri URI_CARELIST_SUGGEST = Uri.parse("content://" + AUTHORITY + "/"
            + CareList.SUGGEST_TABLE_NAME);

    // テーブル名
    /** SUGGEST_TABLE_NAME. */
    public static final String SUGGEST_TABLE_NAME = "suggest";
    /** TODO_TABLE_NAME. */
    public static final String TODO_TABLE_NAME = "todo";

    // id
    /** CL_ID. */
    public static final String CL_ID = "_id";
    /** CL_TYPE. */
    public static final String CL_TYPE = "type";
    /** CL_TERM_START. */
    public static final String CL_TERM_START = "term_start";
    /** CL_TERM_END. */
    public static final String CL_TERM_END = "term_end";
    /** CL_STATUS. */
    public static final String CL_STATUS = "status";
    /** CL_FINISH_TIMESTAMP. */
    public static final String CL_FINISH_TIMESTAMP = "finish_timestamp";
    /** CL_TITLE. */
    public static final String CL_TITLE = "title";
    /** CL_SUBTITLE. */
    public static final String CL_SUBTITLE = "subtitle";
    /** CL_ADDED_TIMESTAMP. */
    public static final String CL_ADDED_TIMESTAMP = "added_timestamp";
    /** CL_LIMIT_TIMESTAMP. */
    public static final String CL_LIMIT_TIMESTAMP = "limit_timestamp";

}
