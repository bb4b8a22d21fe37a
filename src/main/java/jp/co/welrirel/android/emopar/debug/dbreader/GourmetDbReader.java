/*
 * Shows per-prefecture update status for two gourmet datasets, shop information and local
 * specialty dishes, and opens one status entry as a list of that prefecture's records. readItems
 * loads both status lists into fields and returns their labels, all shop entries first and then
 * all local ones. openItem maps a position back onto those lists, so readItems must run first.
 * Both detail views use the same list dialog helper.
 */
package jp.co.welrirel.android.emopar.debug.dbreader;

import app.citycode.CityCodeExplorer;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.co.welrirel.android.environment.db.contact.Gourmet;

/**
 * グルメ情報DB閲覧
 *
 */
public class GourmetDbReader implements DbReader {

	/** 店情報の都道府県リスト */
	private ArrayList shopUpdateItems;

	/** ご当地グルメリスト */
	private ArrayList localUpdateItems;


	/**
	 * 都道府県ごとの更新状況の項目
	 */
	private class PrefItem {
		/**
		 * Used as a prefix filter on city_code when shop rows are fetched.
		 */
		String prefCode;
		/**
		 * Matched against the pref column of local dish rows.
		 */
		String prefName;
		/**
		 * Shown in the status list and used as the detail dialog title.
		 */
		String label;

		PrefItem(String prefCode, String prefName, String label) {
			this.prefCode = prefCode;
			this.prefName = prefName;
			this.label = label;
		}
	}

	/**
	 * Builds one PrefItem per row of the local update status table, labelled with the prefecture
	 * name and the last update date.
	 */
	private ArrayList loadLocalUpdateStatus(Context context) {
		Cursor cursor = context.getContentResolver().query(
				Gourmet.URI_GOURMET_LOCAL_UPDATE_STATUS, null, null, null, null);

		ArrayList newItem = new ArrayList();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());

