/*
 * Pairs a SQL string with an optional argument array and binds those arguments to any
 * SQLiteProgram2 when bindTo is called; a null array binds nothing.
 */
package sqlite;

public final class SimpleSQLiteQuery implements BindableQuery {
    private final Object[] bindArgs;
    private final String sql;

    public SimpleSQLiteQuery(String query, Object[] bindArgs) {
        this.sql = query;
        this.bindArgs = bindArgs;
    }

    public SimpleSQLiteQuery(String str) {
        this(str, null);
    }

    /**
     * Maps Java types to SQLite bindings: Float widens to double, Integer, Short and Byte widen to
     * long, Boolean binds 1 or 0, and any other type, e.g. a Character, throws
     * IllegalArgumentException.
     */
    private static void bindArgument(SQLiteProgram2 program, int i, Object obj) {
        if (obj == null) {
            program.bindNull(i);
        } else if (obj instanceof byte[]) {
            program.bindBlob(i, (byte[]) obj);
        } else if (obj instanceof Float) {
            program.bindDouble(i, ((Float) obj).floatValue());
        } else if (obj instanceof Double) {
            program.bindDouble(i, ((Double) obj).doubleValue());
        } else if (obj instanceof Long) {
            program.bindLong(i, ((Long) obj).longValue());
        } else if (obj instanceof Integer) {
            program.bindLong(i, ((Integer) obj).intValue());
        } else if (obj instanceof Short) {
            program.bindLong(i, ((Short) obj).shortValue());
        } else if (obj instanceof Byte) {
            program.bindLong(i, ((Byte) obj).byteValue());
        } else if (obj instanceof String) {
            program.bindString(i, (String) obj);
        } else if (obj instanceof Boolean) {
            program.bindLong(i, ((Boolean) obj).booleanValue() ? 1L : 0L);
        } else {
            throw new IllegalArgumentException("Cannot bind " + obj + " at index " + i + " Supported types: null, byte[], float, double, long, int, short, byte, string");
        }
    }

    @Override
    public String getSql() {
        return this.sql;
    }

    @Override
    public void bindTo(SQLiteProgram2 statement) {
        bindAll(statement, this.bindArgs);
    }

    /**
     * Parameters are 1-based, so array slot 0 binds at index 1; e.g. {"a", 5} calls bindString(1,
     * "a") then bindLong(2, 5).
     */
    public static void bindAll(SQLiteProgram2 program, Object[] objArr) {
        if (objArr == null) {
            return;
        }
        int length = objArr.length;
        int i = 0;
        while (i < length) {
            int i2 = i + 1;
            bindArgument(program, i2, objArr[i]);
            i = i2;
        }
    }
}
