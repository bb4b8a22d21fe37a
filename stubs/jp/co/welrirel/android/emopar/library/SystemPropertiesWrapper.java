package jp.co.welrirel.android.emopar.library;

/**
 * Stand-in for the system-property class of the phone maker's framework library, which this
 * device does not have. Like the absent library class, each call raises NoClassDefFoundError, so
 * the callers take the path they have for such a device.
 */
public class SystemPropertiesWrapper {
    public static String get(String key) {
        throw new NoClassDefFoundError(SystemPropertiesWrapper.class.getName());
    }

    public static int getInt(String key, int def) {
        throw new NoClassDefFoundError(SystemPropertiesWrapper.class.getName());
    }
}
