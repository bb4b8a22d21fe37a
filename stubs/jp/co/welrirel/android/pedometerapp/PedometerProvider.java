package jp.co.welrirel.android.pedometerapp;

import android.net.Uri;

/**
 * Stand-in for the provider contract of the handset's pedometer app (a system component of the
 * device, not served by any registry): the older URIs that the app queries. No provider answers at
 * them here, so those queries find no row.
 */
public final class PedometerProvider {
    private static final String BASE = "content://jp.co.welrirel.android.pedometerapp/";

    public static final Uri CONTENT_URI_ACHIEVEMENT_RATE = Uri.parse(BASE + "achievement_rate");
    public static final Uri CONTENT_URI_HISTORY_PEDOMETER_INFO = Uri.parse(BASE + "history_pedometer_info");
    public static final Uri CONTENT_URI_PEDOMETER_INFO = Uri.parse(BASE + "pedometer_info");

    private PedometerProvider() {
    }
}
