package jp.co.welrirel.android.vellanix;

import android.content.Context;

/**
 * Stand-in for the manager of the maker's sensor-hub app library, which this device does not
 * have. Like the absent library class, each call raises NoClassDefFoundError, so the callers take
 * the path they have for such a device.
 */
public class VellaNixManagerApp {
    public static VellaNixManagerApp getService(Context context) {
        throw new NoClassDefFoundError(VellaNixManagerApp.class.getName());
    }

    public VellaNixInfo getVellaNixInfo(int sensorType) {
        throw new NoClassDefFoundError(VellaNixManagerApp.class.getName());
    }

    public int registerVellaNixListener(VellaNixListener listener, int sensorType, long samplingPeriodUs, long maxReportLatencyUs) {
        throw new NoClassDefFoundError(VellaNixManagerApp.class.getName());
    }

    public int unregisterVellaNixListener(VellaNixListener listener, int sensorType) {
        throw new NoClassDefFoundError(VellaNixManagerApp.class.getName());
    }

    public void setVellaNixParam(VellaNixParameter param) {
        throw new NoClassDefFoundError(VellaNixManagerApp.class.getName());
    }
}
