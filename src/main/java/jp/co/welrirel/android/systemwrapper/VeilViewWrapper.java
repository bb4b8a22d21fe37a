/*
 * Returns the veil-view status from the system service, or 0 when the library is unavailable, the
 * service is null or the call throws, so 0 also stands for failure.
 */
package jp.co.welrirel.android.systemwrapper;

import android.content.Context;
import android.os.RemoteException;

import jp.co.welrirel.android.emopa.systemservice.IEmopaSystemService;

public abstract class VeilViewWrapper {
    public static int getVeilViewStatus(Context context) {
        if (SystemServiceManager.checkLibraryAvailable(context)) {
            try {
                IEmopaSystemService service = SystemServiceManager.getService();
                if (service != null) {
                    return service.getVeilViewStatus();
                }
                return 0;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }
}
