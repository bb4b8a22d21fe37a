/*
 * Receives sensor readings over Binder and passes each one, with a user name, to the abstract
 * callback. Under FIRST_CALL_TRANSACTION the caller writes the interface token, then an int
 * presence marker. The SensorSettings fields follow only when the marker is non-zero, and the user
 * name string comes last. The stub decodes them in that order, calls back and replies with no
 * exception.
 */
package jp.co.welrirel.android.emopa.systemservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * インタフェース.
 * センサーハブリスナのバインダインタフェースです.
 *
 */
public interface VellaNixListenerWrapper extends IInterface {
    /**
     * デスクリプタ.
     */
    public static final String DESCRIPTOR = "jp.co.welrirel.android.emopa.systemservice.VellaNixListenerWrapper";

    /**
     * ヘルパクラス.
     * 内部クラスです.
     */
    public static abstract class VellaNixParcelHelper {
        /**
         * With a non-zero marker, the given creator rebuilds the object, here the five
         * SensorSettings fields. With zero, null is returned and nothing more is read, so the user
         * name string comes right after the marker.
         */
        private static Object readNullable(Parcel in, Parcelable.Creator o) {
            int isNull = in.readInt();
            if (isNull != 0) {
                return o.createFromParcel(in);
            }
            return null;
        }
    }

    /**
     * スタブ.
     * 内部クラスです.
     */
    public static abstract class VellaNixListenerStub extends Binder implements VellaNixListenerWrapper {

        static final int TRANSACTION_onVellaNixChanged = FIRST_CALL_TRANSACTION;
        
        public VellaNixListenerStub() {
            this.attachInterface(VellaNixListenerStub.this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return VellaNixListenerStub.this;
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
                case TRANSACTION_onVellaNixChanged: {
                    SensorSettings reading =
                        (SensorSettings)VellaNixParcelHelper.readNullable(data, SensorSettings.CREATOR);
                    // The name is read after the reading, so a sender must write it last; a null
                    // string written by the sender arrives as null.
                    String userName = data.readString();
                    this.onVellaNixChanged(reading, userName);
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
     * コールバック：センサー測定値が更新された時に呼び出されます.
     *
     * @param reading 測定値の情報
     * @param userName ユーザ名
     */
    public void onVellaNixChanged(SensorSettings reading, String userName);

}
