/*
 * Keeps the voice recognition history in one SQLite database, opened through a single shared
 * helper and given its one table on first open.
 */
package voice.history;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The voice recognition history database: one row a recognition, with its time (epoch
 * milliseconds), result and input volume.
 */
class DatabaseHelper extends SQLiteOpenHelper {
    private static DatabaseHelper instance;

    private DatabaseHelper(Context context) {
        super(context, "voicerecog_history.db", null, 1);
    }

    static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // The application context lets the shared helper outlive whichever component asked for
            // it first.
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The autoincrement _id keeps row ids rising without reuse; time, result and volume are
        // plain integer columns.
        db.execSQL("create table voicerecog_history (_id integer primary key autoincrement,"
                + "time integer,result integer,volume integer)");
    }

    /**
     * The helper's version is 1, and this method leaves the database as it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
