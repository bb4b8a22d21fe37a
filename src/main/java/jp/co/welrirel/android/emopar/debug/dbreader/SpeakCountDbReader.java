/*
 * Lists the rows of the open_history table from the shared speak-count history helper. Each line
 * shows the row's _id and its time column, formatted as yy/MM/dd HH:mm:ss in the default time
 * zone. Rows keep the order the query returns them in, and selecting one does nothing.
 */
package jp.co.welrirel.android.emopar.debug.dbreader;

import app.history2.SpeakCountHistoryHelper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class SpeakCountDbReader implements DbReader {

	@Override
	public List readItems(Context context) {
		List<String> items = new ArrayList<String>();
		// The helper is the shared instance from getInstance, and only the cursor is closed here.
		SQLiteOpenHelper helper = SpeakCountHistoryHelper.getInstance(context);
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cur = db.query("open_history",
				null, null, null, null, null, null);
		if (cur != null) {
			if (cur.moveToFirst()) {
				DateFormat format = new SimpleDateFormat("yy/MM/dd HH:mm:ss", Locale.US);
				do {
					int id =  cur.getInt(cur.getColumnIndex("_id"));
					long timestamp = cur.getLong(cur.getColumnIndex("time"));
					String timeString = format.format(new Date(timestamp));
					items.add(id + " : " + timeString);
				} while (cur.moveToNext());
			}
			cur.close();
		}
		return items;
	}

	@Override
	public void openItem(Context context, int position) {
	}

	@Override
	public String getTitle() {
		return "発話回数";
	}
}
