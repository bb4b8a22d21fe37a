/*
 * Backs up and restores the line-section table at RailRoute.URI_LINE_SECTION, with one immutable
 * record per row holding its _id and nine text columns. getRecordCount and getRecords read through
 * the content provider. restoreToDB inserts the record back with all ten columns, including the
 * original _id.
 */
package jp.co.welrirel.android.emopar.backup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.environment.db.data.RailRoute;

/**
 * 路線-区間DBレコード
 */
public class RailLineSectionDBRecord implements Restorable {

    /**
     * Java serialization stream identifier. Changing it makes previously written records of this
     * class fail to deserialize.
     */
    private static final long serialVersionUID = -7383803351932590943L;

    /**
     * The row's original _id, which restoreToDB writes back explicitly.
     */
    final long mId;
    final String mRideStationId;
    final String mRideStationCode;
    final String mGetOffStationId;
    final String mGetOffStationCode;
    final String mLineName;
    final String mLineColor;
    final String mRescueCode;
    final String mRescueName;
    final String mReadName;

    /**
     * Every parameter after id is a String, so swapping two arguments compiles without complaint.
     * Keep the order matched to the getRecords call.
     */
    public RailLineSectionDBRecord(long id, String rideId, String rideCode,
            String getOffId, String getOffCode, String lineName, String lineColor,
            String rescueCode, String rescueName, String readName) {
        mId = id;
        mRideStationId = rideId;
        mRideStationCode = rideCode;
        mGetOffStationId = getOffId;
        mGetOffStationCode = getOffCode;
        mLineName = lineName;
        mLineColor = lineColor;
        mRescueCode = rescueCode;
        mRescueName = rescueName;
        mReadName = readName;
    }

    /**
     * 路線-区間DBテーブルのレコード数を返します。
     * @param context コンテキスト
     * @return レコード数
     */
    public static int getRecordCount(Context context) {
        int ret = 0;

        // Only _id is requested because just the row count is used. A null cursor gives 0.
        String[] projection = new String[] { "_id" };
        Cursor cursor = context.getContentResolver().query(RailRoute.URI_LINE_SECTION,
                projection, null, null, null);
        if (cursor != null) {
            ret = cursor.getCount();
            cursor.close();
        }

        return ret;
    }

    /**
     * 路線-区間DBテーブルからレコードを取得します。
     * @param context コンテキスト
     * @return バックアップレコードのリスト
     */
    public static List<RailLineSectionDBRecord> getRecords(Context context) {
        List<RailLineSectionDBRecord> ret = new ArrayList<RailLineSectionDBRecord>();
        // A null projection returns all columns. Each field is then found by name, so the column
        // order of the table does not matter.
        Cursor cursor = context.getContentResolver().query(RailRoute.URI_LINE_SECTION,
                null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(cursor.getColumnIndex("_id"));
                String rideId = cursor.getString(cursor.getColumnIndex("ride_station_id"));
                String rideCode = cursor.getString(cursor.getColumnIndex("ride_station_code"));
                String getOffId = cursor.getString(cursor.getColumnIndex("get_off_station_id"));
                String getOffCode = cursor.getString(cursor.getColumnIndex("get_off_station_code"));
                String lineName = cursor.getString(cursor.getColumnIndex("line_name"));
                String lineColor = cursor.getString(cursor.getColumnIndex("line_color"));
                String rescueCode = cursor.getString(cursor.getColumnIndex("rescue_code"));
                String rescueName = cursor.getString(cursor.getColumnIndex("rescue_name"));
                String readName = cursor.getString(cursor.getColumnIndex("read_name"));
                ret.add(new RailLineSectionDBRecord(
                        id, rideId, rideCode, getOffId, getOffCode,
                        lineName, lineColor, rescueCode, rescueName, readName));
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
        // Writing _id restores the row under its backed-up id instead of one assigned on insert.
        // What happens when a row with that id already exists is up to the provider.
        values.put("_id", mId);
        values.put("ride_station_id", mRideStationId);
        values.put("ride_station_code", mRideStationCode);
        values.put("get_off_station_id", mGetOffStationId);
        values.put("get_off_station_code", mGetOffStationCode);
        values.put("line_name", mLineName);
        values.put("line_color", mLineColor);
        values.put("rescue_code", mRescueCode);
        values.put("rescue_name", mRescueName);
        values.put("read_name", mReadName);
        context.getContentResolver().insert(RailRoute.URI_LINE_SECTION, values);
    }
}
