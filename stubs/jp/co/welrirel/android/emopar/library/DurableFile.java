package jp.co.welrirel.android.emopar.library;

/**
 * Stand-in for the durable-file class of the phone maker's framework library, which this device
 * does not have. Like the absent library class, each call raises NoClassDefFoundError, so the
 * callers take the path they have for such a device.
 */
public class DurableFile {
    public static String getPath() {
        throw new NoClassDefFoundError(DurableFile.class.getName());
    }
}
