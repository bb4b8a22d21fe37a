/*
 * Serves the vehicle and rail tables of a database from VehicleDatabaseHelper through a content
 * provider, mapping each URI path to a code from 1 to 7 that picks the table. insert, update,
 * delete and query each begin with SignatureWhitelist.isTrustedCaller and throw SecurityException
 * when it returns false; getType has no such check. Code 2 addresses one vehicledata row by id,
 * code 4 can only be queried, and each write that gets past its checks notifies observers of the
 * affected URI.
 */
package jp.co.welrirel.android.environment.catcher.location.vehicle;

import signature.SignatureWhitelist;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import app.vehicle.VehicleDatabaseHelper;

public class VehicleProvider extends ContentProvider{
	
	/**
	 * Built once for the class; a URI matching none of the seven patterns gives NO_MATCH (-1),
	 * which every switch sends to its default branch.
	 */
	private static final UriMatcher uriMatcher;
	
	/**
	 * Set in onCreate from VehicleDatabaseHelper.getInstance; the two database accessors below
	 * depend on it.
	 */
	private VehicleDatabaseHelper dbHelper;
	
	static{
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("jp.co.welrirel.android.emopar.provider.vehicle", "vehicledata", 1);
		// The # wildcard matches only a numeric segment, so under code 2 path segment 1 is always
		// digits, which the _id string concatenation below builds on.
		uriMatcher.addURI("jp.co.welrirel.android.emopar.provider.vehicle", "vehicledata/#", 2);
		uriMatcher.addURI("jp.co.welrirel.android.emopar.provider.vehicle", "getonoffhistory", 3);
		uriMatcher.addURI("jp.co.welrirel.android.emopar.provider.vehicle", "getonoffvehicles", 4);
		uriMatcher.addURI("jp.co.welrirel.android.emopar.provider.vehicle", "rail_route", 5);
		uriMatcher.addURI("jp.co.welrirel.android.emopar.provider.vehicle", "rail_line_section", 6);
		uriMatcher.addURI("jp.co.welrirel.android.emopar.provider.vehicle", "rail_delay", 7);
	}
	
	public SQLiteDatabase getReadableDatabase() {
		return dbHelper.getReadableDatabase();
	}
	
