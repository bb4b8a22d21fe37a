/*
 * Adapts a platform SQLiteProgram to SupportSQLiteProgram by passing each bind, clear and close
 * call unchanged to the wrapped program, with the same index and value.
 */
package R;

import androidx.sqlite.db.SupportSQLiteProgram;

import android.database.sqlite.SQLiteProgram;

class ProgramBinder implements SupportSQLiteProgram {
    /**
     * Receives every call. It is set once in the constructor and never replaced.
     */
    private final SQLiteProgram program;

    ProgramBinder(SQLiteProgram sqliteProgram) {
        this.program = sqliteProgram;
    }

    @Override
    public void bindLong(int index, long value) {
        this.program.bindLong(index, value);
    }

    @Override
    public void bindBlob(int index, byte[] value) {
        this.program.bindBlob(index, value);
    }

    @Override
    public void close() {
        // Closing the adapter closes the wrapped platform program itself.
        this.program.close();
    }

    @Override
    public void bindNull(int index) {
        this.program.bindNull(index);
    }

    @Override
    public void bindString(int index, String value) {
        this.program.bindString(index, value);
    }

    @Override
    public void bindDouble(int index, double value) {
        this.program.bindDouble(index, value);
    }

    @Override
    public void clearBindings() {
        this.program.clearBindings();
    }
}
