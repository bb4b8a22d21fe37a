/*
 * Receives hooked key events over Binder and forwards each to the abstract onHookKey. Under
 * FIRST_CALL_TRANSACTION the caller writes the interface token, then the key code, then the key
 * action. The stub checks the token, reads the two ints in that order and writes an empty success
 * reply.
 */
package jp.co.welrirel.android.emopa.systemservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * インタフェース.
 * キーフックリスナのバインダインタフェースです.
 *
 */
public interface KeyHookListenerWrapper extends IInterface {
    /**
     * デスクリプタ.
     */
    public static final String DESCRIPTOR = "jp.co.welrirel.android.emopa.systemservice.KeyHookListenerWrapper";

    /**
     * スタブ.
     * 内部クラスです.
     */
    public static abstract class KeyHookListenerStub extends Binder implements KeyHookListenerWrapper {

        static final int TRANSACTION_onHookKey = FIRST_CALL_TRANSACTION;
        
        public KeyHookListenerStub() {
            this.attachInterface(KeyHookListenerStub.this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return KeyHookListenerStub.this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The token check covers only codes from FIRST_CALL_TRANSACTION to
            // LAST_CALL_TRANSACTION, so INTERFACE_TRANSACTION is answered without one.
            if ((code >= FIRST_CALL_TRANSACTION) && (code <= LAST_CALL_TRANSACTION)) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onHookKey: {
                    // The read order fixes the wire order. If a sender wrote the action before the
                    // code, the two would swap silently: code 24 with action 0 would arrive as
                    // code 0 with action 24.
                    int keyCode   = data.readInt();
                    int keyAction = data.readInt();
                    this.onHookKey(keyCode, keyAction);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }
    }

    /**
     * コールバック：キー状態が変化した時に呼び出されます.
     *
     * @param keyCode   キーコード
     * @param keyAction キーアクション
     */
    public void onHookKey(int keyCode, int keyAction);

}
