/*
 * Creates and versions the musiccount database through a process-wide helper instance.
 */
package music.count;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MusicCountDbHelper extends SQLiteOpenHelper {
    private static final String CREATE_TBL = "create table musiccount (_id integer primary key autoincrement,"
            + "ARTIST text,TITLE text,COUNT integer" + ")";
    private static final String DB_NAME = "musicdb.db";
    private static final int DB_VERSION = 1;
    private static MusicCountDbHelper hp = null;

    private MusicCountDbHelper(Context ctx) {
        super(ctx, DB_NAME, null, DB_VERSION);
    }

    /**
     * Synchronized so concurrent first calls build only one helper.
     */
    public static synchronized MusicCountDbHelper getInstance(Context ctx) {
        if (null == hp) {
            hp = new MusicCountDbHelper(ctx);
        }
        return hp;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TBL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading drops the table and recreates it empty, discarding all stored counts.
        db.execSQL("drop table musiccount;");
        onCreate(db);
    }

}
