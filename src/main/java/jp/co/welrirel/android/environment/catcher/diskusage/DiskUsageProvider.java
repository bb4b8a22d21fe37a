/*
 * Stores disk-usage history in a SQLite table named diskusagehistory and exposes it through the
 * SqliteContentProvider base class. The overrides here give that class the table name, the content
 * URI and the database handles. The helper is built in onCreate, so the database accessors depend
 * on it having run. Inserts also notify observers of the row URI the base class returns.
 */
package jp.co.welrirel.android.environment.catcher.diskusage;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import app.renrino.SqliteContentProvider;
import jp.co.welrirel.android.environment.db.contact.DiskUsage;

public class DiskUsageProvider extends SqliteContentProvider{
    private DatabaseHelper helper;
    
    private static class DatabaseHelper extends SQLiteOpenHelper{
        
        private static final String DISK_USAGE_DB = "diskusagehistory.db";
        private static final int DATABASE_VERSION = 1;
        
        public DatabaseHelper(Context context) {
            super(context, DISK_USAGE_DB , null, DATABASE_VERSION);
        }
        
        @Override
        public void onCreate(SQLiteDatabase db) {
            StringBuilder sb = new StringBuilder();
            sb.append("create table diskusagehistory (");
            sb.append("TIMESTAMP");
            // TIMESTAMP is the integer primary key, so two rows with the same millisecond
            // timestamp cannot coexist.
            sb.append(" integer primary key,");
            sb.append("INTERNALSD_MAX");
            sb.append(" integer,");
            sb.append("INTERNALSD_USED");
            sb.append(" integer,");
            sb.append("EXTERNALSD_MAX");
            sb.append(" integer,");
            sb.append("EXTERNALSD_USED");
            sb.append(" integer,");
            sb.append("STORAGE_STATUS");
            sb.append(" integer");
            sb.append(")");
            db.execSQL(sb.toString());
        }
        
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // An upgrade drops the table and rebuilds it empty, so all stored history is lost.
            db.execSQL("drop table diskusagehistory;");
            onCreate(db);
        }
    }

    @Override
    public SQLiteDatabase getReadableDatabase(){
        return helper.getReadableDatabase();
    }

    @Override
    public String getTableName() {
        return "diskusagehistory";
    }

    @Override
    public Uri getContentUri() {
        return DiskUsage.URI;
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        return helper.getWritableDatabase();
    }
    @Override
    public String getType( Uri uri ){
        // Returns the same directory MIME type for every URI passed in.
        return "vnd.android.cursor.dir/" + "vnd.emopar.diskusagehistory";
    }
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        uri = super.insert(uri, values);
        // Notifies on the URI the base class returned, not on the one passed in.
        getContext().getContentResolver().notifyChange(uri, null);
        return uri;
    }

    @Override
    public boolean onCreate() {
        helper = new DatabaseHelper( getContext() );
        return true;
    }
}
