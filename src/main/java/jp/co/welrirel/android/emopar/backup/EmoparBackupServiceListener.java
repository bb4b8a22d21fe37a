/*
 * Binder interface for the two callbacks the backup service sends: onProgress(progress, total) and
 * onResult(result). Stub is the receiving side; it decodes transaction 1 or 2 from a Parcel and
 * calls the matching method. Proxy2 is the sending side; it writes the interface token and the
 * ints in the same order and blocks on transact until the reply arrives. asInterface returns the
 * local object when the binder lives in this process and otherwise wraps the binder in Proxy2.
 */
package jp.co.welrirel.android.emopar.backup;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface EmoparBackupServiceListener extends IInterface {
  /**
   * Local-side IPC implementation stub class.
   */
  public static abstract class Stub extends Binder implements
      EmoparBackupServiceListener {
    public Stub() {
      // Registers this object under the descriptor, so queryLocalInterface on it returns the
      // object itself.
      this.attachInterface(this, "jp.co.welrirel.android.emopar.backup.EmoparBackupServiceListener");
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags)
        throws RemoteException {
      // Codes and argument order match Proxy2: 1 is onProgress(progress, total), 2 is onResult.
      switch (code) {
        case 1:
          // Rejects a parcel whose token does not match the descriptor; the ints are read in the
          // order they were written, progress and then total.
          data.enforceInterface("jp.co.welrirel.android.emopar.backup.EmoparBackupServiceListener");
          this.onProgress(data.readInt(), data.readInt());
          reply.writeNoException();
          return true;
        case 2:
          data.enforceInterface("jp.co.welrirel.android.emopar.backup.EmoparBackupServiceListener");
          this.onResult(data.readInt());
          reply.writeNoException();
          return true;
        // Answers this query with the descriptor string and reads nothing from data.
        case 1598968902:
          reply.writeString("jp.co.welrirel.android.emopar.backup.EmoparBackupServiceListener");
          return true;
        default:
          return super.onTransact(code, data, reply, flags);
      }
    }

    public static EmoparBackupServiceListener asInterface(final IBinder obj) {
      if (obj == null) {
        return null;
      }
      final IInterface iin = obj
          .queryLocalInterface("jp.co.welrirel.android.emopar.backup.EmoparBackupServiceListener");
      // In-process callers get the object directly and skip parceling; any other binder goes
      // through Proxy2.
      if (iin != null && iin instanceof EmoparBackupServiceListener) {
        return (EmoparBackupServiceListener) iin;
      }
      return new Proxy2(obj);
    }

    private static class Proxy2 implements EmoparBackupServiceListener {
      private IBinder mRemote;

      Proxy2(final IBinder remote) {
        this.mRemote = remote;
      }

      public IBinder asBinder() {
        return this.mRemote;
      }

      @Override
      public void onProgress(final int progress, final int total)
          throws RemoteException {
        // Parcels come from a pool, so both are recycled in finally even when transact or
        // readException throws.
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        try {
          data
              .writeInterfaceToken("jp.co.welrirel.android.emopar.backup.EmoparBackupServiceListener");
          data.writeInt(progress);
          data.writeInt(total);
          // Flags 0 makes a two-way call that waits for the receiver; readException rethrows any
          // exception the receiver wrote into the reply.
          this.mRemote.transact(1, data, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void onResult(final int result) throws RemoteException {
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        try {
          data
              .writeInterfaceToken("jp.co.welrirel.android.emopar.backup.EmoparBackupServiceListener");
          data.writeInt(result);
          // Same pattern as onProgress, with code 2 and a single int.
          this.mRemote.transact(2, data, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

    }

  }

  public void onProgress(int progress, int total) throws RemoteException;

  public void onResult(int result) throws RemoteException;

}
