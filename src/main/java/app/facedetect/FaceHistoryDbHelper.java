/*
 * Opens face_detect_history.db at schema version 1 and creates its table together with a trigger
 * that trims old rows after each insert.
 */
package app.facedetect;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class FaceHistoryDbHelper extends SQLiteOpenHelper {
    private static FaceHistoryDbHelper instance;

    /**
     * The instance is created on the first call with that call's Context and reused afterwards, so
     * later Context arguments are ignored.
     */
    static FaceHistoryDbHelper getInstance(Context ctx) {
        if (instance == null) {
            instance = new FaceHistoryDbHelper(ctx);
        }
        return instance;
    }

    private FaceHistoryDbHelper(Context context) {
        super(context, "face_detect_history.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The trigger deletes ids below the 500th-newest id. With fewer than 500 rows the subquery
        // is NULL, _id < NULL is never true, and nothing is deleted.
        db.execSQL("create table face_detect_history (" + "_id integer primary key autoincrement," + "time integer," + "width numeric," + "height numeric," + "level numeric)");
        // Keeps only the newest 500 rows
        db.execSQL("CREATE TRIGGER LIMIT_TABLE_SIZE AFTER INSERT ON face_detect_history BEGIN DELETE  FROM face_detect_history WHERE _id <  (SELECT _id FROM face_detect_history ORDER BY _id DESC LIMIT 1 OFFSET 499); END");
    }

    /**
     * Does nothing, so raising the version leaves existing tables unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
