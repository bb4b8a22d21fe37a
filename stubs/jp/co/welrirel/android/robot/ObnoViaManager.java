package jp.co.welrirel.android.robot;

import android.content.Context;
import android.os.RemoteException;

/**
 * Stand-in for the manager of the maker's servo (robot body) library, which this device does not
 * have. Like the absent library class, each call raises NoClassDefFoundError, so the callers take
 * the path they have for such a device.
 */
public class ObnoViaManager {
    public static ObnoViaManager createInstance(Context context) {
        throw new NoClassDefFoundError(ObnoViaManager.class.getName());
    }

    public int getPose() {
        throw new NoClassDefFoundError(ObnoViaManager.class.getName());
    }

    public int registerListener(ObnoViaListener listener) throws RemoteException {
        throw new NoClassDefFoundError(ObnoViaManager.class.getName());
    }

    public void unregisterListener(ObnoViaListener listener) throws RemoteException {
        throw new NoClassDefFoundError(ObnoViaManager.class.getName());
    }
}
