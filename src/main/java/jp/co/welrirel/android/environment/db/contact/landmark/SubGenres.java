/*
 * Names the sub-genre table, its code and name columns and its content URI; SUBGENREID has the
 * same column name as Spots.SUBGENREID.
 */
package jp.co.welrirel.android.environment.db.contact.landmark;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * ランドマーク スポット情報サブジャンルＤＢクラス
 */
public class SubGenres extends Landmarks implements BaseColumns {

    public static final String TABLE_NAME = "IPC_SubGenre";

    public static Uri getUri(Context context) {
        return Uri.parse("content://" + Landmarks.getAuthority(context) + "/subgenres");
    }

    public static final String SUBGENREID     = "SUBGENREID";
    public static final String SUBGENRENAME   = "SUBGENRENAME";
}
