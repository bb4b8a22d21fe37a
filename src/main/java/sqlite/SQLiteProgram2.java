/*
 * Binds typed values to a compiled SQL program's parameters, indexed from 1 by SimpleSQLiteQuery.
 */
package sqlite;

import java.io.Closeable;

public interface SQLiteProgram2 extends Closeable {
    void bindBlob(int i, byte[] bArr);

    void bindDouble(int i, double d);

    void bindLong(int i, long j);

    void bindNull(int i);

    void bindString(int i, String str);
}
