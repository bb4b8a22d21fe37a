/*
 * Acquires, checks and releases named wake locks through the system service, each identified by
 * its tag string. Every method returns false when the library is unavailable, the service is null
 * or the call throws RemoteException. That exception is swallowed without logging, so a failure
 * cannot be told apart from the service's own false.
 */
package jp.co.welrirel.android.systemwrapper;

import android.content.Context;
import android.os.RemoteException;

import jp.co.welrirel.android.emopa.systemservice.IEmopaSystemService;

public abstract class WakelockWrapper {
    /**
     * flags and timeout go to the service unchanged; nothing is checked here.
     */
    public static boolean acquireWakelock(Context context, String tag, int flags, long timeout) {
        if (SystemServiceManager.checkLibraryAvailable(context)) {
            try {
                IEmopaSystemService service = SystemServiceManager.getService();
                if (service != null) {
                    return service.acquireWakelock(tag, flags, timeout);
                }
                return false;
            } catch (RemoteException e) {
            }
        }
        return false;
    }

    public static boolean isWakelockHeld(Context context, String tag) {
        if (SystemServiceManager.checkLibraryAvailable(context)) {
            try {
                IEmopaSystemService service = SystemServiceManager.getService();
                if (service != null) {
                    return service.isHeld(tag);
                }
                return false;
            } catch (RemoteException e) {
            }
        }
        return false;
    }

    public static boolean releaseWakelock(Context context, String tag) {
        if (SystemServiceManager.checkLibraryAvailable(context)) {
            try {
                IEmopaSystemService service = SystemServiceManager.getService();
                if (service != null) {
                    return service.releaseWakelock(tag);
                }
                return false;
            } catch (RemoteException e) {
            }
        }
        return false;
    }
}