	public SQLiteDatabase getWritableDatabase() {
		return dbHelper.getWritableDatabase();
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// The caller check comes before URI matching, so a refused caller gets SecurityException
		// even for an invalid URI.
		if (! SignatureWhitelist.isTrustedCaller(getContext(), this)) {
			throw new SecurityException();
		}
		
		int count = 0;
		switch (uriMatcher.match(uri)) {	
		case 1:
			count = getWritableDatabase().delete(
					"vehicledata",
					selection,
					selectionArgs);
			break;
		case 2:
			// For vehicledata/5 with selection "x=1" the where clause becomes _id=5 AND (x=1);
			// with an empty selection it is just _id=5.
			String id = uri.getPathSegments().get(1);
			count = getWritableDatabase().delete(
					"vehicledata",
					"_id=" + id
							+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
					selectionArgs);
			break;
		case 3:
			count = getWritableDatabase().delete(
					"getonoffhistory",
					selection,
					selectionArgs);
			break;
		case 4:
			// Code 4 is query-only: delete, insert and update all throw SQLException for it.
			throw new SQLException("not allowed to delete values");
		case 5:
			count = getWritableDatabase().delete(
					"rail_route",
					selection,
					selectionArgs);
			break;
		case 6:
			count = getWritableDatabase().delete(
					"rail_line_section",
					selection,
					selectionArgs);
			break;
		case 7:
			count = getWritableDatabase().delete(
					"rail_delay",
					selection,
					selectionArgs);
			break;
		default:
			throw new SQLException("Invalid URI. " + uri);
		}
		
		// Reached after every matched case, so observers of the requested URI are notified even
		// when count is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		// Code 2 is the only single-item type; every other code reports a directory of rows.
		switch(uriMatcher.match(uri)) {
			case 1:
				return "vnd.android.cursor.dir/vnd.emopar.vehicle";
			case 2:
				return "vnd.android.cursor.item/vnd.emopar.vehicle";
			case 3:
				return "vnd.android.cursor.dir/vnd.emopar.getonoffhistory";
			case 4:
				return "vnd.android.cursor.dir/vnd.emopar.getonoffvehicle";
			case 5:
				return "vnd.android.cursor.dir/vnd.emopar.rail_route";
			case 6:
				return "vnd.android.cursor.dir/vnd.emopar.rail_line_section";
			case 7:
				return "vnd.android.cursor.dir/vnd.emopar.rail_delay";
			default:
				// An unknown URI here raises IllegalArgumentException, whereas the data methods
				// raise SQLException.
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (! SignatureWhitelist.isTrustedCaller(getContext(), this)) {
			throw new SecurityException();
		}
		
		long rowId = 0;
		switch(uriMatcher.match(uri)) {
			// There is no code 2 case, so inserting at an id URI falls to the default and throws.
			case 1:
				rowId = getWritableDatabase().insert(
						"vehicledata",
						null,
						values);
				break;
			case 3:
				rowId = getWritableDatabase().insert(
						"getonoffhistory",
						null,
						values);
				break;
			case 4:
				throw new SQLException("not allowed to insert values");
			case 5:
				rowId = getWritableDatabase().insert(
						"rail_route",
						null,
						values);
				break;
			case 6:
				rowId = getWritableDatabase().insert(
						"rail_line_section",
						null,
						values);
				break;
			case 7:
				rowId = getWritableDatabase().insert(
						"rail_delay",
						null,
						values);
				break;
			default:
				throw new SQLException("Invalid URI. " + uri);
		}
		
		// SQLiteDatabase.insert returns -1 on failure, so only a positive row id counts as
		// success; for example, row 12 inserted at .../rail_route returns and notifies
		// .../rail_route/12.
		if(rowId > 0){
			Uri insertUri = Uri.withAppendedPath(uri, String.valueOf(rowId));
			getContext().getContentResolver().notifyChange(insertUri, null);
			return insertUri;
		}
		throw new SQLException("Failed to insert " + uri + " " + values);
	}

	@Override
	public boolean onCreate() {
		dbHelper = VehicleDatabaseHelper.getInstance(getContext());
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		if (! SignatureWhitelist.isTrustedCaller(getContext(), this)) {
			throw new SecurityException();
		}
		
		Cursor c = null;
		switch(uriMatcher.match(uri)) {
		case 1:
			qb.setTables("vehicledata");
			c = qb.query(
					getReadableDatabase(),
					projection,
					selection, selectionArgs,
					null, null, sortOrder);
			break;
		case 2:
			// SQLiteQueryBuilder ANDs this fixed _id clause with the caller's selection, giving
			// the same row filter that delete and update use for code 2.
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			qb.setTables("vehicledata");
			c = qb.query(
					getReadableDatabase(),
					projection,
					selection, selectionArgs,
					null, null, sortOrder);
			break;
		case 3:
			qb.setTables("getonoffhistory");
			c = qb.query(
					getReadableDatabase(),
					projection,
					selection, selectionArgs,
					null, null, sortOrder);
			break;
		case 4:
			qb.setTables("getonoffvehicles");
			c = qb.query(
					getReadableDatabase(),
					projection,
					selection, selectionArgs,
					null, null, sortOrder);
			break;
		case 5:
			qb.setTables("rail_route");
			c = qb.query(
					getReadableDatabase(),
					projection,
					selection, selectionArgs,
					null, null, sortOrder);
			break;
		case 6:
			qb.setTables("rail_line_section");
			c = qb.query(
					getReadableDatabase(),
					projection,
					selection, selectionArgs,
					null, null, sortOrder);
			break;
		case 7:
			qb.setTables("rail_delay");
			c = qb.query(
					getReadableDatabase(),
					projection,
					selection, selectionArgs,
					null, null, sortOrder);
			break;
		default:
			throw new SQLException("Invalid URI. " + uri);
		}
		
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		if (! SignatureWhitelist.isTrustedCaller(getContext(), this)) {
			throw new SecurityException();
		}
		
		int count = 0;
		switch(uriMatcher.match(uri)) {
			case 1:
				count = getWritableDatabase().update(
						"vehicledata",
						values,
						selection,
						selectionArgs);
				break;
			case 2:
				// Same _id prefixing as in delete: the caller's selection can only narrow the
				// single row further.
				String id = uri.getPathSegments().get(1);
				count = getWritableDatabase().update(
						"vehicledata",
						values,
						"_id=" + id
								+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
						selectionArgs);
				break;
			case 3:
				count = getWritableDatabase().update(
						"getonoffhistory",
						values,
						selection,
						selectionArgs);
				break;
			case 4:
				throw new SQLException("not allowed to update values");
			case 5:
				count = getWritableDatabase().update(
						"rail_route",
						values,
						selection,
						selectionArgs);
				break;
			case 6:
				count = getWritableDatabase().update(
						"rail_line_section",
						values,
						selection,
						selectionArgs);
				break;
			case 7:
				count = getWritableDatabase().update(
						"rail_delay",
						values,
						selection,
						selectionArgs);
				break;
			default:
				throw new SQLException("Invalid URI. " + uri);
		}
		// As in delete, notification uses the request URI and happens whatever the row count.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

}
