/*
 * Exposes the fortune table of fortune.db as a SqliteContentProvider, overriding the base class's
 * accessors for the database handles, table name and content URI. insert is overridden to add the
 * SignatureWhitelist caller check and a second URI path. Inserting to .../fortune adds a row and
 * notifies observers, while inserting to ROLLBACK_URI ends an open transaction without marking it
 * successful, which discards its writes. Any other URI throws SQLException.
 */
package jp.co.welrirel.android.environment.catcher.fortune;

import signature.SignatureWhitelist;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import app.renrino.SqliteContentProvider;

import jp.co.welrirel.android.environment.db.contact.Fortune;

/**
 * Content provider for the fortune table.
 */
public class FortuneProvider extends SqliteContentProvider {
  
  /** URI that ends the current transaction (rollback). */
  public static final Uri ROLLBACK_URI = Uri
      .parse("content://jp.co.welrirel.android.emopar.provider.fortune/rollback");
  
  /** Database helper for fortune.db. */
  private static class FortuneDbHelper extends SQLiteOpenHelper {
    
    /**
     * Raising this version makes onUpgrade drop the fortune table and recreate it empty.
     */
    private static final int DATABASE_VERSION = 1;
    
    public FortuneDbHelper(Context context) {
      super(context, "fortune.db", null, DATABASE_VERSION);
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
      // ID is an integer primary key and so is the rowid, which means the id that insert appends
      // to the URI equals this column.
      String sql = "create table fortune ("
                + "ID integer primary key,"
                + "DATE text,"
                + "DATEMILLIS integer,"
                + "CONSTELLATION text,"
                + "CONSTELLATION_NAME text,"
                + "TERM text,"
                + "RANKING integer,"
                + "TOTAL_FORTUNE_TEXT text,"
                + "TOTAL_FORTUNE_GRADE integer,"
                + "LOVE_FORTUNE_TEXT text,"
                + "LOVE_FORTUNE_GRADE integer,"
                + "MONEY_FORTUNE_TEXT text,"
                + "MONEY_FORTUNE_GRADE integer,"
                + "BUSINESS_FORTUNE_TEXT text,"
                + "BUSINESS_FORTUNE_GRADE integer)";
      db.execSQL(sql);
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      String dropSql = "drop table fortune;";
      db.execSQL(dropSql);
      onCreate(db);
    }
  }
  
  private static final UriMatcher uriMatcher;
  
  static {
    uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    // Match code 1 is the table path and 4 the rollback path; insert switches on these numbers.
    uriMatcher.addURI("jp.co.welrirel.android.emopar.provider.fortune", "fortune", 1);
    uriMatcher.addURI("jp.co.welrirel.android.emopar.provider.fortune", "rollback", 4);
  }
  
  private FortuneDbHelper dbHelper;

  @Override
  public SQLiteDatabase getReadableDatabase() {
    return dbHelper.getReadableDatabase();
  }

  @Override
  public String getTableName() {
    return "fortune";
  }

  @Override
  public Uri getContentUri() {
    return Fortune.URI;
  }

  @Override
  public SQLiteDatabase getWritableDatabase() {
    return dbHelper.getWritableDatabase();
  }
  
  @Override
  public String getType(Uri uri) {
    return "vnd.android.cursor.dir/vnd.emopar.fortune";
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    // SQLiteOpenHelper returns the same open instance on each call, so db here and the handle used
    // for the insert below are one object.
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    
    if (!SignatureWhitelist.isTrustedCaller(getContext(), this)) {
        throw new SecurityException();
    }
    
    switch (uriMatcher.match(uri)) {
    case 1:
      {
        long nRowID = dbHelper.getWritableDatabase().insert("fortune", null, values);
        // -1 means the insert failed; control then breaks out and the SQLException below is
        // thrown.
        if (nRowID != -1) {
          Uri accountStatusUri = Uri.withAppendedPath(uri, String.valueOf(nRowID));
          // Observers are notified on the new row's URI, e.g. .../fortune/12, not on the table
          // URI.
          getContext().getContentResolver().notifyChange(accountStatusUri, null);
          return accountStatusUri;
        }
      }
      break;
    case 4: {
      // Ending without setTransactionSuccessful rolls back the pending transaction, if any.
      if (db.inTransaction()) {
        db.endTransaction();
      }
    }
    return null;
    default:
      // Unmatched URIs fail before any write.
      throw new SQLException("Invalid URI. " + uri);
    }
    throw new SQLException("Faild to insert " + uri + " " + values);
  }
  
  @Override
  public boolean onCreate() {
    dbHelper = new FortuneDbHelper(getContext());
    return true;
  }
}
