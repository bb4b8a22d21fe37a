/*
 * Reads program rating rows dated from midnight two days ago onward from
 * ProviderUris.programRatingUri and turns each into a FeedItem. The map's keys are insertion
 * indexes 0, 1, 2 and so on, following cursor order, which is DATE then RANK ascending. The result
 * is null when the resolver returns no cursor and empty when no rows match.
 */
package epg.schedule;

import android.content.Context;
import android.database.Cursor;

import api.ProviderUris;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public abstract class FeedLoader {

    public static Map loadItems(Context applicationContext) {
        Map feedItems = null;
        // midnight two days ago
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        // For example, at 15:30 on the 10th this yields 00:00:00.000 on the 8th in the device's
        // default time zone.
        cal.add(Calendar.DAY_OF_YEAR, -2);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        long requestDate = cal.getTimeInMillis();

        String[] projection = new String[]{"AREA", "DATE", "TITLE", "TITLE_KANA", "RANK", "STATION", "GENRE", "LINK", "START", "END"};
        String selection = "DATE >= ?";
        String sortOrder = "DATE ASC, RANK ASC";
        String select = Long.toString(requestDate);
        String[] args = new String[]{select};


        Cursor cursor = applicationContext.getContentResolver().query(ProviderUris.programRatingUri, projection, selection, args, sortOrder);
        if (cursor == null) {
            return feedItems;
        }

        feedItems = new HashMap();
        int i = 0;
        while (cursor.moveToNext()) {
            // Column indexes follow the projection array's order, so the two must change together.
            String area = cursor.getString(0);
            long date = cursor.getLong(1);
            String title = cursor.getString(2);
            String titleKana = cursor.getString(3);
            int rank = cursor.getInt(4);
            String station = cursor.getString(5);
            int genre = cursor.getInt(6);
            String link = cursor.getString(7);
            long start = cursor.getLong(8);
            long end = cursor.getLong(9);

            // A missing or empty kana title falls back to the plain title.
            if (titleKana == null || titleKana.isEmpty()) {
                titleKana = title;
            }

            FeedItem item = new FeedItem(area, date, title, titleKana, rank, station, genre, link, start, end);
            feedItems.put(i++, item);
        }
        cursor.close();
        return feedItems;
    }
}
