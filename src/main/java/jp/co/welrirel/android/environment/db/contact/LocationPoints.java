/*
 * Names the locationpoint table served under the environment provider authority, with its column
 * names. The URI is built from the private authority and the table name, so changing either one
 * changes the URI.
 */
package jp.co.welrirel.android.environment.db.contact;

import android.net.Uri;

public class LocationPoints {

    public static final String POINT = "POINT";
    public static final String _ID = "_ID";
    public static final String LOCATION_KEY = "LOCATIONKEY";
    public static final String TIMESTAMP = "TIMESTAMP";

    private static final String AUTHORITY = "jp.co.welrirel.android.emopar.provider.environment";

    // テーブル名
    public static final String TABLE_NAME = "locationpoint";

    // URI
    public static final Uri URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

    /**
     * 空のコンストラクタ.
     */
    public LocationPoints() {
    }

}
