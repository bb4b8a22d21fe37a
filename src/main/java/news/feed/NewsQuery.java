/*
 * Reads every stored news row into a map after first deleting rows whose TTL has expired.
 */
package news.feed;

import api.ProviderUris;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.HashMap;
import java.util.Map;

public abstract class NewsQuery {
    /**
     * Returns a map from Integer index (0, 1, 2 in cursor order) to ContentValues with lower-case
     * keys title, category, link, guid, pubdate and updateddate; the TTL column is not copied.
     * Returns null when the query gives no cursor, and an empty map when there are no rows.
     */
    public static Map queryAllNews(Context context) {
        ContentResolver resolver = context.getContentResolver();
        NewsRssParser.removeExpired(context);
        Cursor cursor = resolver.query(ProviderUris.newsUri, null, null, null, null);
        Map items = null;
        if (cursor != null) {
            items = new HashMap();
            int index = 0;
            while (cursor.moveToNext()) {
                ContentValues data = new ContentValues();
                data.put("title", cursor.getString(cursor.getColumnIndex("TITLE")));
                data.put("category", cursor.getString(cursor.getColumnIndex("CATEGORY")));
                data.put("link", cursor.getString(cursor.getColumnIndex("LINK")));
                data.put("guid", cursor.getString(cursor.getColumnIndex("GUID")));
                data.put("pubdate", cursor.getString(cursor.getColumnIndex("PUBDATE")));
                data.put("updateddate", cursor.getString(cursor.getColumnIndex("UPDATEDDATE")));
                items.put(index, data);
                index++;
            }
            cursor.close();
        }
        return items;
    }
}
