/*
 * Sets the LED colour through the system service, and does nothing when SystemServiceManager
 * reports the library unavailable; isServiceAvailable exposes the same check.
 */
package jp.co.welrirel.android.systemwrapper;

import android.os.RemoteException;

public abstract class LedControl {
    public static boolean isServiceAvailable() {
        return SystemServiceManager.isLibraryAvailable();
    }

    public static void setLedRgb(int red, int green, int blue) {
        if (SystemServiceManager.isLibraryAvailable()) {
            try {
                // A failed remote call is only printed, and no status reaches the caller.
                SystemServiceManager.getService().setLEDWithRGB(red, green, blue);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
