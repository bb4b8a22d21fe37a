/*
 * Extends a bindable program with insert and update/delete execution calls.
 */
package sqlite;

public interface SQLiteStatement2 extends SQLiteProgram2 {
    long executeInsert();

    int executeUpdateDelete();
}
