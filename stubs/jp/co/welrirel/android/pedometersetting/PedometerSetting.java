package jp.co.welrirel.android.pedometersetting;

import android.net.Uri;

/**
 * Stand-in for the handset's pedometer-setting library (a system component of the device, not
 * served by any registry). It gives only the settings provider's URI that the app queries; no
 * provider answers at it here, so those queries find no row.
 */
public final class PedometerSetting {
    public static final Uri CONTENT_URI =
            Uri.parse("content://jp.co.welrirel.android.pedometersetting/setting");

    private PedometerSetting() {
    }
}
