/*
 * Names a view on the vehicle provider that gives, for one boarding-and-alighting round trip, the
 * transport type, landmark id, timestamp, position and accuracy of both the boarding and the
 * alighting vehicle data. Each column name is a private table alias, an underscore and a field
 * name, one for the from side and one for the to side; for example TIMESTAMP_FROM is
 * "VEHICLEDATA_FROM_TIMESTAMP". The authority matches GetOnOffHistory, so both are served under
 * the same provider name.
 */
package jp.co.welrirel.android.environment.db.contact;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * 乗降回数計算用情報.<br>
 * 乗降データ１往復分の交通機関種別/乗車/降車のlandmark_id、位置情報を持つ.
 */
public class GetOnOffVehicles implements BaseColumns {
    /**
     * Content Provider の Authorityコード名.<br>
     */
    public static final String AUTHORITY = "jp.co.welrirel.android.emopar.provider.vehicle";

    /**
     * A view rather than a table; its name becomes the path after the authority in URI.
     */
    public static final String VIEW_NAME = "getonoffvehicles";

    public static final Uri URI = Uri.parse("content://" + AUTHORITY + "/" + VIEW_NAME);

    /**
     * Directory MIME type, marking the view's results as a set of rows.
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.emopar.getonoffvehicle";

    /**
     * テーブル名称.<br>
     */
    /* 車両データテーブル降車時位置情報 */
    private static final String TABLE_TO = "VEHICLDEDATA_TO";
    /* 車両データテーブル乗車時位置情報 */
    private static final String TABLE_FROM = "VEHICLEDATA_FROM";

    /**
     * Column Name.<br>
     */
    /* 車両データDB.タイムスタンプを保存するカラム */
    public static final String TIMESTAMP_TO = TABLE_TO + "_" + "TIMESTAMP";
    /* 車両データDB.タイムスタンプを保存するカラム */
    public static final String TIMESTAMP_FROM = TABLE_FROM + "_" + "TIMESTAMP";
    /* 車両データDB.緯度を保存するカラム */
    public static final String LATITUDE_TO = TABLE_TO + "_" + "LATITUDE";
    /* 車両データDB.緯度を保存するカラム */
    public static final String LATITUDE_FROM = TABLE_FROM + "_" + "LATITUDE";
    /* 車両データDB.経度を保存するカラム */
    public static final String LONGITUDE_TO = TABLE_TO + "_" + "LONGITUDE";
    /* 車両データDB.経度を保存するカラム */
    public static final String LONGITUDE_FROM = TABLE_FROM + "_" + "LONGITUDE";
    /* 車両データDB.位置精度を保存するカラム */
    public static final String ACCURACY_TO = TABLE_TO + "_" + "ACCURACY";
    /* 車両データDB.位置精度を保存するカラム */
    public static final String ACCURACY_FROM = TABLE_FROM + "_" + "ACCURACY";
    /* 車両データDB.交通機関種を保存するカラム */
    public static final String VEHICLETYPE_TO = TABLE_TO + "_" + "VEHICLETYPE";
    /* 車両データDB.交通機関種を保存するカラム */
    public static final String VEHICLETYPE_FROM = TABLE_FROM + "_" + "VEHICLETYPE";
    /* 車両データDB.ランドマークIDを保存するカラム */
    public static final String LANDMARKID_TO = TABLE_TO + "_" + "LANDMARKID";
    /* 車両データDB.ランドマークIDを保存するカラム */
    public static final String LANDMARKID_FROM = TABLE_FROM + "_" + "LANDMARKID";
}
