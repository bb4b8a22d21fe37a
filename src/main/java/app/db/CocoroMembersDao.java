/*
 * Keeps two entries in a key/value table behind CocoroMembers.URI: a link token under key
 * "linktoken" and an update marker under key "isUpdate". Writers insert key/value rows, readers
 * select by key, and deleteLinkToken removes the token by the same key.
 */
package app.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.device2.Logger2;
import jp.co.welrirel.android.environment.db.contact.CocoroMembers;

public abstract class CocoroMembersDao
{
	/**
	 * LinkTokenをセットする。
	 * @param linkToken LinkToken
	 */
	public static void setLinkToken(Context context, String linkToken)
	{
		Logger2.debug("CocoroMembersDao", "setLinkToken");
		// SQLiteTableに登録する内容を設定する。
		ContentValues values = new ContentValues();
		// Each call inserts a new row; whether an earlier linktoken row is replaced depends on the
		// provider and table.
		values.put("key", "linktoken");
		values.put("value", linkToken);
		// DB処理のためのContentResolverの作成する。
		ContentResolver con = context.getContentResolver();
    	// SQLite TABLEに登録する。
    	con.insert(CocoroMembers.URI, values);
	}

	/**
	 * データの更新状態を取得する。
	 * @param context Context
	 * @return true：更新(DB有り) false：未更新(DB無し)
	 */
	public static boolean isUpdated(Context context)
	{
		// SQLiteTAble検索用のSELECT文を設定する。UpdateデータをSELECT
		String whereStr = "key" + "=?";
		String[] whereArg = {"isUpdate"};
		// DB処理のためのContentResolverの作成する。
		ContentResolver con = context.getContentResolver();
		// SQLite TABLEにアクセスし、検索を実行する。
		Cursor cursor = con.query(CocoroMembers.URI, null, whereStr, whereArg, null);

		// A missing cursor is reported as not updated.
		if (cursor == null) {
			return false;
		}

		// 更新データが存在するかを確認する。
		boolean updated = cursor.moveToNext();
		// Only the presence of an isUpdate row counts; its value is not read, so the "OK" that
		// markUpdated stores is never checked here.
		cursor.close();

		Logger2.debug("CocoroMembersDao", "isUpdated:" + updated);

		return updated;
	}

	/**
	 * LinkTokenを取得する。
	 * @param context Context
	 * @return LinkToken
	 */
	public static String getLinkToken(Context context)
	{
		Logger2.debug("CocoroMembersDao", "getLinkToken");

		// Stays null when the cursor is missing or no linktoken row exists.
		String linkToken = null;

		// SQLiteTAble検索用のSELECT文を設定する。LinkTokenデータをSELECT
		String whereStr = "key" + "=?";
		String[] whereArg = {"linktoken"};

		// DB処理のためのContentResolverの作成する。
		ContentResolver con = context.getContentResolver();

		// SQLite TABLEにアクセスし、検索を実行する。
		Cursor cursor = con.query(CocoroMembers.URI, null, whereStr, whereArg, null);

		// No sort order is given, so when several linktoken rows exist, the provider decides which
		// one comes first.
		if (cursor != null) {

			// 最初の行のデータを読む。
			if (cursor.moveToNext()) {
				// Cursorから必要なカラムの列番号を取得する。
				final int valueColumn = cursor.getColumnIndex("value");

				// SELECTした値を得る。
				linkToken = cursor.getString(valueColumn);
			}

			cursor.close();

		}

		return linkToken;
	}

	/**
	 * LinkTokenを削除する。
	 * @param context Context
	 */
	public static void deleteLinkToken(Context context)
	{
		Logger2.debug("CocoroMembersDao", "deleteLinkToken");

		// SQLiteTAble更新用のwhere文を設定する。キーを"linktoken"とするデータを削除する。
		String whereStr = "key" + "=?";
		// Deletes every row keyed linktoken, so getLinkToken returns null afterwards.
		String[] whereArg = {"linktoken"};

		// DB処理のためのContentResolverの作成する。
		ContentResolver con = context.getContentResolver();

		// SQLite TABLEのデータを削除する。
		con.delete(CocoroMembers.URI, whereStr, whereArg);
	}

	/**
	 * 更新された事をDaoに反映する。
	 * @param context Context
	 */
	public static void markUpdated(Context context)
	{
		Logger2.debug("CocoroMembersDao", "updatedToDao");

		// SQLiteTableに登録する内容を設定する。
		ContentValues values = new ContentValues();
		// After this insert isUpdated returns true; no method here removes the marker.
		values.put("key", "isUpdate");
		values.put("value", "OK");

		// DB処理のためのContentResolverの作成する。
		ContentResolver con = context.getContentResolver();

		// SQLite TABLEに登録する。
		con.insert(CocoroMembers.URI, values);
	}
}
