/*
 * Records open events as timestamps in the open_history table and counts them per calendar day,
 * reading and writing through the single helper instance.
 */
package app.history2;

import app.util.DebugLog;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import app.settings.PreferenceStore;

import java.util.Calendar;

public abstract class SpeakCountHistoryDao {
    public static boolean recordOpen(Context context) {
        PreferenceStore preferenceStore = new PreferenceStore(context);
        // A row is written only when isEmoparEnabled is true and isEmoparAvailable is false; the
        // return value says whether one was.
        if(preferenceStore.isEmoparEnabled() && !preferenceStore.isEmoparAvailable()) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("time", System.currentTimeMillis());
            getWritableDb(context).insert("open_history", null, contentValues);
            return true;
        } else {
            DebugLog.debugLog("SpeakCountHistoryDao", "Emopa is not ON");
            return false;
        }
    }

    /**
     * Truncates to midnight in the default calendar; for example, 14:30 on a day gives
     * 00:00:00.000 of that same day.
     */
    private static long startOfDay(long timestamp) {
        Calendar instance = Calendar.getInstance();
        instance.setTimeInMillis(timestamp);
        instance.get(Calendar.HOUR_OF_DAY);
        instance.set(Calendar.HOUR_OF_DAY, 0);
        instance.set(Calendar.MINUTE, 0);
        instance.set(Calendar.SECOND, 0);
        instance.set(Calendar.MILLISECOND, 0);
        return instance.getTimeInMillis();
    }

    public static void clearHistory(Context context) {
        // Deletes every row; the size trigger stays in place.
        getWritableDb(context).delete("open_history", null, null);
    }

    private static SQLiteDatabase getReadableDb(Context context) {
        return SpeakCountHistoryHelper.getInstance(context).getReadableDatabase();
    }

    public static int countForDay(Context context, long day) {
        String[] selectionArgs;
        long dayStart = startOfDay(day);
        // For a dayStart of T the range runs from T up to T + 86,400,000 ms, one 24-hour span.
        long dayEnd = dayStart + 86400000L;
        // A zero bound returns 0 without querying.
        if (dayStart == 0 || dayEnd == 0) {
            return 0;
        }
        selectionArgs = new String[]{String.valueOf(dayStart), String.valueOf(dayEnd)};
        // The upper bound is exclusive, so a row stamped exactly at dayEnd counts only for
        // the next day.
        return (int) DatabaseUtils.queryNumEntries(getReadableDb(context), "open_history", "time >= ? and time < ?", selectionArgs);
    }

    private static SQLiteDatabase getWritableDb(Context context) {
        return SpeakCountHistoryHelper.getInstance(context).getWritableDatabase();
    }
}
