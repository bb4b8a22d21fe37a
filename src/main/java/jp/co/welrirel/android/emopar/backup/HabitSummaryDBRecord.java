/*
 * Carries one row of the life-habit summary table (habit type, time-of-day type, day type, summed
 * points) between HabitRepository and a backup. getRecordCount and getRecords read through the
 * repository, and getRecords copies each HabitSummaryData into an immutable record. restoreToDB
 * inserts a new HabitSummaryData built from the record.
 */
package jp.co.welrirel.android.emopar.backup;

import app.db.HabitRepository;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.environment.db.data.HabitSummaryData;

/**
 * 生活履歴集計テーブルの1行分の構造に対応する構造体.
 * 
 */
public class HabitSummaryDBRecord implements Restorable{
    private static final long serialVersionUID = 1178923432879473289L;
    private final int mHabitTypeId;
    private final int mClockTypeId;
    private final int mDayType;
    private final int mSumPoint;
    
    /**
     * 生活履歴集計テーブルの一行分のデータ構造.
     * 
     * @param habitTypeId    習慣行動種類ID
     * @param clockTypeId    時間帯種類ID
     * @param sumPoint    累積点数
     * @param dayType    曜日種類ID
     */
    public HabitSummaryDBRecord(int habitTypeId,
            int clockTypeId,
            int sumPoint,
            int dayType) {
        // The parameters come in the order habit, clock, sumPoint, dayType, while the fields list
        // day type before points. getRecords and restoreToDB both use this constructor order, so
        // swapping sumPoint and dayType anywhere would silently mix the two ints.
        mHabitTypeId = habitTypeId;
        mClockTypeId = clockTypeId;
        mDayType = dayType;
        mSumPoint = sumPoint;
    }
    
    /**
     * 履歴数を取得します.
     * @param context    アプリの{@link Context}
     * @return    履歴数
     */
    public static int getRecordCount(Context context) {
        return HabitRepository.countHabitSummaries(context);
    }
    
    /**
     * 生活履歴集計データを取得する.
     * 
     * @param context    アプリのコンテキスト
     * @return    結果のリスト
     */
    public static List<HabitSummaryDBRecord > getRecords(Context context) {
        List<HabitSummaryData> roomList = HabitRepository.getHabitSummaries(context);
        List<HabitSummaryDBRecord> result= new ArrayList<HabitSummaryDBRecord>();

        for (HabitSummaryData entity : roomList) {
            result.add(new HabitSummaryDBRecord(
                entity.getHabitTypeId(),
                entity.getClockTypeId(),
                entity.getSumPoint(),
                entity.getDayType()
            ));
        }
        return result;
    }
    /**
     * @return clocktypeを戻します。
     */
    public int getClockTypeId() {
        return mClockTypeId;
    }
    
    /**
     * {@link Calendar}の値で曜日を返す.
     * 
     * @return    {@link Calendar}の曜日種別
     */
    public int getDayType() {
        // Returns the day type exactly as stored, unlike HabitHistoryDBRecord.getDayType, which
        // computes the weekday from a timestamp.
        return mDayType;
    }
    
    /**
     * @return habit typeを戻します。
     */
    public int getHabitTypeId() {
        return mHabitTypeId;
    }
    
    /**
     * @return pointを戻します。
     */
    public int getSumPoint() {
        return mSumPoint;
    }
    
    @Override
    public void restoreToDB(Context context) {
        // The arguments follow the same habit, clock, sumPoint, dayType order as the constructor.
        HabitRepository.insertHabitSummary(context,
            new HabitSummaryData(
                mHabitTypeId,
                mClockTypeId,
                mSumPoint,
                mDayType
            )
        );
    }
}
