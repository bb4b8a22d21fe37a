/*
 * Lists data usage records one line each, showing the record time and the traffic in bytes. Rows
 * appear in the order the provider returns them, since no sort order is passed. Tapping an entry
 * does nothing.
 */
package jp.co.welrirel.android.emopar.debug.dbreader;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.welrirel.android.environment.db.contact.NetworkUsage;

/**
 * データ使用履歴の検索
 *
 */
public class NetworkUsageDbReader implements  DbReader {

	@Override
	public List readItems(Context application) {
		List items = new ArrayList();
		Uri uri = NetworkUsage.URI;
		Cursor c = application.getContentResolver().query(uri, null, null, null, null);
		// A null cursor gives an empty list.
		if (c == null) {
			return items;
		}
		if (c.moveToFirst()) {
			do {
				Date date = new Date();
				// TIMESTAMP is passed to Date unchanged, so it is treated as epoch milliseconds
				// and shown as month/day hour:minute.
				date.setTime(c.getLong(c.getColumnIndex("TIMESTAMP")));
				SimpleDateFormat dfm = new SimpleDateFormat("MM'/'dd' " + "'HH':'mm", Locale.getDefault());
				// TRAFFIC is read as a long. The number format groups digits for
				// the default locale, for example 1234567 as "1,234,567".
				long len = c.getLong(c.getColumnIndex("TRAFFIC"));
				NumberFormat nf = NumberFormat.getNumberInstance();
				String stringLength = nf.format(len);
				items.add(dfm.format(date) + " " + stringLength + " [Byte]");
			} while (c.moveToNext());
		}
		c.close();
		return items;
	}

	@Override
	public void openItem(Context application, int position) {
	}

	@Override
	public String getTitle() {
        return "データ使用履歴";
	}
}
