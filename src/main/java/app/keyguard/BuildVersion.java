package app.keyguard;

import android.content.Context;
import android.os.RemoteException;

import jp.co.welrirel.android.systemwrapper.SystemServiceManager;

/**
 * The backend used where the maker's system library is installed: the same calls as
 * WrapperGadgetManager, but only once the system service is bound. An unbound service ends in
 * RemoteException, so the facade falls back to FrameworkGadgetManager.
 */
class BuildVersion extends WrapperGadgetManager {
    BuildVersion(Context context) throws RemoteException {
        super(context);
        if (SystemServiceManager.getService() == null) {
            throw new RemoteException("system service not bound");
        }
    }
}
