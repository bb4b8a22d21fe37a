package jp.co.welrirel.android.environment.db.contact;

import android.net.Uri;

/**
 * Anniversaryプロバイダ用.
 */
public final class Anniversary {

    /** AUTHORITY. */
    public static final String AUTHORITY = "jp.co.welrirel.android.emopar.provider.anniversary";

    /** URI. */
    public static final Uri URI = Uri.parse("content://" + AUTHORITY + "/" + Anniversary.TABLE_NAME);
    /** URI_LAST_UPDATE. */
    public static final Uri URI_LAST_UPDATE = Uri.parse("content://" + AUTHORITY + "/"
            + Anniversary.TABLE_NAME_LAST_UPDATE);

    /** 追加開始通知用URI. */
    public static final Uri URI_REPLACE_START = Uri.parse("content://"
    		+ AUTHORITY + "/" + Anniversary.TABLE_NAME_REPLACE_START);
    /** 追加終了通知用URI. */
    public static final Uri URI_REPLACE_END = Uri.parse("content://"
    		+ AUTHORITY + "/" + Anniversary.TABLE_NAME_REPLACE_END);
    /** 追加開始通知箇所. */
    public static final String TABLE_NAME_REPLACE_START = "REPLACE_START";
    /** 追加終了通知箇所. */
    public static final String TABLE_NAME_REPLACE_END = "REPLACE_END";

    /** ANNIVERSARY. */
    public static final String TABLE_NAME = "anniversary";
    /** ANNIVERSARY_LAST_UPDATE. */
    public static final String TABLE_NAME_LAST_UPDATE = "anniversary_last_update";

    /**
     * コンストラクタ.
     */
    private Anniversary() {
    }

	/** CL_MEMORY. */
    public static final String CL_MEMORY = "MEM_NAME";
	/** CL_SOURCE. */
    public static final String CL_SOURCE = "MEM_SOURCE";
	/** CL_DATE. */
    public static final String CL_DATE = "DATE";
	/** CL_WORD. */
    public static final String CL_WORD = "F_WORD";
	/** CL_FLOWER. */
    public static final String CL_FLOWER = "F_NAME";
	/** CL_URL. */
    public static final String CL_URL = "MEM_URL";
    /** CL_LAST_UPDATE. */
    public static final String CL_LAST_UPDATE = "LAST_UPDATE";

    /** キー_日付. */
    public static final String KEY_DAY = "Day";
    /** キー_花名. */
    public static final String KEY_FNAME = "FlowerName";
    /** キー_名称. */
    public static final String KEY_NAME = "MemorialName";

    /** リスナータイプ. */
    public static final String LISTENER_TYPE = "Anniversary";
}
