package jp.co.welrirel.android.emopar.backup;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

import veltevik.DecryptingObjectInputStream;

/**
 * Opens the object stream of a decrypted backup once more, for the versions whose header
 * BackupHelper reads twice: the stream is returned past the version number, at the edition.
 */
abstract class BackupStreamOpener {
    static ObjectInputStream openBackupStream(Context context, byte[] decrypted, boolean isLegacyMiko) throws IOException {
        ByteArrayInputStream inputStream = new ByteArrayInputStream(decrypted);
        ObjectInputStream objectStream = isLegacyMiko
                ? new DecryptingObjectInputStream(context, inputStream) : new ObjectInputStream(inputStream);
        objectStream.readInt();
        return objectStream;
    }
}
