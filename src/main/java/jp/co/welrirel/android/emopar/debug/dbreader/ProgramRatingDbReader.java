/*
 * Reads every row of the program_rating table in the shcdleps.db database, ordered by date and
 * then rank. Each row becomes a three-line text entry: date and rank, then title and station, then
 * start and end times with genre. The helper opens the database at version 11 with empty create
 * and upgrade hooks, and it is closed after the read.
 */
package jp.co.welrirel.android.emopar.debug.dbreader;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * プログラムレーティングDBの読み込みクラス。
 * shcdleps.dbのprogram_ratingテーブルを読み込みデータを表示します。
 */
public class ProgramRatingDbReader implements DbReader {

    private static final String TAG = "ProgramRatingDbReader";
    /**
     * Reused across calls: readItems clears it before filling, so a list returned earlier is
     * emptied and refilled by the next call.
     */
    private List results = new ArrayList();

    @Override
    public List readItems(Context context) {
		results.clear();
		SimpleDateFormat date = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
		SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.US);
        // プログラムレーティングDBからデータを取得します
		SQLiteOpenHelper helper = new ProgramRatingDbHelper(context);
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cur = db.query("program_rating",
			new String[]{"AREA","DATE","RANK","GENRE","TITLE","STATION","START","END"}, null, null, null, null, "DATE ASC, RANK ASC");
		if (cur != null) {
			final int count = cur.getCount();
			for (int i = 0; i < count; i++) {
				// The loop runs getCount times and advances the cursor first, so iteration i reads
				// row i, starting from the position before the first row.
				cur.moveToNext();
				// Columns are read by their index in the projection above, 0 for AREA through 7
				// for END.
				String area = cur.getString(0);
				long dateNum = cur.getLong(1);		// DATEはミリ秒のlong型
				int rank = cur.getInt(2);
				int genre = cur.getInt(3);
				String title = cur.getString(4);
				String station = cur.getString(5);
				long start = cur.getLong(6);
				// Only the first row's area is logged.
				if (i == 0) {
					Log.d(TAG, "area = " + area);
				}
				long end = cur.getLong(7);
				String entry = date.format(new Date(dateNum)) + " - " + rank + "位\n"
						+ title + "(" + station + ")\n"
						+ time.format(new Date(start)) + "-" + time.format(new Date(end))
						+ "(ジャンル:" + genre + ")";
				results.add(entry);
			}
			cur.close();
		}
		helper.close();
		return results;
    }

	@Override
	public void openItem(Context context, int position) {
	}

	@Override
    public String getTitle() {
        return "AQUOS視聴ランキング";
    }

	private class ProgramRatingDbHelper extends SQLiteOpenHelper {
		public ProgramRatingDbHelper(Context context) {
			super(context,"shcdleps.db", null, 11);
		}

		@Override
		public void onCreate(SQLiteDatabase sqLiteDatabase) {
		}

		@Override
		public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
		}

	}

}
