/*
 * A content provider over the location database with seven URI patterns covering five tables and
 * one join. Each of query, insert, update and delete first asks SignatureWhitelist whether the
 * caller is allowed and throws SecurityException if not. It then routes on URI_MATCHER to a single
 * SQLite call on the helper set in onCreate. Successful inserts, and every update or delete,
 * notify observers of the request URI. URIs that match no pattern raise SQLException in these four
 * methods and IllegalArgumentException in getType.
 */
package jp.co.welrirel.android.environment.catcher.location;

import signature.SignatureWhitelist;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import locationdb.LocationDatabase;

public class LocationDataProvider extends ContentProvider {
    /**
     * These are the match codes registered in URI_MATCHER. location_appendix (5) and join_appendix
     * (6) have no named constant and are matched by number.
     */
    private static final int LOCATIONDATA = 1;
    private static final int LOCATIONDATA_ID = 2;
    private static final int LOCATIONDATA_MONTHLY_CLIMB = 7;
    private static final int LOCATIONDATA_REASONS = 3;
    private static final int LOCATIONDATA_TRIGGERS = 4;
    private static final UriMatcher URI_MATCHER;
    /**
     * The shared database helper, set in onCreate before the platform routes any request here.
     */
    private LocationDatabase dbHelper;

    static {
        // -1 is UriMatcher.NO_MATCH, returned for any unregistered path, so those fall to each
        // switch's default. The # wildcard matches one numeric segment: locationdata/12 gives code
        // 2, while locationdata/abc matches nothing.
        URI_MATCHER = new UriMatcher(-1);
        LocationDataProvider.URI_MATCHER.addURI("jp.co.welrirel.android.emopar.provider.locationdata", "locationdata", 1);
        LocationDataProvider.URI_MATCHER.addURI("jp.co.welrirel.android.emopar.provider.locationdata", "locationdata/#", 2);
        LocationDataProvider.URI_MATCHER.addURI("jp.co.welrirel.android.emopar.provider.locationdata", "reasons", 3);
        LocationDataProvider.URI_MATCHER.addURI("jp.co.welrirel.android.emopar.provider.locationdata", "triggers", 4);
        LocationDataProvider.URI_MATCHER.addURI("jp.co.welrirel.android.emopar.provider.locationdata", "location_appendix", 5);
        LocationDataProvider.URI_MATCHER.addURI("jp.co.welrirel.android.emopar.provider.locationdata", "join_appendix", 6);
        LocationDataProvider.URI_MATCHER.addURI("jp.co.welrirel.android.emopar.provider.locationdata", "monthly_climb", 7);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Returns the number of rows removed, and observers are notified even when it is 0.
        // join_appendix, like unknown codes, throws.
        if (SignatureWhitelist.isTrustedCaller(this.getContext(), this)) {
            int i = URI_MATCHER.match(uri);
            int count;
            switch (i) {
                default: {
                    throw new SQLException("Invalid URI. ".concat(String.valueOf(uri)));
                }
                case 1:
                    count = this.dbHelper.getWritableDatabase().delete("locationdata", selection, selectionArgs);
                    break;
                case 2:
                    // Segment 0 is "locationdata", so segment 1 is the id, which the # pattern
                    // guarantees is numeric. Example: locationdata/12 with selection "TIME>0"
                    // deletes where _id=12 AND (TIME>0).
                    String id = uri.getPathSegments().get(1);
                    count = this.dbHelper.getWritableDatabase().delete("locationdata", ("_id=" + id) + ((!TextUtils.isEmpty(selection)) ? (" AND (" + selection + ")") : ""), selectionArgs);
                    break;
                case 3:
                    count = this.dbHelper.getWritableDatabase().delete("reasons", selection, selectionArgs);
                    break;
                case 4:
                    count = this.dbHelper.getWritableDatabase().delete("triggers", selection, selectionArgs);
                    break;
                case 5:
                    count = this.dbHelper.getWritableDatabase().delete("location_appendix", selection, selectionArgs);
                    break;
                case 7:
                    count = this.dbHelper.getWritableDatabase().delete("monthly_climb", selection, selectionArgs);
                    break;
            }
            this.getContext().getContentResolver().notifyChange(uri, null);
            return count;
        } else {
            throw new SecurityException();
        }
    }

