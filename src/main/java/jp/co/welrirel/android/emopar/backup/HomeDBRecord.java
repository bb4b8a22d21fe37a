/*
 * Carries one row of the home table (timestamp, latitude, longitude, type id, confirmed value)
 * between HabitRepository and a backup. getRecordCount and getRecords read through the repository,
 * and getRecords copies every HomeData into a record. restoreToDB inserts a HomeData rebuilt from
 * the same five values.
 */
package jp.co.welrirel.android.emopar.backup;

import app.db.HabitRepository;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.environment.db.contact.HomeData;

/**
 * 自宅テーブルの1行分のデータ構造をあらわす.
 * 
 */
public class HomeDBRecord implements Restorable {
    private static final long serialVersionUID = 6438945977979992742L;
    /**
     * These fields are set only by the constructor and read through the getters; no method here
     * changes them after construction.
     */
    private long mTimestamp;
    private float mLatitude;
    private float mLongitude;
    private int mTypeid;
    private int mConfirmed;
    
    /**
     * 自宅テーブルの1行分のデータ構造.
     * 
     * @param timestamp    タイムスタンプ
     * @param lat 緯度
     * @param lng 経度
     * @param typeid    種別ID
     * @param confirmed 確認カラム
     */
    public HomeDBRecord(long timestamp, float lat, float lng, int typeid, int confirmed) {
        mTimestamp = timestamp;
        mLatitude = lat;
        mLongitude = lng;
        mTypeid = typeid;
        mConfirmed = confirmed;
    }
    
    /**
     * 自宅テーブルのレコード数を取得する.
     * 
     * @param context    アプリのコンテキスト
     * @return    レコード数
     */
    public static int getRecordCount(Context context) {
        return HabitRepository.countHomes(context);
    }
    
    /**
     * 自宅テーブルの全レコードを取得する.
     * 
     * @param context    アプリのコンテキスト
     * @return {@link HomeDBRecord}のリスト
     */
    public static List<HomeDBRecord> getRecords(Context context) {
        ArrayList<HomeDBRecord> list = new ArrayList<HomeDBRecord>();

        // Copies every home row the repository returns, with no time filter, unlike the from/to
        // readers of the visit and habit history records.
        List<HomeData> roomList = HabitRepository.getHomes(context);
        for (HomeData entity : roomList) {
            list.add (new HomeDBRecord(
                entity.getTimestamp(),
                entity.getLatitude(),
                entity.getLongitude(),
                entity.getTypeid(),
                entity.getConfirmed()
            ));
        }
        return list;
    }
    
    /**
     * @return confirmedを戻します。
     */
    public int getConfirmed() {
        return mConfirmed;
    }
    
    /**
     * @return latitudeを戻します。
     */
    public float getLatitude() {
        return mLatitude;
    }
    
    /**
     * @return longitudeを戻します。
     */
    public float getLongitude() {
        return mLongitude;
    }
    
    /**
     * @return timestampを戻します。
     */
    public long getTimestamp() {
        return mTimestamp;
    }
    
    /**
     * @return typeidを戻します。
     */
    public int getTypeid() {
        return mTypeid;
    }

    @Override
    public void restoreToDB(Context context) {
        // Writes the five saved values back in the order the constructor takes them; the record
        // holds no row id, so none is passed.
        HabitRepository.insertHome(context,
            new HomeData(
                mTimestamp,
                mLatitude,
                mLongitude,
                mTypeid,
                mConfirmed
            )
        );
    }
}
