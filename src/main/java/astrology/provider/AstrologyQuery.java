/*
 * Reads every row of the astrology provider into a map. Key "astrology" holds a map from row index
 * (0, 1, and so on) to ContentValues with lower-case field names; keys "link" and "day" come from
 * the row whose STAR is 1. A null cursor yields null, not an empty map.
 */
package astrology.provider;

import api.ProviderUris;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.HashMap;
import java.util.Map;

public abstract class AstrologyQuery {
	
	public static Map loadAstrology(Context context) {
		Cursor cursor = context.getContentResolver().query(ProviderUris.astrologyUri, null,
				null, null, null);
		Map result = null;
		
		if (cursor != null) {
			result = new HashMap();
			Map items = new HashMap();
			while (cursor.moveToNext()) {
				ContentValues values = new ContentValues();
				values.put("star", cursor.getString(cursor.getColumnIndex("STAR")));
				values.put("starsign", cursor.getString(cursor.getColumnIndex("STARSIGN")));
				values.put("kana", cursor.getString(cursor.getColumnIndex("KANA")));
				values.put("kikan", cursor.getString(cursor.getColumnIndex("KIKAN")));
				values.put("ranking", cursor.getString(cursor.getColumnIndex("RANKING")));
				values.put("total", cursor.getString(cursor.getColumnIndex("TOTAL")));
				values.put("rating", cursor.getString(cursor.getColumnIndex("RATING")));
				values.put("love", cursor.getString(cursor.getColumnIndex("LOVE")));
				values.put("l_rating", cursor.getString(cursor.getColumnIndex("L_RATING")));
				values.put("money", cursor.getString(cursor.getColumnIndex("MONEY")));
				values.put("m_rating", cursor.getString(cursor.getColumnIndex("M_RATING")));
				values.put("work", cursor.getString(cursor.getColumnIndex("WORK")));
				values.put("w_rating", cursor.getString(cursor.getColumnIndex("W_RATING")));
				values.put("luckycolor", cursor.getString(cursor.getColumnIndex("LUCKYCOLOR")));
				values.put("luckycolorcode", cursor.getString(cursor.getColumnIndex("LUCKYCOLORCODE")));
				values.put("luckyitem", cursor.getString(cursor.getColumnIndex("LUCKYITEM")));
				values.put("link", cursor.getString(cursor.getColumnIndex("LINK")));
				// The index is the current size, so entries follow cursor order from 0.
				items.put(items.size(), values);
				// getInt reads the stored text ID, so "01" compares equal to 1. If no row has STAR
				// 1, the result has no link or day key.
				if (cursor.getInt(cursor.getColumnIndex("STAR")) == 1) {
					result.put("link", cursor.getString(cursor.getColumnIndex("TOPLINK")));
					result.put("day", cursor.getString(cursor.getColumnIndex("DAY")));
				}
			}
			cursor.close();
			// An empty table still returns a map whose "astrology" entry is an empty map.
			result.put("astrology", items);
		}
		return result;
	}

}
