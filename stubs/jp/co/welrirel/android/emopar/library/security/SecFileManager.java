package jp.co.welrirel.android.emopar.library.security;

import android.content.Context;

/**
 * Stand-in for the secure-file class of the phone maker's framework library, which this device
 * does not have. Like the absent library class, creating it raises NoClassDefFoundError, so the
 * callers take the path they have for such a device.
 */
public class SecFileManager {
    public SecFileManager(Context context) {
        throw new NoClassDefFoundError(SecFileManager.class.getName());
    }

    public String getChar(int type) {
        throw new NoClassDefFoundError(SecFileManager.class.getName());
    }
}
