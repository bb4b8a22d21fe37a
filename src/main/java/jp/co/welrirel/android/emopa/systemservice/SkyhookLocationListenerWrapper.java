package jp.co.welrirel.android.emopa.systemservice;

import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * インタフェース.
 * 位置情報リスナのバインダインタフェースです.
 *
 */
public interface SkyhookLocationListenerWrapper extends IInterface {
    /**
     * デスクリプタ.
     */
    public static final String DESCRIPTOR = "jp.co.welrirel.android.emopa.systemservice.SkyhookLocationListenerWrapper";

    /**
     * ヘルパクラス.
     * 内部クラスです.
     */
    public static abstract class SkyhookParcelHelper {
        /**
         * The sender writes an int flag first. Nonzero means a Location follows and the creator
         * builds it; zero means null, and nothing more is read.
         */
        private static Object readNullable(Parcel in, Parcelable.Creator o) {
            int isNull = in.readInt();
            if ( isNull != 0) {
                return o.createFromParcel(in);
            }
            return null;
        }
    }

    /**
     * スタブ.
     * 内部クラスです.
     */
    public static abstract class SkyhookLocationListenerStub extends Binder implements SkyhookLocationListenerWrapper {

        /**
         * The only call code. Proxies must send this same value for the location callback to run.
         */
        static final int TRANSACTION_onLocationChanged = FIRST_CALL_TRANSACTION;
        
        public SkyhookLocationListenerStub() {
            this.attachInterface(SkyhookLocationListenerStub.this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return SkyhookLocationListenerStub.this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The interface token is checked only for call codes, so it must precede the flag and
            // location in data.
            if ((code >= FIRST_CALL_TRANSACTION) && (code <= LAST_CALL_TRANSACTION)) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onLocationChanged: {
                    // location is null when the sender's flag was zero, so implementations of
                    // onLocationChanged must accept null.
                    Location location = (Location)SkyhookParcelHelper.readNullable(data, Location.CREATOR);
                    this.onLocationChanged(location);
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
     * コールバック：位置情報が変更された時に呼び出されます.
     *
     * @param location 位置情報
     */
    public void onLocationChanged(Location location);
}
