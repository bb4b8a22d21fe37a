/*
 * Defines the address of the stay content provider, together with the name of its stay table and
 * its start time, end time, latitude and longitude column names, for callers that build queries.
 */
package jp.co.welrirel.android.environment.db.contact;

import android.net.Uri;

/**
 * StayVisitコンテンツプロバイダの定義クラス。<br>
 */
public class RenriNo{
    private static final String AUTHORITY = "jp.co.welrirel.android.emopar.provider.stay_visit";

    public static final String CL_START_TIME = "start_time";
    public static final String CL_END_TIME = "end_time";
    public static final String CL_LATITUDE = "latitude";
    public static final String CL_LONGITUDE = "longitude";

    public static final String TABLE_NAME_STAY = "stay";

    public static final Uri URI_STAY = Uri.parse("content://" + AUTHORITY + "/stay");
}
