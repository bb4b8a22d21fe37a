/*
 * Declares a Binder service interface with three calls and a client-side stub. asInterface returns
 * the in-process implementation when the binder has one under the descriptor; otherwise it wraps
 * the binder in a proxy. The proxy marshals each call into a Parcel, sends it with a fixed code (2
 * warmup, 3 newSession, 4 mayLaunchUrl) and waits. It then reads an exception marker, followed by
 * an int result where nonzero means true.
 */
package browser.customtabs;

import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface CustomTabsService extends IInterface
{

    boolean mayLaunchUrl(CustomTabsCallback callback, Uri uri, Bundle extras, List otherLikelyUrls) throws RemoteException;

    boolean newSession(CustomTabsCallback callback) throws RemoteException;

    boolean warmup(long flags) throws RemoteException;

    static abstract class ServiceStub extends Binder implements CustomTabsService
    {

        /**
         * A null binder gives null. A local object that implements this interface is returned as
         * is, so calls skip marshalling.
         */
        public static CustomTabsService asInterface(IBinder obj)
        {
            if (obj == null)
            {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("android.support.customtabs.ICustomTabsService");
            // The instanceof check keeps an unrelated local object from being cast. Such a binder
            // falls through to a proxy.
            if (iin != null && (iin instanceof CustomTabsService))
            {
                return (CustomTabsService)iin;
            } else
            {
                return new ServiceProxy(obj);
            }
        }

        /**
         * Each proxy method takes two pooled Parcels and writes the token and then the arguments.
         * It calls transact with flags 0, which blocks until the reply arrives. The finally block
         * recycles both Parcels, even when transact or readException throws.
         */
        private static class ServiceProxy
            implements CustomTabsService
        {

            public IBinder asBinder()
            {
                return mRemote;
            }

            public boolean mayLaunchUrl(CustomTabsCallback callback, Uri url, Bundle extras, List otherLikelyBundles)
                throws RemoteException
            {
                android.os.Parcel data = Parcel.obtain();
                android.os.Parcel reply = Parcel.obtain();
                boolean mayLaunch = false;
                try
                {
                    data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
                    // A null callback is sent as a null binder. Otherwise the callback's binder is
                    // sent, so the remote side can call back into it.
                    data.writeStrongBinder(callback == null ? null : callback.asBinder());
                    // Nullable parcelables use the same flag convention the callback stub reads: 1
                    // followed by the contents, or 0 alone.
                    if (url != null)
                    {
                        data.writeInt(1);
                        url.writeToParcel(data, 0);
                    } else
                    {
                        data.writeInt(0);
                    }
                    if (extras != null)
                    {
                        data.writeInt(1);
                        extras.writeToParcel(data, 0);
                    } else
                    {
                        data.writeInt(0);
                    }
                    // writeTypedList writes the element count and then each element as a
                    // Parcelable; a null list is written as count -1.
                    data.writeTypedList(otherLikelyBundles);
                    mRemote.transact(4, data, reply, 0);
                    // readException rethrows any exception the remote side reported. This must
                    // come before the result int, because the marker precedes it in the reply.
                    reply.readException();
                    mayLaunch = reply.readInt() != 0;
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
                return mayLaunch;
            }

            public boolean newSession(CustomTabsCallback callback)
                throws RemoteException
            {
                android.os.Parcel data = Parcel.obtain();
                android.os.Parcel reply = Parcel.obtain();
                boolean canWarmup = false;
                try
                {
                    data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
                    data.writeStrongBinder(callback == null ? null : callback.asBinder());
                    mRemote.transact(3, data, reply, 0);
                    reply.readException();
                    canWarmup = reply.readInt() != 0;
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
                return canWarmup;
            }

            public boolean warmup(long flags)
                throws RemoteException
            {
                android.os.Parcel data = Parcel.obtain();
                android.os.Parcel reply = Parcel.obtain();
                boolean warmup = false;
                try
                {
                    data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
                    // The flags go across as a full 64-bit long.
                    data.writeLong(flags);
                    mRemote.transact(2, data, reply, 0);
                    reply.readException();
                    warmup = reply.readInt() != 0;
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
                return warmup;
            }

            /**
             * asBinder returns this remote binder, so passing the proxy back through Binder refers
             * to the same remote object.
             */
            private IBinder mRemote;

            ServiceProxy(IBinder binder)
            {
                mRemote = binder;
            }
        }

    }

}
