package jp.co.welrirel.android.pedometerapp;

import android.net.Uri;

/**
 * Stand-in for the URI contract of the handset's pedometer app (a system component of the device,
 * not served by any registry): one URI for each attach level that the app queries. No provider
 * answers at them here, so those queries find no row.
 */
public final class PedometerUris {
    private static final String BASE = "content://jp.co.welrirel.android.pedometerapp/level";

    public static final Uri CONTENT_URI_LEVEL_0 = Uri.parse(BASE + "0");
    public static final Uri CONTENT_URI_LEVEL_1 = Uri.parse(BASE + "1");
    public static final Uri CONTENT_URI_LEVEL_2 = Uri.parse(BASE + "2");
    public static final Uri CONTENT_URI_LEVEL_3 = Uri.parse(BASE + "3");
    public static final Uri CONTENT_URI_LEVEL_4 = Uri.parse(BASE + "4");
    public static final Uri CONTENT_URI_LEVEL_5 = Uri.parse(BASE + "5");
    public static final Uri CONTENT_URI_LEVEL_6 = Uri.parse(BASE + "6");

    private PedometerUris() {
    }
}
