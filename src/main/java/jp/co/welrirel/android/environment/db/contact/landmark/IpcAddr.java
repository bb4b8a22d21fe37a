/*
 * Holds the table name, column names and content URI for postal address rows, each tied to a
 * prefecture through PREFCODE and to a city row through CITYCODE_ID.
 */
package jp.co.welrirel.android.environment.db.contact.landmark;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * 郵便情報マテリアライズド ビュー
 */
public class IpcAddr extends Landmarks implements BaseColumns {

    public static final String TABLE_NAME = "IPC_Addr";

    public static Uri getUri(Context context) {
        return Uri.parse("content://" + Landmarks.getAuthority(context) + "/ipc_addr");
    }

    public static final String POSTALCODE       = "POSTALCODE";
    public static final String PREFCODE         = "PREFCODE";
    /**
     * CITYCODE_ID is joined to IPC_CityCode.ID, not to IPC_CityCode.CITYCODE, as the query in
     * IpcAddrWithPrefAndCity shows, so store the city row's ID here.
     */
    public static final String CITYCODE_ID       = "CITYCODE_ID";
    public static final String ADDRCODE         = "ADDRCODE";
    public static final String ADDRNAME1        = "ADDRNAME1";
    public static final String ADDRREADNAME1    = "ADDRREADNAME1";
    public static final String ADDRNAME2        = "ADDRNAME2";
    public static final String ADDRREADNAME2    = "ADDRREADNAME2";
    public static final String LATITUDE          = "LATITUDE";
    public static final String LONGITUDE         = "LONGITUDE";
}
