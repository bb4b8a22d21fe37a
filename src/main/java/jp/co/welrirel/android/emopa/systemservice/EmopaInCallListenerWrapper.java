/*
 * Receives one in-call callback over Binder. A caller sends FIRST_CALL_TRANSACTION with only the
 * interface token. The stub checks the token, calls the abstract onSilenceRinger and writes an
 * empty success reply. Subclasses supply onSilenceRinger, and the constructor registers the object
 * under DESCRIPTOR.
 */
package jp.co.welrirel.android.emopa.systemservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * インタフェース.
 * インコールリスナのバインダインタフェースです.
 *
 */
public interface EmopaInCallListenerWrapper extends IInterface {
    /**
     * デスクリプタ.
     */
    public static final String DESCRIPTOR = "jp.co.welrirel.android.emopa.systemservice.EmopaInCallListenerWrapper";

    /**
     * スタブ.
     * 内部クラスです.
     */
    public static abstract class EmopaInCallListenerStub extends Binder implements EmopaInCallListenerWrapper {

        /**
         * This is the only call code, and it carries no arguments after the token.
         */
        static final int TRANSACTION_onSilenceRinger = FIRST_CALL_TRANSACTION;
        
        public EmopaInCallListenerStub() {
            this.attachInterface(EmopaInCallListenerStub.this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return EmopaInCallListenerStub.this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only user call codes carry the interface token, so INTERFACE_TRANSACTION skips this
            // check; a token other than DESCRIPTOR makes enforceInterface throw.
            if ((code >= FIRST_CALL_TRANSACTION) && (code <= LAST_CALL_TRANSACTION)) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onSilenceRinger: {
                    this.onSilenceRinger();
                    // The reply is written only after the callback returns, so the caller sees
                    // success once the callback has finished.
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
     * コールバック：着信音を消音する時に呼び出されます.
     */
    public void onSilenceRinger();
}
