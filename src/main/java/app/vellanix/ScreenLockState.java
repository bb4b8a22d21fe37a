/*
 * Reads two lock-screen settings from the system service, each with a fixed fallback when the
 * wrapper library is missing or the remote call fails.
 */
package app.vellanix;

import android.os.RemoteException;

import jp.co.welrirel.android.systemwrapper.SystemServiceManager;

public abstract class ScreenLockState {
    public static boolean isScreenLockDisabled() {
        if (SystemServiceManager.isLibraryAvailable()) {
            try {
                return SystemServiceManager.getService().isLockScreenDisabled();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // False is the fallback both when the library is unavailable and when the remote call
        // fails.
        return false;
    }

    public static boolean isOwnerInfoEnabled() {
        if (SystemServiceManager.isLibraryAvailable()) {
            try {
                return SystemServiceManager.getService().isOwnerInfoEnabled();
            } catch (RemoteException e) {
                e.printStackTrace();
                return true; // Defaults to enabled on RemoteException
            }
        }
        return true; // Defaults to enabled if the library is unavailable
    }
}
