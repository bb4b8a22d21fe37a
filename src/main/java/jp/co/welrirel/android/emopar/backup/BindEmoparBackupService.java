/*
 * Declares the binder interface of the backup service: start a backup or restore with a callback
 * listener, cancel, and poll the running, finished and status state. Stub unpacks each incoming
 * transaction by its code, reads the arguments in a fixed order and calls the matching abstract
 * method. It then writes the no-exception header and any return value into the reply.
 */
package jp.co.welrirel.android.emopar.backup;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface BindEmoparBackupService extends IInterface {
    public void startBackup(String dbDirPath, EmoparBackupServiceListener listener);

    public void startRestore(String dbDirPath, String saltReq, EmoparBackupServiceListener listener);

    public void cancel() throws RemoteException;

    public boolean isRunning();

    public int queryStatus(String dbDirPath, String saltReq);

    public boolean isFinished();

    /**
     * Implementations extend Stub and supply the six methods; attachInterface records this object
     * under the descriptor string for that descriptor.
     */
    public static abstract class Stub extends Binder implements BindEmoparBackupService {
        public Stub() {
            this.attachInterface(this, "jp.co.welrirel.android.emopar.backup.BindEmoparBackupService");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flag) throws RemoteException {
            int res = 0;
            // For codes 1 through 16777215 the caller must have written the same descriptor first.
            // Codes outside that range, such as 1598968902, skip the check.
            if(code >= 1 && code <= 16777215) {
                data.enforceInterface("jp.co.welrirel.android.emopar.backup.BindEmoparBackupService");
            }

            switch(code) {
                // Arguments are read in the same order the caller wrote them: the path string,
                // then the listener binder, which Stub.asInterface turns into a listener.
                case 1:
                    this.startBackup(data.readString(),
                            EmoparBackupServiceListener.Stub.asInterface(
                                    data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 2:
                    // Restore reads two strings, the path and then saltReq, before the listener
                    // binder; swapping them on the caller side would pass the wrong values.
                    this.startRestore(data.readString(),
                            data.readString(),
                            EmoparBackupServiceListener.Stub.asInterface(
                                    data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 3:
                    this.cancel();
                    reply.writeNoException();
                    return true;
                case 4:
                    // Booleans go over the wire as an int, 1 for true and 0 for false.
                    boolean res2 = this.isRunning();
                    reply.writeNoException();
                    reply.writeInt(res2?1:0);
                    return true;
                case 5:
                    res = this.queryStatus(data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(res);
                    return true;
                case 6:
                    boolean finished = this.isFinished();
                    reply.writeNoException();
                    reply.writeInt(finished?1:0);
                    return true;
                // Answers with the descriptor string alone, with no exception header before it.
                case 1598968902:
                    reply.writeString("jp.co.welrirel.android.emopar.backup.BindEmoparBackupService");
                    return true;
                // Unknown codes fall through to Binder's default handling.
                default:
                    return super.onTransact(code, data, reply, flag);
            }
        }
    }
}
