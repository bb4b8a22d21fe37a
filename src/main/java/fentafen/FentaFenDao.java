/*
 * Stores and reads timestamped event rows in the speak_history table through the shared
 * FentaFenDbHelper. insert stamps each row with the current time in milliseconds and leaves detail
 * null when none is given. queryRange turns matching rows into FentaFenEntry objects, and clearAll
 * deletes every row and returns how many went.
 */
package fentafen;

import app.util.DebugLog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public abstract class FentaFenDao {
	public static int clearAll(Context context) {
		return FentaFenDao.getWritableDb(context).delete("speak_history",
				null, null);
	}

	private static SQLiteDatabase getReadableDb(Context context) {
		return FentaFenDbHelper.getInstance(context).getReadableDatabase();
	}

	/**
	 * The range is half-open: startTime is included and endTime is excluded, both in the
	 * milliseconds stored by insert. No order is given, so rows come back in no defined order.
	 */
	public static ArrayList queryRange(Context context, long startTime,
			long endTime) {
		ArrayList result = new ArrayList();
		// The bounds are bound as selection arguments rather than concatenated into the SQL.
		String selection = "time>=? AND time<?";
		String[] selectionArgs = new String[] { String.valueOf(startTime),
				String.valueOf(endTime) };
		Cursor cursor = getReadableDb(context).query("speak_history", null,
				selection, selectionArgs, null, null, null);
		// With no cursor, the caller gets an empty list.
		if (cursor == null) {
			return result;
		}
		while (cursor.moveToNext()) {
			// Column indexes are looked up by name, so the query's column order does not matter.
			long id = cursor.getLong(cursor.getColumnIndex("_id"));
			long time = cursor.getLong(cursor.getColumnIndex("time"));
			String event = cursor.getString(cursor.getColumnIndex("event"));
			String detail = cursor.getString(cursor.getColumnIndex("detail"));
			result.add(new FentaFenEntry(id, time, event, detail));
		}
		cursor.close();
		return result;
	}

	private static SQLiteDatabase getWritableDb(Context context) {
		return FentaFenDbHelper.getInstance(context).getWritableDatabase();
	}

	public static long insert(Context context, String event, String detail) {
		DebugLog.debugLog("FentaFenDao", "insert " + event);
		ContentValues values = new ContentValues();
		values.put("time", Long.valueOf(System.currentTimeMillis()));
		values.put("event", event);
		if (detail != null) {
			values.put("detail", detail);
		}
		// Returns the new row id, or -1 if SQLite rejects the insert; the table's trigger may then
		// trim older rows.
		return FentaFenDao.getWritableDb(context).insert("speak_history",
				null, values);
	}
}
