/*
 * Reads the secure location_mode setting, 0 when absent, and strips a 100 offset so callers get
 * the plain mode number.
 */
package jp.co.welrirel.android.systemwrapper;

import android.content.Context;
import android.provider.Settings;

public abstract class LocationSettings {
    public static int getLocationMode(Context context) {
        int locationMode = Settings.Secure.getInt(context.getContentResolver(), "location_mode", 0);
        // Values above 100 carry an offset of 100
        if (locationMode > 100) {
            locationMode -= 100;
        }
        return locationMode;
    }
}
