/*
 * Names the spot table, its columns and its content URI; GENREID and SUBGENREID share their column
 * names with the Genres and SubGenres tables, and LandmarkSubGenre holds sub-genre code strings.
 */
package jp.co.welrirel.android.environment.db.contact.landmark;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * ランドマーク スポット情報ＤＢクラス
 */
public class Spots extends Landmarks implements BaseColumns {

    public static final String TABLE_NAME = "IPC_Spot";

    /**
     * The authority is looked up on each call, which may query the internal provider.
     */
    public static Uri getUri(Context context) {
        return Uri.parse("content://" + Landmarks.getAuthority(context) + "/spots");
    }

    public static final String SPOTID = "SPOTID";
    public static final String SPOTAREA = "SPOTAREA";
    public static final String SPOTNAME = "SPOTNAME";
    public static final String SPOTREADNAME = "SPOTREADNAME";
    public static final String GENREID = "GENREID";
    public static final String SUBGENREID = "SUBGENREID";
    public static final String LATITUDE = "LATITUDE";
    public static final String LONGITUDE = "LONGITUDE";
    public static final String GENRE = "GENRE";

}
