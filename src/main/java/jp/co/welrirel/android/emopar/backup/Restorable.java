package jp.co.welrirel.android.emopar.backup;

import android.content.Context;

import java.io.Serializable;

import app.character.CharacterFormatException;

/**
 * One backed-up record. Records are written to the backup file by serialization and, on restore,
 * read back and written to their database or settings file by restoreToDB.
 */
public interface Restorable extends Serializable {
    void restoreToDB(Context context) throws CharacterFormatException;
}
