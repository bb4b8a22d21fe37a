/*
 * Registers a finance provider whose data operations store and return nothing: delete and update
 * report 0 rows, query returns null, and insert only opens the database before returning null. The
 * helper creates no table. Opening a finance.db older than version 3 runs onUpgrade, which drops
 * any finance table and puts nothing in its place.
 */
package jp.co.welrirel.android.environment.catcher.finance;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

/**
 * Finance provider; its operations are stubs that store nothing.
 */
public class FinanceProvider extends ContentProvider {
  
  /** Database helper for finance.db. */
  private static class FinanceDbHelper extends SQLiteOpenHelper {
    
    private static final int DATABASE_VERSION = 3;
    
    public FinanceDbHelper(Context context) {
      super(context, "finance.db", null, DATABASE_VERSION);
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      String dropSql = "drop table if exists finance;";
      db.execSQL(dropSql);
    }
  }

  private static final UriMatcher uriMatcher;
  
  static {
    uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    uriMatcher.addURI("jp.co.welrirel.android.emopar.provider.finance", "finance", 1);
    uriMatcher.addURI("jp.co.welrirel.android.emopar.provider.finance", "rollback", 4);
  }
  
  private FinanceDbHelper dbHelper;
  
  @Override
  public int delete(Uri uri, String where, String[] selectionArgs) {
    // Reports 0 for every URI and selection without touching the database.
    int nDeleted = 0;
    return nDeleted;
  }
  
  @Override
  public String getType(Uri uri) {
    // Same MIME type for every URI.
    return "vnd.android.cursor.dir/vnd.emopar.finance";
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    // Opening the writable database creates finance.db or runs onUpgrade as needed; the handle is
    // discarded and the caller always gets null.
    dbHelper.getWritableDatabase();
    return null;
  }

  @Override
  public boolean onCreate() {
    dbHelper = new FinanceDbHelper(getContext());
    return true;
  }
  
  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
    // The caller receives null instead of a cursor for every URI.
    return null;
  }

  @Override
  public int update(Uri uri, ContentValues values, String where, String[] selectionArgs) {
    // Always 0; values and selection are ignored.
    int nUpdated = 0;
    return nUpdated;
  }
}
