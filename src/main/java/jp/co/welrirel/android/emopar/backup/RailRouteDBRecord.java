/*
 * Backs up and restores the route table at RailRoute.URI_ROUTE as records of line_ids, timestamp
 * and status. Reads go through the content provider, and restoreToDB inserts one row per record.
 */
package jp.co.welrirel.android.emopar.backup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.environment.db.data.RailRoute;

/**
 * 路線経路DBレコード
 */
public class RailRouteDBRecord implements Restorable {

    /**
     * Java serialization stream identifier. Changing it makes previously written records of this
     * class fail to deserialize.
     */
    private static final long serialVersionUID = -930429597598432731L;

    /**
     * Stored exactly as the provider returns it; its inner format is not parsed here.
     */
    final String mLineIds;
    final long mTimestamp;
    final int mStatus;

    public RailRouteDBRecord(String lineIds, long timestamp, int status) {
        mLineIds = lineIds;
        mTimestamp = timestamp;
        mStatus = status;
    }

    /**
     * 路線経路DBテーブルのレコード数を返します。
     * @param context コンテキスト
     * @return レコード数
     */
    public static int getRecordCount(Context context) {
        int ret = 0;
        // Counting requests only _id and uses the cursor's row count. A null cursor gives 0.
        String[] projection = new String[] { "_id" };
        Cursor cursor = context.getContentResolver().query(RailRoute.URI_ROUTE,
                projection, null, null, null);
        if (cursor != null) {
            ret = cursor.getCount();
            cursor.close();
        }

        return ret;
    }

    /**
     * 路線経路DBテーブルからレコードを取得します。
     * @param context コンテキスト
     * @return バックアップレコードのリスト
     */
    public static List<RailRouteDBRecord> getRecords(Context context) {
        List<RailRouteDBRecord> ret = new ArrayList<RailRouteDBRecord>();
        Cursor cursor = context.getContentResolver().query(RailRoute.URI_ROUTE,
                null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // _id is not read, so unlike the line-section records, a restored route row does
                // not keep its old id.
                String lineIds = cursor.getString(cursor.getColumnIndex("line_ids"));
                long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
                int status = cursor.getInt(cursor.getColumnIndex("status"));
                ret.add(new RailRouteDBRecord(lineIds, timestamp, status));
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
        values.put("line_ids", mLineIds);
        values.put("timestamp", mTimestamp);
        values.put("status", mStatus);
        context.getContentResolver().insert(RailRoute.URI_ROUTE, values);
    }
}
