/*
 * Names the prefecture code table, its columns and its content URI; PREFCODE is the key that both
 * IPC_CityCode and IPC_Addr join on.
 */
package jp.co.welrirel.android.environment.db.contact.landmark;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * 都道府県コード情報マテリアライズド ビュー
 */
public class IpcPrefCode extends Landmarks implements BaseColumns {

    public static final String TABLE_NAME = "IPC_PrefCode";

    public static Uri getUri(Context context) {
        return Uri.parse("content://" + Landmarks.getAuthority(context) + "/ipc_prefcode");
    }

    public static final String PREFCODE     = "PREFCODE";
    public static final String PREFNAME     = "PREFNAME";
    public static final String PREFREADNAME = "PREFREADNAME";
    /**
     * These reach IpcCityWithPref rows renamed as PREF_LATITUDE and PREF_LONGITUDE.
     */
    public static final String LATITUDE      = "LATITUDE";
    public static final String LONGITUDE     = "LONGITUDE";
}
