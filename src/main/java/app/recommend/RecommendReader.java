/*
 * Reads the first row of the recommend provider table into a map keyed description, image and
 * link, the columns saveData writes. Returns null when the query gives no cursor or no rows, and
 * closes any non-null cursor.
 */
package app.recommend;

import api.ProviderUris;

import android.content.Context;
import android.database.Cursor;

import java.util.HashMap;
import java.util.Map;

public abstract class RecommendReader {
    public static Map queryRecommend(Context context) {
        Cursor cursor = context.getContentResolver().query(ProviderUris.recommendUri, null, null, null, null);
        HashMap map;
        if ((cursor != null) && (cursor.moveToFirst())) {
            map = new HashMap();
            map.put("description", cursor
                    .getString(cursor
                            .getColumnIndex("DESCRIPTION")));
            map.put("image", cursor.getString(cursor
                    .getColumnIndex("IMAGE")));
            map.put("link", cursor.getString(cursor
                    .getColumnIndex("LINK")));
        } else
            map = null;
        if (cursor != null) {
            cursor.close();
        }
        return map;
    }
}
