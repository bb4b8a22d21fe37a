/*
 * Gives a derived-table SELECT and content URI for city rows with their prefecture's name, reading
 * and coordinates added.
 */
package jp.co.welrirel.android.environment.db.contact.landmark;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

public class IpcCityWithPref extends Landmarks implements BaseColumns {
    /**
     * The prefecture's coordinates are renamed so they don't clash with the city's own LATITUDE
     * and LONGITUDE from IPC_CityCode.*; a city with no matching prefecture gets nulls.
     */
    public static final String IPC_CITY_WITH_PREF_TABLE_NAME =
            "(SELECT IPC_CityCode.*,         IPC_PrefCode.PREFNAME,         IPC_PrefCode.PREFREADNAME,         IPC_PrefCode.LATITUDE AS PREF_LATITUDE,         IPC_PrefCode.LONGITUDE AS PREF_LONGITUDE FROM IPC_CityCode LEFT JOIN IPC_PrefCode ON IPC_CityCode.PREFCODE = IPC_PrefCode.PREFCODE)";

    public static final String PREF_LATITUDE        = "PREF_LATITUDE";
    public static final String PREF_LONGITUDE       = "PREF_LONGITUDE";

    public static Uri getUri(Context context) {
        return Uri.parse("content://" + Landmarks.getAuthority(context) + "/ipc_citywithpref");
    }
}
