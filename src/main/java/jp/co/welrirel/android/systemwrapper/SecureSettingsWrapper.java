/*
 * Writes an int secure setting. It prefers the system service binder when that offers API version
 * 4 or later, and otherwise writes through Settings.Secure.
 */
package jp.co.welrirel.android.systemwrapper;

import android.content.Context;
import android.os.RemoteException;
import android.provider.Settings;

import jp.co.welrirel.android.emopa.systemservice.IEmopaSystemService;

public abstract class SecureSettingsWrapper {
    public static boolean putInt(Context context, String name, int value) {
        // With the alternative network path present, location_mode is reduced to 1 or 0: 1 and 3
        // become 1, and any other value, such as 2, becomes 0.
        if ("location_mode".equals(name) && LocationManagerWrapper.hasSkyhookNetwork()) {
            int newValue;
            if (value == 1 || value == 3) {
                newValue = 1;
            } else {
                newValue = 0;
            }
            DebugLog.logDebug("SettingsSecureWrapper", "putInt(" + name + ", " + value + ") change to " + newValue);
            value = newValue;
        }
        if (SystemServiceManager.checkLibraryAvailable(context)) {
            IEmopaSystemService srv = SystemServiceManager.getService();
            if (srv != null) {
                try {
                    // An older service version, a null service or a RemoteException falls through
                    // to the direct write below.
                    if (srv.getApiVersion() >= 4) {
                        return srv.settingsSecurePutInt(name, value);
                    }
                } catch (RemoteException e) {
                }
            }
        }
        // Fallback: writes the setting directly and reports whether the write worked
        try {
            return Settings.Secure.putInt(context.getContentResolver(), name, value);
        } catch (SecurityException ex) {
            ex.printStackTrace();
        }
        return false;
    }
}
