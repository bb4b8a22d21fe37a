package allelia.history;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database that AlleLiaHistoryDao reads and writes: one table allelia_history of
 * time, action and name rows.
 */
class Catcher extends SQLiteOpenHelper {
    private static Catcher instance;

    private Catcher(Context context) {
        super(context, "allelia_history.db", null, 1);
    }

    /**
     * Created on the first call and reused afterwards.
     */
    static synchronized Catcher getInstance(Context context) {
        if (instance == null) {
            instance = new Catcher(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table allelia_history (_id integer primary key autoincrement,time integer,name string,action string)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
