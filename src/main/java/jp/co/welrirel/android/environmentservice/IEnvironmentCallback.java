/*
 * Defines a one-method Binder callback that receives an event name with an optional Bundle. Stub
 * unpacks incoming transaction 1 into onEvent. ParcelableReader restores the Bundle from the
 * layout ParcelableWriter produces: a presence int followed by the object.
 */
package jp.co.welrirel.android.environmentservice;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IEnvironmentCallback extends IInterface {
    void onEvent(String eventName, Bundle eventData);

    public static abstract class Stub extends Binder implements IEnvironmentCallback {
        public Stub() {
            attachInterface(this, "jp.co.welrirel.android.environmentservice.IEnvironmentCallback");
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes 1 through 16777215 must begin with this interface's token, so enforceInterface
            // rejects a parcel written for another descriptor before any argument is read.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface("jp.co.welrirel.android.environmentservice.IEnvironmentCallback");
            }
            // Only code 1598968902 skips the switch, and it is answered with the descriptor string
            // alone, with no exception header.
            if (code != 1598968902) {
                switch (code) {
                    case 1:
                        // Arguments are read in the order the caller wrote them: the string first,
                        // then the Bundle, which comes back null when its flag int is 0.
                        onEvent(data.readString(), (Bundle) ParcelableReader.readParcelable(data, Bundle.CREATOR));
                        reply.writeNoException();
                        return true;
                    default:
                        return super.onTransact(code, data, reply, flags);
                }
            } else {
                reply.writeString("jp.co.welrirel.android.environmentservice.IEnvironmentCallback");
                return true;
            }
        }
    }

    abstract class ParcelableReader {
        private static Object readParcelable(Parcel in, Parcelable.Creator creator) {
            // A non-zero int means object data follows; 0 means null was written and nothing more
            // is read.
            if (in.readInt() != 0) {
                return creator.createFromParcel(in);
            }
            return null;
        }
    }
}