		// Starts before the first row, so an empty table gives an empty list.
		while (cursor.moveToNext()) {
			String prefCode = cursor.getString(cursor.getColumnIndex("prefCode"));
			String prefName = CityCodeExplorer.getInstance(context)
					.getPrefectureNameByCode(prefCode);

			// last_update_timestamp is read as epoch milliseconds and shown as year/month/day in
			// the default time zone.
			String t = sdf.format(cursor.getLong(cursor.getColumnIndex(
					"last_update_timestamp")));
			String item = prefName + ": ご当地グルメ (" + t + ")";

			newItem.add(new PrefItem(prefCode, prefName, item));
		}
		cursor.close();
		return newItem;
	}

	/**
	 * Works like loadLocalUpdateStatus but reads the shop information status table and uses the
	 * お店情報 label.
	 */
	private ArrayList loadUpdateStatus(Context context) {
		Cursor cursor = context.getContentResolver().query(
				Gourmet.URI_GOURMET_UPDATE_STATUS, null, null, null, null);

		ArrayList newItem = new ArrayList();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());

		while (cursor.moveToNext()) {
			String prefCode = cursor.getString(cursor.getColumnIndex("prefCode"));
			String prefName = CityCodeExplorer.getInstance(context)
					.getPrefectureNameByCode(prefCode);

			String t = sdf.format(cursor.getLong(cursor.getColumnIndex(
					"last_update_timestamp")));
			String item = prefName + ": お店情報 (" + t + ")";

			newItem.add(new PrefItem(prefCode, prefName, item));
		}
		cursor.close();
		return newItem;
	}


	/**
	 * Shows itemList in a scrolling ListView inside an AlertDialog with only an OK button; rows
	 * have no click handling.
	 */
	private void showListDialog(Context context, ArrayList itemList, String title) {
		// 項目設定
		ArrayAdapter arrayAdapter = new ArrayAdapter(context, android.R.layout.simple_list_item_activated_1, itemList) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses the adapter's default row view and only changes its text size and minimum
				// height.
				View v = super.getView(position, convertView, parent);
				if (v instanceof TextView) {
					// 文字サイズと最小の高さを設定
					TextView tv = (TextView) v;
					tv.setTextSize(16);
					// setMinimumHeight takes a value in pixels.
					tv.setMinimumHeight(96);
					return tv;
				} else {
					return v;
				}
			}
		};

		// リスト設定ビュー生成
		ListView listView = new ListView(context);
		listView.setAdapter(arrayAdapter);

		// アラートダイアログを作成
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title)
				.setView(listView)
				.setPositiveButton("OK", null);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public List readItems(Context context) {
		ArrayList out = new ArrayList();

		// Stored for openItem. Positions from 0 up to the shop count are shop entries, and the
		// local entries follow.
		shopUpdateItems = loadUpdateStatus(context);
		for (PrefItem item : (ArrayList<PrefItem>) shopUpdateItems) {
			out.add(item.label);
		}

		localUpdateItems = loadLocalUpdateStatus(context);
		for (PrefItem item : (ArrayList<PrefItem>) localUpdateItems) {
			out.add(item.label);
		}

		return out;
	}

	@Override
	public void openItem(Context context, int index) {

		// Example: with 3 shop entries and 2 local ones, index 4 goes to the second branch and
		// opens localUpdateItems.get(1); index 5 or more does nothing.
		int shopSize = shopUpdateItems.size();
		int localSize = localUpdateItems.size();

		if (index < shopSize) {
			PrefItem prefItem = (PrefItem) shopUpdateItems.get(index);
			// City codes starting with the prefecture code belong to that prefecture. Appending
			// LIMIT to the sort order fetches only the 300 most recently updated shops.
			Cursor cursor = context.getContentResolver().query(
					Gourmet.URI_GOURMET, null,
					"city_code like ?", new String[]{prefItem.prefCode + "%"},
					"updated_at DESC LIMIT 300");
			if (cursor == null) {
				return;
			}

			ArrayList itemList = new ArrayList();
			// The first line is the row count, which the limit keeps at 300 or fewer.
			itemList.add(cursor.getCount() + "件");
			while (cursor.moveToNext()) {
				String item = cursor.getString(cursor.getColumnIndex("name"))
						+ " (" + cursor.getDouble(cursor.getColumnIndex("latitude")) + "," + cursor.getDouble(cursor.getColumnIndex("longitude")) + ")"
						+ "\nジャンル:[" + cursor.getString(cursor.getColumnIndex("genre")) + "]"
						+ "\n情報元:" + cursor.getString(cursor.getColumnIndex("provider"));
				itemList.add(item);
			}
			cursor.close();
			showListDialog(context, itemList, prefItem.label);
		} else if (index < shopSize + localSize) {
			// Subtracting shopSize gives the position within the local list.
			PrefItem prefItem = (PrefItem) localUpdateItems.get(index - shopSize);
			// Local dishes are matched by prefecture name rather than by code, and are sorted by
			// rank.
			Cursor cursor = context.getContentResolver().query(
					Gourmet.URI_GOURMET_LOCAL, null,
					"pref =?",
					new String[]{prefItem.prefName},
					"rank"
			);
			if (cursor == null) {
				return;
			}

			ArrayList itemList = new ArrayList();
			itemList.add(cursor.getCount() + "件");
			while (cursor.moveToNext()) {
				String item = cursor.getString(cursor.getColumnIndex("name"))
						+ "\nランキング: " + cursor.getInt(cursor.getColumnIndex("rank")) + "位"
						+ "\n情報元:" + cursor.getString(cursor.getColumnIndex("registerer"));
				itemList.add(item);
			}
			cursor.close();
			showListDialog(context, itemList, prefItem.label);
		}
	}

	/** {@inheritDoc} */
	@Override
	public String getTitle() {
		return "グルメ情報";
	}

}
