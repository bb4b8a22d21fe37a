/*
 * Client side of a key/value service reached over Binder: typed getters with caller-supplied
 * defaults, a setter carrying an optional Bundle, a string-array getter, and callback registration
 * for lists of keys. Stub.asInterface returns a local object when the binder has one, or else
 * wraps the binder in Proxy2. Each proxy call writes the interface token and its arguments into a
 * fresh Parcel, sends them under a fixed transaction code, checks the reply for a remote exception
 * before reading any result, and recycles both parcels in finally.
 */
package jp.co.welrirel.android.environmentservice;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

public interface IEnvironmentService extends IInterface {
    int getIntValue(String key, int def) throws RemoteException;

    long getLongValue(String key, long def) throws RemoteException;

    boolean getBooleanValue(String key, boolean def) throws RemoteException;

    String getStringValue(String key) throws RemoteException;

    void setParameters(String key, String value, Bundle bundle) throws RemoteException;

    String[] getStringArray(String key) throws RemoteException;

    int registerCallback(List keys, IEnvironmentCallback callback) throws RemoteException;

    void unregisterCallback(List keys, IEnvironmentCallback callback) throws RemoteException;

    public static abstract class Stub extends Binder implements IEnvironmentService {
        /**
         * A null binder gives null. A binder whose queryLocalInterface yields an
         * IEnvironmentService is used directly, so its calls skip marshalling. Any other binder,
         * including one in another process, is wrapped in a new Proxy2.
         */
        public static IEnvironmentService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("jp.co.welrirel.android.environmentservice.IEnvironmentService");
            if (iin == null || !(iin instanceof IEnvironmentService)) {
                return new Proxy2(obj);
            }
            return (IEnvironmentService) iin;
        }

        private static class Proxy2 implements IEnvironmentService {
            /**
             * Every call is sent through this binder, and asBinder hands back this binder rather
             * than the proxy.
             */
            private IBinder remote;

            Proxy2(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            /**
             * Transaction 5 carries the key and the default; the service decides whether to return
             * the default, and the reply holds a single int.
             */
            public int getIntValue(String key, int def) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token goes before the arguments so the receiving stub can check it
                    // first, as IEnvironmentCallback.Stub does with enforceInterface.
                    _data.writeInterfaceToken("jp.co.welrirel.android.environmentservice.IEnvironmentService");
                    _data.writeString(key);
                    _data.writeInt(def);
                    this.remote.transact(5, _data, _reply, 0);
                    // readException rethrows any exception the service reported, so the return
                    // value is read only after a successful call.
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public long getLongValue(String key, long def) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("jp.co.welrirel.android.environmentservice.IEnvironmentService");
                    _data.writeString(key);
                    // Transaction 6 writes the default as a long and reads the result back as a
                    // long.
                    _data.writeLong(def);
                    this.remote.transact(6, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readLong();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean getBooleanValue(String key, boolean def) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result = false;
                try {
                    _data.writeInterfaceToken("jp.co.welrirel.android.environmentservice.IEnvironmentService");
                    _data.writeString(key);
                    // Booleans travel as ints: true is written as 1 and false as 0 under
                    // transaction 4. On the way back any non-zero int becomes true, so a reply of
                    // 2 also gives true.
                    _data.writeInt(def ? 1 : 0);
                    this.remote.transact(4, _data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        _result = true;
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public String getStringValue(String key) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("jp.co.welrirel.android.environmentservice.IEnvironmentService");
                    _data.writeString(key);
                    // Transaction 9 sends only the key with no default; readString gives null if
                    // the service wrote null.
                    this.remote.transact(9, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void setParameters(String key, String value, Bundle bundle) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("jp.co.welrirel.android.environmentservice.IEnvironmentService");
                    _data.writeString(key);
                    _data.writeString(value);
                    // For a null Bundle only the int 0 is written; otherwise 1 is written,
                    // followed by the Bundle's contents with flags 0. Transaction 3 reads back
                    // nothing beyond the exception header.
                    ParcelableWriter.writeParcelable(_data, bundle, 0);
                    this.remote.transact(3, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public String[] getStringArray(String key) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("jp.co.welrirel.android.environmentservice.IEnvironmentService");
                    _data.writeString(key);
                    this.remote.transact(10, _data, _reply, 0);
                    _reply.readException();
                    // createStringArray reads a length and then that many strings; a length of -1
                    // gives null, not an empty array.
                    return _reply.createStringArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Unlike the getters, this method declares no RemoteException; rethrow lets a
             * RemoteException or any other failure escape unchecked. Callers go through the
             * interface, which declares it, so they catch it (a dead service as DeadObjectException).
             */
            public int registerCallback(List keys, IEnvironmentCallback callback) {
                try {
                    Parcel _data = Parcel.obtain();
                    Parcel _reply = Parcel.obtain();
                    try {
                        _data.writeInterfaceToken("jp.co.welrirel.android.environmentservice.IEnvironmentService");
                        // writeStringList writes each element as a string. The callback is sent as
                        // a strong binder so the service can invoke onEvent on it across
                        // processes.
                        _data.writeStringList(keys);
                        _data.writeStrongInterface(callback);
                        this.remote.transact(1, _data, _reply, 0);
                        _reply.readException();
                        return _reply.readInt();
                    } finally {
                        _reply.recycle();
                        _data.recycle();
                    }
                } catch (Throwable thrown) {
                    // rethrow always throws, so this throw statement is never reached and only
                    // marks that the path ends.
                    throw rethrow(thrown);
                }
            }

            public void unregisterCallback(List keys, IEnvironmentCallback callback) {
                try {
                    Parcel _data = Parcel.obtain();
                    Parcel _reply = Parcel.obtain();
                    try {
                        _data.writeInterfaceToken("jp.co.welrirel.android.environmentservice.IEnvironmentService");
                        _data.writeStringList(keys);
                        _data.writeStrongInterface(callback);
                        // Transaction 2 uses the same argument layout as registerCallback, keys
                        // then callback binder; nothing beyond the exception header is read back.
                        this.remote.transact(2, _data, _reply, 0);
                        _reply.readException();
                    } finally {
                        _reply.recycle();
                        _data.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            // Rethrows any throwable, including checked ones, without declaring it.
            @SuppressWarnings("unchecked")
            private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                // The cast is unchecked, so at run time the same throwable object propagates with
                // its own type and stack trace.
                throw (T) thrown;
            }
        }
    }

    abstract class ParcelableWriter {
        private static void writeParcelable(Parcel dest, Parcelable val, int flags) {
            // A reader must check this leading int before calling a creator: 1 means the object's
            // data follows, and 0 alone stands for null.
            if (val != null) {
                dest.writeInt(1);
                val.writeToParcel(dest, flags);
                return;
            }
            dest.writeInt(0);
        }
    }
}
