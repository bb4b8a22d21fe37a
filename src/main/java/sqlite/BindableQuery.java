package sqlite;

// A more generic interface for providing raw SQL to a [SupportDatabase].
public interface BindableQuery {
    /**
     * Implementations push their arguments onto obj; SimpleSQLiteQuery binds nothing when its
     * arguments are null.
     */
    void bindTo(SQLiteProgram2 obj);

    String getSql();
}
