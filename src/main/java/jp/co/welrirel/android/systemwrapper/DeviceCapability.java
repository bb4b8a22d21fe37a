/*
 * Reports a capability level and whether the platform API level reaches a given value.
 */
package jp.co.welrirel.android.systemwrapper;

import android.content.Context;
import android.os.Build;

public abstract class DeviceCapability {
    public static int getCapabilityLevel(Context context) {
        // && binds before ||, and isSupported() returns true, so this yields 3 without consulting
        // the edition or the device name.
        return isSupported() || EditionUtility.isLiteEdition(context)
                && !"SH-04G".equals(Build.DEVICE)
                ? 3 : 9;
    }
    public static boolean isSupported() {
        return true;
    }

    /** True when the device runs at least the given API level. */
    public static boolean supportsApiLevel(Context context, int apiLevel) {
        return Build.VERSION.SDK_INT >= apiLevel;
    }
}
