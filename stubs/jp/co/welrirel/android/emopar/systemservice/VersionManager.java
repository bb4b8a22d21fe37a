package jp.co.welrirel.android.emopar.systemservice;

/**
 * Stand-in for the version class of the phone maker's system-service library, which this device
 * does not have. Like the absent library class, each call raises NoClassDefFoundError, so the
 * callers take the path they have for such a device.
 */
public class VersionManager {
    public static int getVersion() {
        throw new NoClassDefFoundError(VersionManager.class.getName());
    }
}
