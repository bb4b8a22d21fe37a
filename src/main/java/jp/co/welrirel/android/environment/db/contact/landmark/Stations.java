/*
 * Names the railway station table, its columns and its content URI. Rows carry company, line and
 * station names, each beside a reading column, plus codes and coordinates.
 */
package jp.co.welrirel.android.environment.db.contact.landmark;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * ランドマーク 鉄道駅データＤＢクラス
 */
public class Stations extends Landmarks implements BaseColumns {

    public static final String TABLE_NAME = "IPC_Station";

    /**
     * The authority comes from Landmarks.getAuthority on each call, so the URI follows whichever
     * provider is chosen at that moment.
     */
    public static Uri getUri(Context context) {
        return Uri.parse("content://" + Landmarks.getAuthority(context) + "/stations");
    }

    public static final String STATIONID    = "STATIONID";
    public static final String RAILNAME     = "RAILNAME";
    public static final String RAILREADNAME = "RAILREADNAME";
    public static final String RAILCOMPANYCODE  = "RAILCOMPANYCODE";
    public static final String RAILCOMPANYNAME  = "RAILCOMPANYNAME";
    public static final String RAILREADCOMPANYNAME  = "RAILREADCOMPANYNAME";
    public static final String RAILRAILCODE = "RAILRAILCODE";
    public static final String RAILRAILNAME = "RAILRAILNAME";
    public static final String RAILREADRAILNAME = "RAILREADRAILNAME";
    public static final String RAILSEQUENCECODE = "RAILSEQUENCECODE";
    public static final String RAILSTATIONNAME  = "RAILSTATIONNAME";
    public static final String RAILREADSTATIONNAME  = "RAILREADSTATIONNAME";
    public static final String RAILCATEGORYCODE = "RAILCATEGORYCODE";
    public static final String LATITUDE = "LATITUDE";
    public static final String LONGITUDE = "LONGITUDE";
}
