/*
 * Tracks how many shakes happened today in a single provider row with _id 1 that holds COUNT and
 * TIMESTAMP. recordShake reads today's count through getShakeCountToday, adds one and writes it
 * back with the given time, so a count stored on an earlier day restarts at 1.
 */
package app.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.Calendar;

import jp.co.welrirel.android.environment.db.contact.ShakeCount;

public abstract class ShakeCountStore {
    /**
     * The day check inside getShakeCountToday uses the device clock, not nowMillis, to decide
     * whether the old count still applies.
     */
    public static void recordShake(Context context, long nowMillis) {
        ContentResolver cr = context.getContentResolver();
        // 更新するカウントを generate
        int value = getShakeCountToday(context) + 1;
        ContentValues values = new ContentValues();
        values.put("_id", 1);
        values.put("COUNT", value);
        values.put("TIMESTAMP", nowMillis);
        // 存在しない場合は登録、存在する場合はアップデートする。
        Cursor cursor = cr.query(ShakeCount.URI, null, "_id = 1", null, null);
        // A missing cursor is treated as no row, so an insert is tried.
        if (cursor != null) {
            int count = cursor.getCount();
            cursor.close();
            if (count > 0) {
                cr.update(ShakeCount.URI, values, "_id = 1", null);
            } else {
                cr.insert(ShakeCount.URI, values);
            }
        } else {
            cr.insert(ShakeCount.URI, values);
        }
    }

    /**
     * Returns the stored count only when its timestamp falls on today's year and day of year in
     * the default time zone; otherwise, or when no row or cursor exists, returns 0.
     */
    public static int getShakeCountToday(Context context) {
        int shakeCount = 0;
        Cursor cursor = context.getContentResolver()
                .query(ShakeCount.URI, null,
                        "_id = 1", null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                shakeCount = cursor.getInt(cursor.getColumnIndex("COUNT"));
                long shakeTimestamp = cursor.getLong(cursor.getColumnIndex("TIMESTAMP"));
                Calendar calendar = Calendar.getInstance();
                int daysOfYearNow = calendar.get(Calendar.DAY_OF_YEAR);
                int yearNow = calendar.get(Calendar.YEAR);
                calendar.setTimeInMillis(shakeTimestamp);
                if (daysOfYearNow != calendar.get(Calendar.DAY_OF_YEAR)
                        || yearNow != calendar.get(Calendar.YEAR)) {
                    shakeCount = 0;
                }
            }
            cursor.close();
        }
        return shakeCount;
    }
}
