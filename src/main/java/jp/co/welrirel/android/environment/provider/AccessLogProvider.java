/*
 * Exposes an SQLite access-log table through the SqliteContentProvider base class. The overrides
 * below hand that base class the database, the table name "log" and the content URI. The nested
 * helper creates the table along with a trigger that caps its size.
 */
package jp.co.welrirel.android.environment.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import app.renrino.SqliteContentProvider;
import jp.co.welrirel.android.environment.db.contact.AccessLogColumns;

public class AccessLogProvider extends SqliteContentProvider {

    static class AccessLogDatabaseHelper extends SQLiteOpenHelper {
        // Keeps only the newest 5000 log rows
        private static String triggerSql = "CREATE TRIGGER trigger_delete_log "
                + "AFTER INSERT ON log "
                + "BEGIN DELETE  FROM log "
                + "WHERE _id <  (SELECT _id FROM log ORDER BY _id DESC LIMIT 1 OFFSET 4999); "
                + "END";

        public AccessLogDatabaseHelper(Context context) {
            super(context, "accesslog.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE log (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                     + "timestamp INTEGER, datatype TEXT, eventtype INTEGER, alarm INTEGER, notes TEXT)");
            db.execSQL(triggerSql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private AccessLogDatabaseHelper helper;

    @Override
    public SQLiteDatabase getReadableDatabase() {
        return helper.getReadableDatabase();
    }

    @Override
    public String getTableName() {
        return "log";
    }

    @Override
    public Uri getContentUri() {
        return AccessLogColumns.URI_LOG;
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        return helper.getWritableDatabase();
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd.emopar.accesslog";
    }

    @Override
    public boolean onCreate() {
        // Only builds the helper; the database file is opened on the first getReadableDatabase or
        // getWritableDatabase call.
        helper = new AccessLogDatabaseHelper(getContext());
        return true;
    }
}
