/*
 * Lists fortune rows from the Fortune content provider ordered by ranking, and shows one row's
 * details in a dialog. readItems fills fortuneIds in the same order as the labels it returns.
 * openItem must therefore follow a readItems call and receive a position in that list, which it
 * uses to find the row ID.
 */
package jp.co.welrirel.android.emopar.debug.dbreader;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.environment.db.contact.Fortune;

/**
 * 占いデータ閲覧クラス
 */
public class FortuneDbReader implements DbReader {

	//一覧に表示した占いのID
	private List fortuneIds = new ArrayList();

	/**
	 * 一覧取得
	 */
	@Override
	public List readItems(Context context) {
		// Cleared so that IDs from an earlier call cannot shift the mapping between list positions
		// and rows.
		fortuneIds.clear();

		List itemList = new ArrayList();//一覧

		Cursor cursor = context.getContentResolver().query(Fortune.URI,
				null, null, null,"RANKING ASC");

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					String label;
					// Position i here matches position i of the returned label list, and openItem
					// relies on that.
					fortuneIds.add(cursor.getInt(cursor.getColumnIndex("ID")));
					// Each label is the constellation name, " : ", the ranking and the 位 suffix,
					// for example "X : 3位".
					label = cursor.getString(cursor.getColumnIndex("CONSTELLATION_NAME"))+" : "+cursor.getString(cursor.getColumnIndex("RANKING"))+"位";
					itemList.add(label);

				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return itemList;
	}

	/**
	 * 選択された占いの詳細をダイアログで表示する.
	 */
	@Override
	public void openItem(final Context context, int index) {
		// Looks the row up again by its stored ID, not by position. An index outside the last
		// readItems result throws from List.get.
		Cursor cursor = context.getContentResolver()
				.query(Fortune.URI, null,  "ID=?",new String[]{String.valueOf(fortuneIds.get(index))}, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				List<String> itemList = new ArrayList<String>();
				itemList.add(cursor.getString(cursor.getColumnIndex("DATE")));
				itemList.add("総合 "+cursor.getString(cursor.getColumnIndex("RANKING"))+"位");
				itemList.add("読み仮名 : "+cursor.getString(cursor.getColumnIndex("CONSTELLATION_NAME")));
				itemList.add("期間"+cursor.getString(cursor.getColumnIndex("TERM")));
				itemList.add("総合運 ☆"+cursor.getInt(cursor.getColumnIndex("TOTAL_FORTUNE_GRADE"))+"\n"+cursor.getString(cursor.getColumnIndex("TOTAL_FORTUNE_TEXT")));
				itemList.add("恋愛運 ☆"+cursor.getInt(cursor.getColumnIndex("LOVE_FORTUNE_GRADE"))+"\n"+cursor.getString(cursor.getColumnIndex("LOVE_FORTUNE_TEXT")));
				itemList.add("金運 ☆"+cursor.getInt(cursor.getColumnIndex("MONEY_FORTUNE_GRADE"))+"\n"+cursor.getString(cursor.getColumnIndex("MONEY_FORTUNE_TEXT")));
				itemList.add("仕事運 ☆"+cursor.getInt(cursor.getColumnIndex("BUSINESS_FORTUNE_GRADE"))+"\n"+cursor.getString(cursor.getColumnIndex("BUSINESS_FORTUNE_TEXT")));
				// Shows each line as a list item with no click listener, titled with the
				// constellation name.
				new AlertDialog.Builder(context)
						.setTitle(cursor.getString(cursor.getColumnIndex("CONSTELLATION_NAME")))
						.setItems(itemList.toArray(new String[itemList.size()]), null)
						.create()
						.show();
			}
			// Closed whether or not a row matched the ID.
			cursor.close();
		}
	}

	@Override
	public String getTitle() {
		return "占い";
	}

}