    @Override
    public String getType(Uri uri) {
        switch (LocationDataProvider.URI_MATCHER.match(uri)) {
            default: {
                throw new IllegalArgumentException("Unknown URI ".concat(String.valueOf(uri)));
            }
            case LOCATIONDATA: {
                return "vnd.android.cursor.dir/vnd.emopar.locationdata";
            }
            case LOCATIONDATA_ID: {
                return "vnd.android.cursor.item/vnd.emopar.locationdata";
            }
            case LOCATIONDATA_REASONS: {
                return "vnd.android.cursor.dir/vnd.emopar.reasons";
            }
            case LOCATIONDATA_TRIGGERS: {
                return "vnd.android.cursor.dir/vnd.emopar.triggers";
            }
            case 5: {
                return "vnd.android.cursor.dir/vnd.emopar.location_appendix";
            }
            case LOCATIONDATA_MONTHLY_CLIMB: {
                return "vnd.android.cursor.dir/vnd.emopar.location_monthly_climb";
            }
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        // Only the collection patterns accept inserts; locationdata/# and join_appendix throw. A
        // row id of 0 or less is treated as failure and raises SQLException. SQLiteDatabase.insert
        // returns -1 on error. Otherwise the result is the request URI with the id appended, so
        // reasons with id 8 gives reasons/8.
        if (SignatureWhitelist.isTrustedCaller(this.getContext(), this)) {
            long rowId;
            switch (LocationDataProvider.URI_MATCHER.match(uri)) {
                case LOCATIONDATA_MONTHLY_CLIMB:
                    rowId = this.dbHelper.getWritableDatabase().insert("monthly_climb", null, contentValues);
                    break;
                case LOCATIONDATA_REASONS:
                    rowId = this.dbHelper.getWritableDatabase().insert("reasons", null, contentValues);
                    break;
                case LOCATIONDATA_TRIGGERS:
                    rowId = this.dbHelper.getWritableDatabase().insert("triggers", null, contentValues);
                    break;
                case 5:
                    rowId = this.dbHelper.getWritableDatabase().insert("location_appendix", null, contentValues);
                    break;
                case LOCATIONDATA:
                    rowId = this.dbHelper.getWritableDatabase().insert("locationdata", null, contentValues);
                    break;
                default: {
                    throw new SQLException("Invalid URI. ".concat(String.valueOf(uri)));
                }
            }
            if (rowId > 0) {
                Uri insertedUri = Uri.withAppendedPath(uri, String.valueOf(rowId));
                this.getContext().getContentResolver().notifyChange(uri, null);
                return insertedUri;
            } else {
                throw new SQLException("Failed to insert " + uri + " " + contentValues);
            }
        } else {
            throw new SecurityException();
        }
    }

    @Override
    public boolean onCreate() {
        // Only fetches the shared helper; returning true reports the provider as loaded.
        this.dbHelper = LocationDatabase.getInstance(this.getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Each case sets the table or join on a new builder and runs the caller's projection,
        // selection, arguments and sort order without grouping. Code 2 adds _id=<segment> through
        // appendWhere, which the builder ANDs with the caller's selection.
        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        if (SignatureWhitelist.isTrustedCaller(this.getContext(), this)) {
            Cursor cursor;
            switch (LocationDataProvider.URI_MATCHER.match(uri)) {
                default:
                    throw new SQLException("Invalid URI. " + uri);
                case 1:
                    sqLiteQueryBuilder.setTables("locationdata");
                    cursor = sqLiteQueryBuilder.query(this.dbHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
                    break;
                case 2:
                    String id = uri.getPathSegments().get(1);
                    sqLiteQueryBuilder.appendWhere("_id=" + id);
                    sqLiteQueryBuilder.setTables("locationdata");
                    cursor = sqLiteQueryBuilder.query(this.dbHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
                    break;
                case 3:
                    sqLiteQueryBuilder.setTables("reasons");
                    cursor = sqLiteQueryBuilder.query(this.dbHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
                    break;
                case 4:
                    sqLiteQueryBuilder.setTables("triggers");
                    cursor = sqLiteQueryBuilder.query(this.dbHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
                    break;
                case 5:
                    sqLiteQueryBuilder.setTables("location_appendix");
                    cursor = sqLiteQueryBuilder.query(this.dbHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
                    break;
                case 7:
                    sqLiteQueryBuilder.setTables("monthly_climb");
                    cursor = sqLiteQueryBuilder.query(this.dbHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
                    break;
                case 6:
                    // This is a LEFT JOIN on both _id and TIME. Each locationdata row appears once
                    // per matching appendix row, or once with null appendix columns when none
                    // match.
                    sqLiteQueryBuilder.setTables("locationdata AS LOC LEFT JOIN location_appendix AS APP USING(_id,TIME)");
                    cursor = sqLiteQueryBuilder.query(this.dbHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
                    break;
            }
            return cursor;
        } else {
            throw new SecurityException();
        }
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        // Mirrors delete: code 2 targets one _id ANDed with the caller's selection, join_appendix
        // and unknown codes throw, and observers are notified whatever the row count.
        if (SignatureWhitelist.isTrustedCaller(this.getContext(), this)) {
            int count;
            switch (LocationDataProvider.URI_MATCHER.match(uri)) {
                default:
                    throw new SQLException("Invalid URI. ".concat(String.valueOf(uri)));
                case 3:
                    count = this.dbHelper.getWritableDatabase().update("reasons", contentValues, selection, selectionArgs);
                    break;
                case 5:
                    count = this.dbHelper.getWritableDatabase().update("location_appendix", contentValues, selection, selectionArgs);
                    break;
                case 1:
                    count = this.dbHelper.getWritableDatabase().update("locationdata", contentValues, selection, selectionArgs);
                    break;
                case 4:
                    count = this.dbHelper.getWritableDatabase().update("triggers", contentValues, selection, selectionArgs);
                    break;
                case 7:
                    count = this.dbHelper.getWritableDatabase().update("monthly_climb", contentValues, selection, selectionArgs);
                    break;
                case 2:
                    String id = uri.getPathSegments().get(1);
                    count = this.dbHelper.getWritableDatabase().update("locationdata", contentValues, ("_id=" + id) + ((!TextUtils.isEmpty(selection)) ? (" AND (" + selection + ")") : ""), selectionArgs);
                    break;
            }
            this.getContext().getContentResolver().notifyChange(uri, null);
            return count;
        } else {
            throw new SecurityException();
        }
    }
}
