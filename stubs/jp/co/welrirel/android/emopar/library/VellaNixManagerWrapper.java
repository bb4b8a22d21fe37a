package jp.co.welrirel.android.emopar.library;

import android.content.Context;

/**
 * Stand-in for the manager of the phone maker's sensor-hub library, which this device does not
 * have. Like the absent library class, each call raises NoClassDefFoundError, so the callers take
 * the path they have for such a device.
 */
public class VellaNixManagerWrapper {
    public VellaNixManagerWrapper(Context context) {
        throw new NoClassDefFoundError(VellaNixManagerWrapper.class.getName());
    }

    public static boolean isVellaNixSupported(Context context) {
        throw new NoClassDefFoundError(VellaNixManagerWrapper.class.getName());
    }

    public int registerVellaNixListener(VellaNixListenerWrapper listener, int sensorType, long samplingPeriodUs, long maxReportLatencyUs) {
        throw new NoClassDefFoundError(VellaNixManagerWrapper.class.getName());
    }

    public int unregisterVellaNixListener(VellaNixListenerWrapper listener, int sensorType) {
        throw new NoClassDefFoundError(VellaNixManagerWrapper.class.getName());
    }

    public void setVellaNixParam(VellaNixParameterWrapper param) {
        throw new NoClassDefFoundError(VellaNixManagerWrapper.class.getName());
    }
}
