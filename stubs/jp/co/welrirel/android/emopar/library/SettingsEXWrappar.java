package jp.co.welrirel.android.emopar.library;

import android.content.ContentResolver;
import android.provider.Settings;

/**
 * Stand-in for the extended-settings class of the phone maker's framework library, which this
 * device does not have. The maker's extended settings live beside the platform's system settings,
 * so a setting is read from there (null when it was never set), as SettingsWrapper's callers
 * reach it with no fallback of their own.
 */
public class SettingsEXWrappar {
    public static class System {
        public static String getString(ContentResolver resolver, String name) {
            return Settings.System.getString(resolver, name);
        }
    }
}
