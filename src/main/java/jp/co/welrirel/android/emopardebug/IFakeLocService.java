/*
 * Binder interface through which a client queries and controls a location simulation in another
 * component. Stub.asInterface returns the local implementation when the binder lives in the same
 * process. Otherwise it returns a Proxy2 that packs each call into a Parcel, sends it with a fixed
 * transaction code, and unpacks the reply. ParcelUtil provides the null-aware encoding used for
 * the Location argument.
 */
package jp.co.welrirel.android.emopardebug;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IFakeLocService extends android.os.IInterface {

	public boolean isActive() throws android.os.RemoteException;
	public boolean isSimulating() throws android.os.RemoteException;
	public void setLocation(Location location) throws RemoteException;
	public void stop() throws android.os.RemoteException;

	/**
	 * Binder-side base class; asInterface() wraps a remote binder in a proxy.
	 */
	public abstract static class Stub extends android.os.Binder implements jp.co.welrirel.android.emopardebug.IFakeLocService {

		/**
		 * Client-side proxy. Each call writes the interface descriptor first so the receiving side
		 * can check it. The transaction codes are 1 for setLocation, 2 for stop, 3 for isActive
		 * and 4 for isSimulating, and the receiver must use the same numbers. Both parcels are
		 * recycled in finally, even when transact or readException throws.
		 */
		private static class Proxy2 implements jp.co.welrirel.android.emopardebug.IFakeLocService {
			private android.os.IBinder remote;
			Proxy2(android.os.IBinder remote) {
				this.remote = remote;
			}

			public android.os.IBinder asBinder() {
				return remote;
			}

			public boolean isSimulating() throws android.os.RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("jp.co.welrirel.android.emopardebug.IFakeLocService");
					remote.transact(4, _data, _reply, 0);
					// readException rethrows any exception the remote side recorded before the
					// result is read. The boolean arrives as an int, and any nonzero value means
					// true.
					_reply.readException();
					return 0 != _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
			public boolean isActive() throws android.os.RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("jp.co.welrirel.android.emopardebug.IFakeLocService");
					remote.transact(3, _data, _reply, 0);
					_reply.readException();
					return 0 != _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
			public void stop() throws android.os.RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("jp.co.welrirel.android.emopardebug.IFakeLocService");
					remote.transact(2, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
			public void setLocation(Location location) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("jp.co.welrirel.android.emopardebug.IFakeLocService");
					// The Location is preceded by a presence flag, so a null location is sent as a
					// single int 0 with no further data.
					ParcelUtil.writeParcelable(_data, location, 0);
					remote.transact(1, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}

		/**
		 * Returns the interface of IFakeLocService
		 */
		public static jp.co.welrirel.android.emopardebug.IFakeLocService asInterface(android.os.IBinder obj) {
			// A null binder yields null rather than a proxy.
			if((obj == null)){
				return null;
			}
			android.os.IInterface iin = obj.queryLocalInterface("jp.co.welrirel.android.emopardebug.IFakeLocService");
			// A binder in the same process hands back its own implementation directly, so calls
			// skip parcel marshalling.
			if(((iin != null) && (iin instanceof jp.co.welrirel.android.emopardebug.IFakeLocService))){
				return ((jp.co.welrirel.android.emopardebug.IFakeLocService) iin);
			}
			return new Proxy2(obj);
		}
	}

	/**
	 * Provide utility methods for IFakeLocService
	 */
	public abstract static class ParcelUtil {

		// Writes a presence flag, followed by the parcelable when it is not null
		private static void writeParcelable(Parcel dest, Parcelable parcelable, int flags) {
			// The receiving side must read this int before deciding whether a Location follows.
			// flags is passed to writeToParcel unchanged.
			if(parcelable != null) {
				dest.writeInt(1);
				parcelable.writeToParcel(dest, flags);
			} else {
				dest.writeInt(0);
			}
		}
	}
}
