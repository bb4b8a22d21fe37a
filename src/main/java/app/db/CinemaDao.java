/*
 * Reads and writes movie listing rows and per-movie read-count rows through a ContentResolver,
 * using Cinema.URI_CINEMA for listings and Cinema.URI_READCOUNT for read state. getCinemaList
 * queries listings ordered by ranking and drops any movie whose read count, fetched by
 * getReadCount, equals 2. markRead is the method here that stores that 2, and it consults isRead
 * to choose between insert and update. Every query closes its cursor before returning, and a null
 * cursor yields the method's default value.
 */
package app.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.environment.db.contact.Cinema;
import jp.co.welrirel.android.environment.db.data.CinemaData;

public abstract class CinemaDao
{
	/** 
	 * 映画情報更新日時を取得. 
	 * @param context Context 
	 * @return 映画情報更新日時（UTC） 
	 */
	public static long getLastUpdateMillis(Context context)
	{
		// -1 is returned when the provider gives no cursor or the table has no rows.
		long lastUpdateMillis = -1L;
        // SQLite TABLEにアクセスのための、ContentResolverを作成する。
        ContentResolver con = context.getContentResolver();
        // CinemaTable登録データ全件を取得（条件指定なし）。
        Cursor cursor =
        	con.query(Cinema.URI_CINEMA, null, null, null, "UPDATE_MILLIS" + " desc");
        if (cursor != null)
        {
        	if (cursor.moveToFirst())
        	{
        		// Rows are sorted by UPDATE_MILLIS descending, so the first row carries the newest
        		// timestamp; for rows stamped 100 and 250 this returns 250.
        		lastUpdateMillis =
        			cursor.getLong(cursor.getColumnIndex("UPDATE_MILLIS"));
        	}
        	cursor.close();
        }
        return lastUpdateMillis;
	}

	/** 
	 * 映画情報の既読件数を取得. 
	 * @param context Context 
	 * @param cinemaid 映画情報ＩＤ 
	 * @return 既読件数 
	 */
	public static int getReadCount(Context context, int cinemaid)
	{
		// -1 means no read row exists for the ID; getCinemaList compares the result with 2, so -1
		// counts as unread.
		int readCount = -1;
        // SQLite TABLEにアクセスのための、ContentResolverを作成する。
        ContentResolver con = context.getContentResolver();
        // 映画情報ＩＤに該当する既読件数データを取得。
        Cursor cursor =
        	con.query(Cinema.URI_READCOUNT, null,
	        	"CINEMAID" + " = ?",
	        	new String[] {String.valueOf(cinemaid)}, null);
	    if (cursor != null)
	    {
	    	// If several rows share the CINEMAID, only the first one is read.
	    	if (cursor.getCount() > 0)
	    	{
		    	cursor.moveToFirst();
		    	readCount =
		    		cursor.getInt(cursor.getColumnIndex("COUNT"));
	    	}
	    	cursor.close();
	    }
		return readCount;
	}

