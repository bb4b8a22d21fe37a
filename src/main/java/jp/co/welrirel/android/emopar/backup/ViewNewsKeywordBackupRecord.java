/*
 * Copies the viewed news keyword list from NewsQueries into serializable records. Each record is
 * inserted back through News.URI_VIEW_KEYWORD with its word, count and update time.
 */
package jp.co.welrirel.android.emopar.backup;

import app.db.NewsQueries;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.environment.db.contact.News;
import jp.co.welrirel.android.environment.db.data.ViewNewsKeyword;

class ViewNewsKeywordBackupRecord implements Restorable {

	private static final long serialVersionUID = 881554050618304863L;

	String mWord;
	int mCount;
	long mTimestamp;

	ViewNewsKeywordBackupRecord(String aWord, int aCount, long aTimestamp) {
		mWord = aWord;
		mCount = aCount;
		mTimestamp = aTimestamp;
	}

	public static int getRecordCount(Context context) {
		// Loads the whole keyword list only to take its size.
		return NewsQueries.getViewKeywords(context).size();
	}

	public static List<ViewNewsKeywordBackupRecord> getRecords(Context context) {
		ArrayList<ViewNewsKeywordBackupRecord> records = new ArrayList<>();

		// The result is cast to ArrayList, so any other List type returned here throws
		// ClassCastException.
		ArrayList<ViewNewsKeyword> entries = (ArrayList<ViewNewsKeyword>) NewsQueries.getViewKeywords(context);
		for (ViewNewsKeyword entry : entries) {
			records.add(new ViewNewsKeywordBackupRecord(
					entry.getKeyword(), entry.getCount(), entry.getTimestamp()));
		}
		return records;
	}

	@Override
	public void restoreToDB(Context context) {
		ContentValues values = new ContentValues();
		values.put("WORD", this.mWord);
		values.put("COUNT", this.mCount);
		// mTimestamp is stored under the UPDATEMILLIS column.
		values.put("UPDATEMILLIS", this.mTimestamp);

		context.getContentResolver().insert(News.URI_VIEW_KEYWORD, values);
	}
}
