/*
 * Backs up selected rows of the table at SharedData.URI and inserts them back on restore. Only
 * rows whose KEY matches default_% or equals emopa_id are selected. Each record keeps the text,
 * integer and real columns, with SQL NULL kept as Java null. On restore the emopa_id row is
 * written under old_emopa_id instead.
 */
package jp.co.welrirel.android.emopar.backup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.environment.db.contact.SharedData;

/**
 * 共有データDBテーブルレコード
 */
public class SharedDataDBRecord implements Restorable {
    /**
     * Java serialization stream identifier. Changing it makes previously written records of this
     * class fail to deserialize.
     */
    private static final long serialVersionUID = -8295358995152900224L;

    String mKey;
    String mValueText;
    /**
     * Boxed, like mValueReal, so a NULL column survives the round trip instead of becoming 0.
     */
    Long mValueInteger;
    Float mValueReal;

    public SharedDataDBRecord(String key,
            String text, Long intval, Float realval) {
        mKey = key;
        mValueText = text;
        mValueInteger = intval;
        mValueReal = realval;
    }

    /**
     * 共有データDBテーブルのうち、キーが default_% または emopa_id のレコード数を返します。
     * @param context コンテキスト
     * @return レコード数
     */
    public static int getRecordCount(Context context) {
        int ret = 0;
        String[] projection = new String[] {
            "_ID", "KEY"
        };
        // In SQL LIKE, _ also matches any single character, so default_% matches default followed
        // by at least one character, for example defaultX as well as default_x. getRecords uses
        // the same filter, and the two must stay in sync.
        String selection = "KEY like ? or KEY=?";
        String[] selectionArgs = new String[] {
            "default_%", "emopa_id"
        };
        Cursor cursor = context.getContentResolver().query(SharedData.URI,
                projection, selection, selectionArgs, null);
        if (cursor != null) {
            ret = cursor.getCount();
            cursor.close();
        }

        return ret;
    }

    /**
     * 共有データDBテーブルから、キーが default_% または emopa_id のレコードを取得します
     * @param context コンテキスト
     * @return バックアップレコードのリスト
     */
    public static List<SharedDataDBRecord> getRecords(Context context) {
        List<SharedDataDBRecord> ret = new ArrayList<SharedDataDBRecord>();
        String selection = "KEY like ? or KEY=?";
        String[] selectionArgs = new String[] {
            "default_%", "emopa_id"
        };
        Cursor cursor = context.getContentResolver().query(SharedData.URI,
                null, selection, selectionArgs, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String key = cursor.getString(cursor.getColumnIndex("KEY"));
                String text = cursor.getString(cursor.getColumnIndex("VALUE_TEXT"));
                Long intval = null;
                int indexInt = cursor.getColumnIndex("VALUE_INTEGER");
                // getLong and getFloat cannot tell NULL apart from a value, so isNull is checked
                // first.
                if (!cursor.isNull(indexInt)) {
                    intval = cursor.getLong(indexInt);
                }
                Float realval = null;
                int indexReal = cursor.getColumnIndex("VALUE_REAL");
                if (!cursor.isNull(indexReal)) {
                    realval = cursor.getFloat(indexReal);
                }
                ret.add(new SharedDataDBRecord(key, text, intval, realval));
            }
            cursor.close();
        }

        return ret;
    }

    /*
     * (非 Javadoc)
     * @see Restorable#restoreToDB(android.content.Context)
     */
    @Override
    public void restoreToDB(Context context) {
        ContentValues values = new ContentValues();
        // emopa_idは別キーで復元する
        if ("emopa_id".equals(mKey)) {
            // The new key is stored in mKey itself, so calling restoreToDB again on this object
            // also inserts under old_emopa_id.
            mKey = "old_emopa_id";
        }
        values.put("KEY", mKey);
        values.put("VALUE_TEXT", mValueText);
        // Putting a null Long or Float stores NULL in that column.
        values.put("VALUE_INTEGER", mValueInteger);
        values.put("VALUE_REAL", mValueReal);
        context.getContentResolver().insert(SharedData.URI, values);
    }
}