	/**
	 * DBに登録されている映画情報データの一覧を取得.
	 * 
	 * 時間フィルタにfalseが渡された場合、時間フィルタは掛けられない
	 * 
	 * @param context Context
	 * @param time 取得する映画を絞り込む時間(UTC)
	 * @param isTimeFilter 時間フィルタ有無
	 * @param limit 取得する映画情報の最大数
	 * @return 映画情報データ一覧
	 */
	public static List getCinemaList(Context context, long time,
		boolean isTimeFilter, int limit)
	{
		ArrayList list = new ArrayList();
		
		// With the filter off, selection and args stay null and every listing row is eligible.
		String selection = null;
		String[] selectionArgs = null;
		if (isTimeFilter)
		{
			// Keeps movies starting before time, plus any row whose SCHEDULE_FLG is 1 regardless
			// of its start.
			selection = "START" + "<? OR " +
				"SCHEDULE_FLG" + " =?";
			selectionArgs =
				new String[] {String.valueOf(time), "1"};
		}

		// DBより映画情報を取得する
	    // ランキング（昇順）＆ limit件数で取得する
		String limitStr = "RANKING" + " ASC" + " LIMIT " + limit;
		// The LIMIT clause rides inside the sort order string, e.g. limit 10 gives "RANKING ASC
		// LIMIT 10", so the provider has to pass the sort order into SQL unchanged. The limit is
		// applied before the read filter below, so the returned list can be shorter than limit.
		Cursor cursor =
			context.getContentResolver().query(
				Cinema.URI_CINEMA, null,
				selection,
				selectionArgs, limitStr);

		if (cursor != null)
		{
		    if (cursor.moveToFirst())
		    {
		        do {
		        	int cinemaid =
	        			cursor.getInt(cursor.getColumnIndex("CINEMAID")); 
		        	int ranking =
	        			cursor.getInt(cursor.getColumnIndex("RANKING"));
		        	String title =
	        			cursor.getString(cursor.getColumnIndex("TITLE"));
		        	long start =
	        			cursor.getLong(cursor.getColumnIndex("START"));
		        	String titleRead =
	        			cursor.getString(cursor.getColumnIndex("TITLE_READ"));
		        	String link =
	        			cursor.getString(cursor.getColumnIndex("LINK"));
		        	int screenTime =
	        			cursor.getInt(cursor.getColumnIndex("SCREEN_TIME"));
		        	String maincast_name =
	        			cursor.getString(cursor.getColumnIndex("MAINCAST_NAME"));
		        	String director_name =
	        			cursor.getString(cursor.getColumnIndex("DIRECTOR_NAME"));
		        	// Any positive SCHEDULE_FLG value maps to true, not only 1.
		        	boolean schedule =
		        		cursor.getInt(cursor.getColumnIndex("SCHEDULE_FLG")) > 0;
		        	String genre =
		        		cursor.getString(cursor.getColumnIndex("GENRE"));

		        	// 既読でないものは一覧に追加
		        	if (getReadCount(context, cinemaid) != 2 )
		        	{
		        		// Reached only when getReadCount did not return 2, which costs one extra
		        		// provider query per listing row.
		        		CinemaData cinema =
		        			new CinemaData(cinemaid, ranking, title, start, titleRead, link,
		        			screenTime, maincast_name, director_name, schedule, genre);
		        		list.add(cinema);
		        	}
		        } while (cursor.moveToNext());
		    }

			cursor.close();
		}
		return list;
	}

	/** 
	 * 映画情報ＩＤより、既読件数データが存在するかをチェックする。 
	 * @param  context Context 
	 * @param  cinemaid 映画情報ＩＤ 
	 * @return true:存在する false:存在しない 
	 */
	public static boolean isRead(Context context, int cinemaid)
	{
		// True when any read-count row exists for the ID, whatever its COUNT value.
		boolean res = false;
        // SQLite TABLEにアクセスのための、ContentResolverを作成する。
        ContentResolver con = context.getContentResolver();
        // 映画情報ＩＤに該当する既読件数データを取得。
        Cursor cursor = con.query(Cinema.URI_READCOUNT, null,
        	"CINEMAID" + " = ?",
        	new String[] {String.valueOf(cinemaid)}, null);
	    if (cursor != null)
	    {
        	if (cursor.getCount() > 0)
        	{
        		res = true;
        	}
	    	cursor.close();
	    }
		return res;
	}

	/** 
	 * 映画情報を読み取った状態にする。 
	 * @param  context Context 
	 * @param  cinemaid 映画情報ＩＤ 
	 */
	public static void markRead(Context context, int cinemaid)
	{
        // SQLite TABLEにアクセスのための、ContentResolverを作成する。
        ContentResolver con = context.getContentResolver();
        // Both branches write CINEMAID and a fresh TIMESTAMP; only the update branch also sets
        // COUNT.
        ContentValues values = new ContentValues();
		values.put("CINEMAID", cinemaid);
		values.put("TIMESTAMP", System.currentTimeMillis());
		// データの存在をチェックする。
		boolean checkCinema = isRead(context, cinemaid);
		// The first call inserts without COUNT, so that row's count is whatever the provider or
		// table supplies. A second call sets COUNT to 2, the value getCinemaList treats as read.
		if (!checkCinema)
		{
			// データの存在しない場合、データを登録する。
			con.insert(Cinema.URI_READCOUNT, values);
		}
		else
		{
			// データの存在する場合、データを更新する。
			// 値は２（既読）とする。
			values.put("COUNT", 2);
			// Updates every row with this CINEMAID.
			con.update(Cinema.URI_READCOUNT, values, "CINEMAID" + " = ?",
				new String[] { String.valueOf(cinemaid)});
		}
	}

}
