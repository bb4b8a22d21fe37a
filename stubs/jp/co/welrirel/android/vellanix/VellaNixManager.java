package jp.co.welrirel.android.vellanix;

import android.content.Context;

/**
 * Stand-in for the manager of the maker's sensor-hub library, which this device does not have.
 * Like the absent library class, each call raises NoClassDefFoundError, so the callers take the
 * path they have for such a device.
 */
public class VellaNixManager {
    public static VellaNixManager getService(Context context) {
        throw new NoClassDefFoundError(VellaNixManager.class.getName());
    }

    public VellaNixInfo getVellaNixInfo(int sensorType) {
        throw new NoClassDefFoundError(VellaNixManager.class.getName());
    }
}
