/*
 * Names the SA/PA table, its columns and its content URI, for querying through the landmark
 * provider chosen by Landmarks.getAuthority.
 */
package jp.co.welrirel.android.environment.db.contact.landmark;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * ランドマーク SA/PA情報ＤＢクラス
 */
public class SAPAs extends Landmarks implements BaseColumns {

    public static final String TABLE_NAME = "JTB_SAPA";
    public static final int AREA = 500;

    /**
     * The authority is resolved on each call, so the URI can switch between the internal and base
     * provider between calls.
     */
    public static Uri getUri(Context context) {
        return Uri.parse("content://" + Landmarks.getAuthority(context) + "/sapas");
    }

    public static final String SAPAID = "SAPAID";
    public static final String SAPAID2 = "SAPAID2";
    public static final String SUBTYPE= "SUBTYPE";
    public static final String TYPE = "TYPE";
    public static final String ROADID = "ROADID";
    public static final String DIRECTION = "DIRECTION";
    public static final String KANA = "KANA";
    public static final String ROADNAME = "ROADNAME";
    public static final String SOZAINO = "SOZAINO";
    public static final String SOZAINAME = "SOZAINAME";
    public static final String LATITUDE = "LATITUDE";
    public static final String LONGITUDE = "LONGITUDE";

}
