/*
 * Backs up and restores the day totals for beginner and normal characters stored behind
 * OperatingTime.URI_AUTO_GROWTH. The count comes from a count(*) query, getRecords reads every row
 * into a record, and restoreToDB inserts one row per record.
 */
package jp.co.welrirel.android.emopar.backup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.environment.db.contact.OperatingTime;

public class CharacterUseDBRecord implements Restorable {
    private static final long serialVersionUID = 2529689726424507927L;

    final int mBeginnerCharaTotalDay;
    final int mNormalCharaTotalDay;

    public CharacterUseDBRecord(int beginnerCharaTotalDay, int normalCharaTotalDay) {
        mBeginnerCharaTotalDay = beginnerCharaTotalDay;
        mNormalCharaTotalDay = normalCharaTotalDay;
    }
    static public int getRecordCount(Context context) {
        int cnt = 0;
        // The provider returns a single row whose first column holds the row total; it is read by
        // index 0.
        String[] projection = {"count(*) AS count" };

        Cursor cursor = context.getContentResolver().query(
                OperatingTime.URI_AUTO_GROWTH,
                projection,
                null,
                null,
                null);

        // A null cursor leaves the count at 0.
        if(cursor != null) {
            cursor.moveToFirst();
            cnt = cursor.getInt(0);
            cursor.close();
        }

        return cnt;
    }

    static public List<CharacterUseDBRecord> getRecords(Context context){
        List<CharacterUseDBRecord> result = new ArrayList<CharacterUseDBRecord>();
        Cursor cursor = null;
        cursor = context.getContentResolver().query(
                OperatingTime.URI_AUTO_GROWTH,
                null,
                null,
                null,
                null);

        if(cursor == null) {
            return result;
        }

        // Column indexes are looked up by name on every row, so the order of columns in the
        // provider does not matter.
        while(cursor.moveToNext()) {
            final int beginnerCharaTotalDay = cursor.getInt(cursor.getColumnIndex(
                    "BEGINNER_CHARA_TOTAL_DAY"));
            final int normalCharaTotalDay = cursor.getInt(cursor.getColumnIndex(
                    "NORMAL_CHARA_TOTAL_DAY"));

            result.add(new CharacterUseDBRecord(beginnerCharaTotalDay, normalCharaTotalDay));
        }

        cursor.close();

        return result;
    }

    @Override
    public void restoreToDB(Context context) {
        ContentValues contentVal = new ContentValues();

        contentVal.put("BEGINNER_CHARA_TOTAL_DAY", mBeginnerCharaTotalDay);
        contentVal.put("NORMAL_CHARA_TOTAL_DAY", mNormalCharaTotalDay);

        // Each record is restored with insert, not update, so restoring into a table that already
        // has rows adds more rows.
        context.getContentResolver().insert(OperatingTime.URI_AUTO_GROWTH, contentVal);

        return;
    }
}
