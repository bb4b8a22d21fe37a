/*
 * Opens the speak count database at version 1, creating the open_history table and a trigger that
 * caps it at 3000 rows.
 */
package app.history2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SpeakCountHistoryHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "speakcounthistory.db";
    private static SpeakCountHistoryHelper mInstance;
    private static String triggerSql;

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    static {
        // After each insert, deletes rows whose _id is below the 3000th newest _id. With ids 1 to
        // 3001, OFFSET 2999 selects id 2, so id 1 is removed; with fewer than 3000 rows the
        // subquery is empty and nothing is deleted.
        triggerSql = "CREATE TRIGGER SPEAK_COUNT_HISTORY_LIMIT_SIZE_TRIGGER AFTER INSERT ON open_history BEGIN DELETE  FROM open_history WHERE _id <  (SELECT _id FROM open_history ORDER BY _id DESC LIMIT 1 OFFSET 2999); END";
    }

    private SpeakCountHistoryHelper(Context context) {
        super(context, DATABASE_NAME, null, 1);
    }

    /**
     * Lazily creates one shared helper from the first context passed in.
     */
    public static SpeakCountHistoryHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new SpeakCountHistoryHelper(context);
        }
        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table open_history (_id integer primary key autoincrement,time integer);");
        db.execSQL(triggerSql);
    }
}
