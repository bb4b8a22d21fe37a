/*
 * Adds the SupportSQLiteStatement execute and simple-query methods to the inherited bind
 * forwarding. Each one is passed straight to the same SQLiteStatement that the parent binds on.
 */
package R;

import androidx.sqlite.db.SupportSQLiteStatement;

import android.database.sqlite.SQLiteStatement;

class StatementWrapper extends ProgramBinder implements SupportSQLiteStatement {
    /**
     * A typed reference to the object also given to super, kept so the execute methods can reach
     * SQLiteStatement-only calls.
     */
    private final SQLiteStatement statement;

    StatementWrapper(SQLiteStatement sqliteStatement) {
        super(sqliteStatement);
        this.statement = sqliteStatement;
    }

    @Override
    public int executeUpdateDelete() {
        return this.statement.executeUpdateDelete();
    }

    @Override
    public long executeInsert() {
        return this.statement.executeInsert();
    }

    @Override
    public void execute() {
        this.statement.execute();
    }

    @Override
    public long simpleQueryForLong() {
        return this.statement.simpleQueryForLong();
    }

    @Override
    public String simpleQueryForString() {
        return this.statement.simpleQueryForString();
    }
}
