/*
 * Names the city code table, its columns and its content URI.
 */
package jp.co.welrirel.android.environment.db.contact.landmark;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * 市区町村コード情報マテリアライズド ビュー
 */
public class IpcCityCode extends Landmarks implements BaseColumns {

    public static final String TABLE_NAME = "IPC_CityCode";

    public static Uri getUri(Context context) {
        return Uri.parse("content://" + Landmarks.getAuthority(context) + "/ipc_citycode");
    }

    /**
     * ID is the key that IPC_Addr.CITYCODE_ID joins on; CITYCODE is a separate column that the
     * shown joins don't use.
     */
    public static final String ID           = "ID";
    /**
     * Links each city to an IPC_PrefCode row; both IpcCityWithPref and IpcAddrWithPrefAndCity join
     * on this column.
     */
    public static final String PREFCODE     = "PREFCODE";
    public static final String CITYCODE     = "CITYCODE";
    public static final String CITYNAME1    = "CITYNAME1";
    public static final String CITYREADNAME1= "CITYREADNAME1";
    public static final String CITYNAME2    = "CITYNAME2";
    public static final String CITYREADNAME2= "CITYREADNAME2";
    public static final String LATITUDE      = "LATITUDE";
    public static final String LONGITUDE     = "LONGITUDE";
}
