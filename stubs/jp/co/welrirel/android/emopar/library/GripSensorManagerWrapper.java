package jp.co.welrirel.android.emopar.library;

import android.content.Context;

/**
 * Stand-in for the manager of the phone maker's grip sensor library, which this device does not
 * have. Like the absent library class, each call raises NoClassDefFoundError, so the callers take
 * the path they have for such a device.
 */
public class GripSensorManagerWrapper {
    public GripSensorManagerWrapper(Context context) {
        throw new NoClassDefFoundError(GripSensorManagerWrapper.class.getName());
    }

    public void registerGripSensor(GripSensorListenerWrapper listener) {
        throw new NoClassDefFoundError(GripSensorManagerWrapper.class.getName());
    }

    public void unregisterGripSensor(GripSensorListenerWrapper listener) {
        throw new NoClassDefFoundError(GripSensorManagerWrapper.class.getName());
    }
}
