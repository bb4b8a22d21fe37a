/*
 * Declares the operations a database implementation supplies: transactions, statement compilation,
 * SQL execution with or without arguments, queries built from a BindableQuery (optionally
 * cancellable through a CancellationSignal), and path, open-state and attached-database
 * inspection.
 */
package sqlite;

import android.database.Cursor;
import android.os.CancellationSignal;

import java.io.Closeable;
import java.util.List;

public interface SupportDatabase extends Closeable {

    void beginTransaction();

    SQLiteStatement2 compileStatement(String str);

    void endTransaction();

    void execSQL(String str, Object[] objArr);

    void execSQLNoArgs(String str);

    List getAttachedDbs();

    String getPath();

    boolean inTransaction();

    boolean isOpen();

    Cursor query(BindableQuery query);

    Cursor rawQuery(String str);

    Cursor queryWithSignal(BindableQuery query, CancellationSignal signal);

    void setTransactionSuccessful();

}
