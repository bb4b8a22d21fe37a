/*
 * Supplies a parenthesized SELECT, usable as a derived table in FROM, and a content URI for
 * address rows with prefecture and city names attached.
 */
package jp.co.welrirel.android.environment.db.contact.landmark;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

public class IpcAddrWithPrefAndCity extends Landmarks implements BaseColumns {
    /**
     * The LEFT JOINs keep every IPC_Addr row; when no prefecture or city row matches, the added
     * name and reading columns come back null.
     */
    public static final String IPC_ADDR_WITH_PREF_AND_CITY_TABLE_NAME =
            "(SELECT IPC_Addr.*, IPC_PrefCode.PREFNAME, IPC_PrefCode.PREFREADNAME,"
            +" IPC_CityCode.CITYCODE, IPC_CityCode.CITYNAME1, IPC_CityCode.CITYNAME2, IPC_CityCode.CITYREADNAME1, IPC_CityCode.CITYREADNAME2"
            +" FROM IPC_Addr LEFT JOIN IPC_PrefCode ON IPC_Addr.PREFCODE = IPC_PrefCode.PREFCODE"
            +" LEFT JOIN IPC_CityCode ON IPC_Addr.CITYCODE_ID = IPC_CityCode.ID)";

    public static Uri getUri(Context context) {
        return Uri.parse("content://" + Landmarks.getAuthority(context) + "/ipc_addrwithprefandcity");
    }

}
