/*
 * Opens the version 1 speak_history database through one process-wide helper, created on the first
 * getInstance call.
 */
package fentafen;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FentaFenDbHelper extends SQLiteOpenHelper {
	private static FentaFenDbHelper instance;

	private FentaFenDbHelper(Context context) {
		super(context, "speak_history.db", null, 1);
	}

	static FentaFenDbHelper getInstance(Context context) {
		if (instance == null) {
			instance = new FentaFenDbHelper(context);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The autoincrement _id rises with each insert, which lets the trigger rank rows by age.
		// With 500 rows or fewer, nothing falls below its cutoff and no row is deleted.
		db.execSQL("create table speak_history (_id integer primary key autoincrement,time integer,event text,detail text)");
		// keeps only the newest 500 rows
		db.execSQL("CREATE TRIGGER LIMIT_TABLE_SIZE AFTER INSERT ON speak_history BEGIN DELETE "
				+ " FROM speak_history WHERE _id < "
				+ " (SELECT _id FROM speak_history ORDER BY _id DESC LIMIT 1 OFFSET 499); END");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
