/*
 * Shows stored news items with the highest user interest first, and opens a detail dialog for a
 * tapped item. readItems fills newsIds in step with the returned titles, so openItem must follow a
 * readItems call. openItem queries the tapped item again by its NEWS_ID and builds a message with
 * category, link, reading, keywords and flags. The dialog offers a button that opens the link.
 * getCategoryName turns the numeric category into a name through a second table.
 */
package jp.co.welrirel.android.emopar.debug.dbreader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.welrirel.android.environment.db.contact.News;

/**
 * Newsデータベースの検索
 *
 */
public class NewsDbReader implements  DbReader {
	/** ニュースID　*/
	protected final List newsIds = new ArrayList();

	/**
	 * Starts an ACTION_VIEW intent for the URL. FLAG_ACTIVITY_NEW_TASK allows the start from a
	 * context that is not an Activity. The dialog and which arguments are unused.
	 */
	private static void openUrl(String url, Context context, DialogInterface dialog, int which) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	public List readItems(Context context) {
		newsIds.clear();
		List items = new ArrayList();
		Uri uri = News.URI_NEWS;
		// Sorting by USER_INTEREST descending puts the highest interest scores first.
		Cursor c = context.getContentResolver().query(uri, null, null, null, "USER_INTEREST" + " DESC");
		if(c != null){
			if(c.moveToFirst()){
				// The formatter is built once per query with the US locale, so the date text does
				// not depend on device settings.
				SimpleDateFormat dfm = new SimpleDateFormat("MM/dd HH:mm", Locale.US);
				do{
					newsIds.add(c.getString(c.getColumnIndex("NEWS_ID")));
					// Only a READ_FLAG of exactly 1 shows as read; any other value shows as
					// unread.
					String read = c.getInt(c.getColumnIndex("READ_FLAG")) == 1 ? "既読" : "未読";
					items.add( c.getString(c.getColumnIndex("TITLE")) + "\n"
							+ dfm.format(new Date(c.getLong(c.getColumnIndex("UPDATEMILLIS")))) + "\n"
							+ read + " 嗜好 : " + c.getInt(c.getColumnIndex("USER_INTEREST")) + ","
							+ c.getString(c.getColumnIndex("SPEAK_USER_INTEREST")) );
					}while(c.moveToNext());
			}
			c.close();
		}
		return items;
	}

	@Override
	public void openItem(final Context context, int position) {
		// position indexes newsIds from the last readItems call, and the stored id becomes the
		// selection argument.
		Cursor c = context.getContentResolver().query(News.URI_NEWS, null, "NEWS_ID" + "=?"
				, new String[]{(String) newsIds.get(position)}, null);
		if(c != null){
			if(c.moveToFirst()){
				final String link = c.getString(c.getColumnIndex("LINK"));
				String category= getCategoryName(context, c.getInt(c.getColumnIndex("CATEGORY")));
				String message = "ジャンル : " + category+"\n" +
						"URL : " + link +"\n" +
						"読み : " + c.getString(c.getColumnIndex("SPEAK_TITLE"))+"\n" +
						"キーワード : " + c.getString(c.getColumnIndex("PREWORD"))+", 種別 "+c.getString(c.getColumnIndex("WORD_TYPE"))+"\n" +
						"キーワード2 : " + c.getString(c.getColumnIndex("PREWORD_2ND"))+"\n" +
						"ワード1 Parts : " +c.getString(c.getColumnIndex("PREWORD_PARTS"))+"\n" +
						"ワード2 Parts : " +c.getString(c.getColumnIndex("PREWORD_PARTS_2ND"))+"\n"+
						new SimpleDateFormat("MM/dd HH:mm", Locale.US).format(c.getLong(c.getColumnIndex("UPDATEMILLIS"))) + "更新\n" +
						(c.getInt(c.getColumnIndex("READ_FLAG")) == 1 ? "既読" : "未読") +
						"\n嗜好 : " + c.getInt(c.getColumnIndex("USER_INTEREST")) +
						", " + c.getString(c.getColumnIndex("SPEAK_USER_INTEREST"));

				// link is captured as final so the button lambda can still open it after the
				// cursor is closed.
				AlertDialog.Builder builder = new AlertDialog.Builder(context)
						.setMessage(message)
						.setPositiveButton("開く", (dialog, which) -> openUrl(link, context, dialog, which))

						.setNegativeButton("閉じる", null);

				builder.create().show();
			}
			c.close();
		}
	}

	@Override
	public String getTitle() {
        return "ニュース";
	}
	/**
	 * Looks up the category row by ID and returns its CATEGORY_NAME. It returns "none" when the
	 * cursor is null or has no row.
	 */
	protected String getCategoryName(Context application, int categoryId){
		Cursor c = application.getContentResolver().query(News.URI_CATEGORY, null, "ID" + "=?"
				, new String[]{String.valueOf( categoryId )}, null );
		String categoryName = "none";
		if(c !=null){
			if(c.moveToFirst()){
				categoryName = c.getString(c.getColumnIndex("CATEGORY_NAME"));
			}
			c.close();
		}
		return categoryName;
	}
}
