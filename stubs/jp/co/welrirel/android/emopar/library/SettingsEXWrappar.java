package jp.co.welrirel.android.emopar.library;

import android.content.ContentResolver;

/**
 * Stand-in for the extended-settings class of the phone maker's framework library, which this
 * device does not have. Like the absent library class, each call raises NoClassDefFoundError, so
 * the callers take the path they have for such a device.
 */
public class SettingsEXWrappar {
    public static class System {
        public static String getString(ContentResolver resolver, String name) {
            throw new NoClassDefFoundError(SettingsEXWrappar.class.getName());
        }
    }
}
