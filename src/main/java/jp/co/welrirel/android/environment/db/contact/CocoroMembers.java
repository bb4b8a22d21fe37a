package jp.co.welrirel.android.environment.db.contact;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * CocoroMembers情報を格納するテーブル.
 */
public final class CocoroMembers implements BaseColumns {

    /** URI. */
    public static final Uri URI = Uri.parse("content://" + CocoroMembers.AUTHORITY + "/" + CocoroMembers.TABLE_NAME);

    /** CocoroMembersプロバイダの名前. */
    public static final String AUTHORITY = "jp.co.welrirel.android.emopar.provider.cocoromembers";
    /** CocoroMembersテーブル名. */
    public static final String TABLE_NAME = "cocoromembers_info";
    /** CONTENT_TYPE. */
    public final static String CONTENT_TYPE =
        "vnd.android.cursor.dir/vnd.emopar.cocoromembers";

    /** ID. */
    public final static String CL_ID = "_id";

    /** ミドルウェア保持したい情報（key）. */
    public final static String CL_KEY = "key";
    /** ミドルウェア保持したい情報（value）. */
    public final static String CL_VALUE = "value";

    /** Key定数. 差分フラグ（1: 差分あり / 0: 差分なし）. */
    public final static String KEY_ISUPDATE = "isUpdate";
    /** Key定数. リンクトークン. */
    public final static String KEY_LINKTOKEN = "linktoken";

}
