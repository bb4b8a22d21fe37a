/*
 * Stores weather topics, each a word and category with a time limit and an expiry time, through
 * the WeatherTopic content provider. addTopic inserts only when no row has the same word, category
 * and time limit. deleteExpiredTopics clears rows whose expiry has passed.
 */
package app.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import jp.co.welrirel.android.environment.db.contact.WeatherTopic;

public abstract class WeatherTopicDao {

    public static void deleteExpiredTopics(Context context) {
        // Removes rows whose EXPIRE is earlier than the current time in milliseconds, so a row
        // expiring exactly now stays.
        context.getContentResolver().delete(
                WeatherTopic.URI_WEATHERTOPIC,
                "EXPIRE < ?",
                new String[]{Long.toString(System.currentTimeMillis())});
    }

    public static boolean hasTopic(Context context, String word, String category) {
        // Matches word and category regardless of time limit, so this is true if the pair exists
        // under any time limit.
        Cursor cursor = context.getContentResolver().query(
                WeatherTopic.URI_WEATHERTOPIC,
                new String[]{"WORD"},
                "WORD =? AND CATEGORY =?",
                new String[]{word, category},
                null);

        // A null cursor is read as no topic.
        if (cursor == null) return false;

        boolean result = cursor.getCount() > 0;
        cursor.close();
        return result;
    }

    public static boolean hasTopicWithTimeLimit(Context context, String word, String category, long timeLimit) {
        Cursor cursor = context.getContentResolver().query(
                WeatherTopic.URI_WEATHERTOPIC,
                new String[]{"WORD"},
                "WORD =? AND CATEGORY =? AND " + "TIMELIMIT" + " =?",
                new String[]{word, category, Long.toString(timeLimit)},
                null);
        if (cursor == null) {
            return false;
        }
        boolean result = cursor.getCount() > 0;
        cursor.close();
        return result;
    }

    public static void addTopic(Context context, String word, String category, long timeLimit, long expire) {
        // The same word and category with a different time limit, say 1000 after 2000, still adds
        // a second row.
        if (hasTopicWithTimeLimit(context, word, category, timeLimit)) return;

        ContentResolver contentResolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("WORD", word);
        values.put("CATEGORY", category);
        values.put("TIMELIMIT", timeLimit);
        values.put("EXPIRE", expire);
        contentResolver.insert(WeatherTopic.URI_WEATHERTOPIC, values);
    }
}
