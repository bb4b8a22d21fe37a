package jp.co.welrirel.android.emopar.library;

/**
 * Stand-in for the listener of the phone maker's grip sensor library, which this device does not
 * have.
 */
public abstract class GripSensorListenerWrapper {
    public abstract void onGripSensorChanged(int status);
}
