/*
 * Opens planner_history.db at version 1 through one shared SQLiteOpenHelper. On creation it builds
 * the table and a trigger that prunes old rows after every insert.
 */
package app.planner;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PlannerHistoryOpenHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "planner_history.db";
    private static final int DATABASE_VERSION = 1;

    private static PlannerHistoryOpenHelper instance;

    private PlannerHistoryOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Package-private. The first context passed builds the shared helper, and later contexts are
     * ignored.
     */
    static PlannerHistoryOpenHelper getInstance(Context context) {
        if (instance == null) {
            instance = new PlannerHistoryOpenHelper(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        final StringBuilder sql = new StringBuilder();
        sql.append("create table planner_history (");

        sql.append("_id integer primary key autoincrement,");
        sql.append("date datetime,");
        sql.append("name text,");
        sql.append("type text");

        sql.append(");");

        db.execSQL(sql.toString());

        // 履歴は10日間保持、それより古いデータは削除する
        StringBuilder trigger = new StringBuilder();
        // Pruning runs inside SQLite on each insert and compares the stored date with local time
        // minus ten days, so removing rows by age needs no separate cleanup call.
        trigger.append("CREATE TRIGGER LIMIT_TABLE_SIZE ");
        trigger.append("AFTER INSERT ON planner_history ");
        trigger.append("BEGIN ");
        trigger.append("DELETE  FROM planner_history ");
        trigger.append("WHERE date < DATETIME('now', '-");
        trigger.append(10);
        trigger.append(" day', 'localtime'); ");
        trigger.append("END");
        db.execSQL(trigger.toString());
    }

    /**
     * Empty, so raising DATABASE_VERSION would leave the existing table and trigger unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
