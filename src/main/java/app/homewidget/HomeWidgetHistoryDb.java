/*
 * SQLite helper for the file "homewidget_history.db" at schema version 1, shared through a lazily
 * created single instance. It defines one history table of time, name and action rows, and a
 * trigger that keeps only the 100 newest rows by _id.
 */
package app.homewidget;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class HomeWidgetHistoryDb extends SQLiteOpenHelper{
    /**
     * Created on the first getInstance call using that call's context; contexts passed later are
     * ignored.
     */
    private static HomeWidgetHistoryDb homeWidgetHistoryDb;

    private HomeWidgetHistoryDb(Context context) {
        super(context, "homewidget_history.db", null, 1);
    }

    static HomeWidgetHistoryDb getInstance(Context context) {
        if (homeWidgetHistoryDb == null) {
            homeWidgetHistoryDb = new HomeWidgetHistoryDb(context);
        }
        return homeWidgetHistoryDb;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table homewidget_history (_id integer primary key autoincrement,time integer,name string,action string)");
        // After each insert, the subquery picks the 100th-newest _id and deletes every older row.
        // Example: with ids 1 to 101, the 100th-newest is 2, so id 1 is deleted. With fewer than
        // 100 rows, the subquery yields NULL and nothing is deleted.
        db.execSQL("CREATE TRIGGER LIMIT_TABLE_SIZE AFTER INSERT ON homewidget_history BEGIN " +
                "DELETE " +
                " FROM homewidget_history " +
                "WHERE _id <" +
                "  (SELECT _id FROM homewidget_history ORDER BY _id DESC LIMIT 1 OFFSET 99); " +
                "END");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
