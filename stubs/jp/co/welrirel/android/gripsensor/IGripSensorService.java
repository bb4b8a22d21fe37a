package jp.co.welrirel.android.gripsensor;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the binder interface of the phone's "gripsensor" system service, which this device
 * does not have (ServiceManager gives no binder for it, so GripSensorManager reports no sensor).
 */
public interface IGripSensorService extends IInterface {
    int getGripStatus() throws RemoteException;

    abstract class Stub {
        public static IGripSensorService asInterface(IBinder binder) {
            throw new NoClassDefFoundError(IGripSensorService.class.getName());
        }
    }
}
