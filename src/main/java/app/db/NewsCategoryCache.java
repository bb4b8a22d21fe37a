/*
 * Keeps a process-wide map from news category ID to category name, filled from News.URI_CATEGORY
 * on first use. Lookups in either direction trigger that load when the map is still null.
 * insertCategory writes a row through the ContentResolver and then puts the pair into the map, so
 * later lookups see it without reloading. Once loaded, the map is never reread, so only rows added
 * through insertCategory appear in it afterwards.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jp.co.welrirel.android.environment.db.contact.News;

abstract class NewsCategoryCache {
	// カテゴリリストのキャッシュ (カテゴリID -> カテゴリ名)
	private static HashMap categoryCache;
	
	/**
	 * 指定したカテゴリ名に対応するカテゴリIDを返す
	 * @param context
	 * @param categoryName カテゴリ名
	 * @return  カテゴリIDを格納したString
	 */
	static String getIdByCategoryName(Context context, String categoryName) {
		if (categoryCache == null) {
			loadCategories(context);
		}
		
		// The reverse lookup scans every entry and returns the first ID whose name equals
		// categoryName, or null when none does.
		for (Iterator iter = categoryCache.entrySet().iterator(); iter.hasNext();) {
			// has_next() == true なのでnextを取得する
			Map.Entry entry = (Map.Entry)iter.next();
			String key = (String)entry.getKey();
			String val = (String)entry.getValue();
			if (val.equals(categoryName)) {
				// [TODO] 複数のカテゴリIDが存在しているケースは想定していない
				return key;
			}
		}
		return null;
	}
	
	/**
	 * 指定したカテゴリIDに対応するカテゴリ名を返す。
	 * @param context
	 * @param categoryId カテゴリIDを格納した文字列
	 * @return 対応するカテゴリ名。存在しない場合は空文字列。
	 */
	static String getCategoryNameById(Context context, String categoryId) {
		if (categoryCache == null) {
			loadCategories(context);
		}
		
		if (categoryCache.containsKey(categoryId)) {
			return (String)categoryCache.get(categoryId);
		}
		
		return "";
	}
	
	/**
	 * カテゴリ一覧を取得し、メモリキャッシュする。
	 * @param context
	 */
	private static void loadCategories(Context context) {
		// カテゴリを新しく読み込むので、カテゴリのキャッシュを初期化
		categoryCache = new HashMap();
		
		Cursor cursor = context.getContentResolver()
			.query(News.URI_CATEGORY,
				null, null, null, null);
		
		// With no cursor the cache stays an empty map rather than null, so later calls do not try
		// to load again.
		if (cursor == null) return;
		
		while(cursor.moveToNext()) {
			String categoryId = cursor.getString(
				cursor.getColumnIndex("ID"));
			String categoryName = cursor.getString(
				cursor.getColumnIndex("CATEGORY_NAME"));
			// For a duplicate ID the name from the last row read is kept.
			categoryCache.put(categoryId, categoryName);
		}
		cursor.close();
	}

	/**
	 * カテゴリを追加する
	 * 
	 * @param context
	 * @param categoryName カテゴリ名
	 * @param categoryId カテゴリID
	 */
	static void insertCategory(Context context, String categoryId, String categoryName) {
		ContentValues values = new ContentValues();
		values.put("CATEGORY_NAME", categoryName);
		values.put("ID", categoryId);
		context.getContentResolver().insert(News.URI_CATEGORY, values);
		
		// When the cache was still null, the load runs after the insert; the put then stores the
		// pair either way, replacing any name already held for that ID.
		if (categoryCache == null) {
			loadCategories(context);
		}
		categoryCache.put(categoryId, categoryName);
	}	
}
