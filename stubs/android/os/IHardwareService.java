package android.os;

import java.util.List;

import jp.co.welrirel.android.hw.IF.LightColorIFInfo;
import jp.co.welrirel.android.hw.IF.LightModeIFInfo;

/**
 * Stand-in for the hidden "hardware" system service of the maker's platform, which drives the
 * attention light. Android's own framework has no such service, so ServiceManager finds none and
 * asInterface hands back only a service that runs in this process.
 */
public interface IHardwareService extends IInterface {
    List<LightColorIFInfo> getColorAllinfoList() throws RemoteException;

    List<LightModeIFInfo> getModeAllinfoList() throws RemoteException;

    void setAttentionLightEx(int color, int mode, int onMs, int offMs, IBinder token) throws RemoteException;

    abstract class Stub extends Binder implements IHardwareService {
        private static final String DESCRIPTOR = "android.os.IHardwareService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IHardwareService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof IHardwareService ? (IHardwareService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
