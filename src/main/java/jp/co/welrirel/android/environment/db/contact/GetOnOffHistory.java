/*
 * Defines the provider table that stores one boarding-and-alighting round trip as two vehicle data
 * ids, one for getting on and one for getting off. Its authority is the same as in
 * GetOnOffVehicles, and BaseColumns adds the standard _ID and _COUNT names.
 */
package jp.co.welrirel.android.environment.db.contact;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * 乗降回数計算用情報.<br>
 * 乗降データ１往復分の乗車/降車の車両データIDを持つ.
 */
public class GetOnOffHistory implements BaseColumns {
    /**
     * Content Provider の Authorityコード名.<br>
     */
    public static final String AUTHORITY = "jp.co.welrirel.android.emopar.provider.vehicle";

    public static final String TABLE_NAME = "getonoffhistory";

    public static final Uri URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

    /**
     * MIME type in the vnd.android.cursor.dir form, which Android uses for a set of rows.
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.emopar.getonoffhistory";

    /**
     * Column Name.<br>
     */
    /* 乗車時の車両データIDを保存するカラム */
    public static final String DATA_ID_FROM = "VEHICLE_DATA_ID_FROM";
    /* 降車時の車両データIDを保存するカラム */
    public static final String DATA_ID_TO = "VEHICLE_DATA_ID_TO";
}
