/*
 * Implements a ContentProvider that exposes one SQLite table at exactly one content URI, leaving
 * the URI, table name and database handles to subclasses. Each of delete, insert, query and update
 * first throws SecurityException when SignatureWhitelist.isTrustedCaller returns false for this
 * provider's context. It then throws SQLException unless the URI equals getContentUri(), and only
 * after both checks forwards its arguments to the matching SQLiteDatabase call on getTableName().
 * Writes go through getWritableDatabase() and queries through getReadableDatabase().
 */
package app.renrino;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import signature.SignatureWhitelist;

public abstract class SqliteContentProvider extends ContentProvider {

    public abstract Uri getContentUri();

    public abstract String getTableName();

    public abstract SQLiteDatabase getWritableDatabase();

    public abstract SQLiteDatabase getReadableDatabase();

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        if (!SignatureWhitelist.isTrustedCaller(getContext(), this)) {
            throw new SecurityException();
        }

        // Equality is exact, so a row URI such as the one insert returns is rejected here; single
        // rows must be chosen with a where clause instead.
        if (!getContentUri().equals(uri)) {
            throw new SQLException("Invalid URI. expect " + getContentUri() + ", but was " + uri);
        }
        SQLiteDatabase db = getWritableDatabase();
        return db.delete(getTableName(), where, whereArgs);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (!SignatureWhitelist.isTrustedCaller(getContext(), this)) {
            throw new SecurityException();
        }

        if (!getContentUri().equals(uri)) {
            throw new SQLException("Invalid URI. expect " + getContentUri() + ", but was " + uri);
        }
        SQLiteDatabase db = getWritableDatabase();
        long rowid = db.insert(getTableName(), null, values);
        // SQLiteDatabase.insert reports failure by returning -1 rather than throwing, so this
        // check turns that into an exception.
        if (rowid <= 0) {
            throw new SQLException("Faild to insert " + uri + " " + values);
        }
        // For example, row id 42 yields the content URI followed by /42.
        return Uri.withAppendedPath(uri, String.valueOf(rowid));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] args, String order) {
        if (!SignatureWhitelist.isTrustedCaller(getContext(), this)) {
            throw new SecurityException();
        }

        if (!getContentUri().equals(uri)) {
            throw new SQLException("Invalid URI. expect " + getContentUri() + ", but was " + uri);
        }
        SQLiteDatabase db = getReadableDatabase();
        // No group-by or having clause is passed, and the caller's selection and args reach SQLite
        // unchanged.
        return db.query(getTableName(), projection, selection, args, null, null, order);
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        if (!SignatureWhitelist.isTrustedCaller(getContext(), this)) {
            throw new SecurityException();
        }

        if (!getContentUri().equals(uri)) {
            throw new SQLException("Invalid URI. expect " + getContentUri() + ", but was " + uri);
        }
        SQLiteDatabase db = getWritableDatabase();
        return db.update(getTableName(), values, where, whereArgs);
    }
}
