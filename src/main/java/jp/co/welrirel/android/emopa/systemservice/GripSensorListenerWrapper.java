/*
 * Receives grip state changes over Binder and hands each to the abstract onGripSensorChanged.
 * Under FIRST_CALL_TRANSACTION a caller writes the interface token and one int state. The stub
 * verifies the token, reads the int and replies with no exception. The state is passed through
 * unchanged, with no range check.
 */
package jp.co.welrirel.android.emopa.systemservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * インタフェース.
 * グリップセンサリスナのバインダインタフェースです.
 *
 */
public interface GripSensorListenerWrapper extends IInterface {
    /**
     * デスクリプタ.
     */
    public static final String DESCRIPTOR = "jp.co.welrirel.android.emopa.systemservice.GripSensorListenerWrapper";

    /**
     * スタブ.
     * 内部クラスです.
     */
    public static abstract class GripSensorListenerStub extends Binder implements GripSensorListenerWrapper {

        static final int TRANSACTION_onGripSensorChanged = FIRST_CALL_TRANSACTION;
        
        public GripSensorListenerStub() {
            // Registering under DESCRIPTOR lets a caller in the same process get this object back
            // from queryLocalInterface instead of a proxy.
            this.attachInterface(GripSensorListenerStub.this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return GripSensorListenerStub.this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if ((code >= FIRST_CALL_TRANSACTION) && (code <= LAST_CALL_TRANSACTION)) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onGripSensorChanged: {                
                    // The state is the only value after the token and goes to the callback as it
                    // was read.
                    int state = data.readInt();
                    this.onGripSensorChanged(state);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Codes not handled here go to Binder's default handling, which returns false
                    // for codes it does not recognize.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

    }

    /**
     * コールバック：グリップ状態が変化した時に呼び出されます.
     *
     * @param state グリップ状態
     */
    public void onGripSensorChanged(int state);
}
