/*
 * Names the genre table, its two columns and the genre content URI, whose authority
 * Landmarks.getAuthority picks afresh on every getUri call.
 */
package jp.co.welrirel.android.environment.db.contact.landmark;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * ランドマーク ジャンル情報DBクラス
 */
public class Genres extends Landmarks implements BaseColumns {

    public static final String TABLE_NAME = "IPC_Genre";

    public static Uri getUri(Context context) {
        return Uri.parse("content://" + Landmarks.getAuthority(context) + "/genres");
    }

    public static final String GENREID   = "GENREID";
    public static final String GENRENAME = "GENRENAME";
}
