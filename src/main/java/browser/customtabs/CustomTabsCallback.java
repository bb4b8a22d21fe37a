/*
 * Declares a Binder callback interface with five notifications, plus an abstract stub that
 * receives incoming transactions and turns each one into a call to one of those methods. The
 * stub's transaction codes and argument order must match whatever side writes the calls. A
 * nullable Bundle or Uri travels as an int flag, where 0 means null, followed by the object's
 * contents only when the flag is nonzero.
 */
package browser.customtabs;

import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface CustomTabsCallback extends IInterface
{

    void notifyBundle(Bundle extras);

    void notifyEvent(int eventType, Bundle extras);

    void notifyExtra(String extraType, Bundle extras);

    void notifyMessage(String eventType, Bundle extras);

    void notifyValidation(int relationship, Uri originAndScope, boolean result, Bundle extras);

    static abstract class CallbackStub extends Binder implements CustomTabsCallback
    {

        public IBinder asBinder()
        {
            return this;
        }

        /**
         * Each handled case checks the interface token first, then reads the arguments in the
         * sender's write order, then writes an empty no-exception reply and returns true. Codes it
         * does not handle go to Binder's default handling.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code)
            {
            case 2:
                data.enforceInterface("android.support.customtabs.ICustomTabsCallback");
                notifyEvent(data.readInt(), data.readInt() == 0 ? null : Bundle.CREATOR.createFromParcel(data));
                reply.writeNoException();
                return true;

            case 3:
                data.enforceInterface("android.support.customtabs.ICustomTabsCallback");
                notifyMessage(data.readString(), data.readInt() == 0 ? null : Bundle.CREATOR.createFromParcel(data));
                reply.writeNoException();
                return true;

            case 4:
                data.enforceInterface("android.support.customtabs.ICustomTabsCallback");
                notifyBundle(data.readInt() == 0 ? null : Bundle.CREATOR.createFromParcel(data));
                reply.writeNoException();
                return true;

            case 5:
                data.enforceInterface("android.support.customtabs.ICustomTabsCallback");
                notifyExtra(data.readString(), data.readInt() == 0 ? null : Bundle.CREATOR.createFromParcel(data));
                reply.writeNoException();
                return true;

            case 6:
                data.enforceInterface("android.support.customtabs.ICustomTabsCallback");
                // Java evaluates arguments left to right, so the reads run in this order: int
                // relationship, flagged Uri, boolean as int (any nonzero value is true), flagged
                // Bundle.
                notifyValidation(data.readInt(), data.readInt() == 0 ? null : Uri.CREATOR.createFromParcel(data), data.readInt() != 0, data.readInt() == 0 ? null : Bundle.CREATOR.createFromParcel(data));
                reply.writeNoException();
                return true;

            // This is Binder's interface query transaction, answered with the descriptor so the
            // caller can check which interface it has reached.
            case 1598968902:
                reply.writeString("android.support.customtabs.ICustomTabsCallback");
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * attachInterface registers this object under the descriptor, so queryLocalInterface in
         * the same process returns it directly instead of a proxy.
         */
        public CallbackStub()
        {
            attachInterface(this, "android.support.customtabs.ICustomTabsCallback");
        }
    }

}
