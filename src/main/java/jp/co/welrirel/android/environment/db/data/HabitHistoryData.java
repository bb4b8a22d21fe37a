/*
 * Immutable habit history row: record id, habit type id, clock type id, timestamp in milliseconds
 * and point value. getDayType derives the weekday from the timestamp.
 */
package jp.co.welrirel.android.environment.db.data;

import java.util.Calendar;

/**
 * HabitHistoryテーブルに格納されている１データを保持するクラス<br>
 * 行動パターンDBのHabitHistoryテーブルに保存されている１データを保持する<br>
 */
public class HabitHistoryData {
    private final long mId;
    private final int mHabitTypeId;
    private final int mClockTypeId;
    private final long mTimestamp;
    private final int mPoint;

    public HabitHistoryData(final long id, final int habittypeid, final int clocktypeid,
            final long timestamp, final int point) {
        mId = id;
        mHabitTypeId = habittypeid;
        mClockTypeId = clocktypeid;
        mTimestamp = timestamp;
        mPoint = point;
    }

    /**
     * 時間帯のタイプを返す
     * @return 時間帯のタイプ
     */
    public int getClockTypeId() {
        return mClockTypeId;
    }

    /**
     * 行動履歴が取得された日の曜日を値で返す
     * @return 行動履歴が取得された日の曜日、タイムスタンプが負なら-1
     */
    public int getDayType() {
        // Negative timestamps return -1 before any Calendar work. Zero is not negative, so it
        // still resolves to a weekday.
        if (mTimestamp < 0) {
            return -1;
        }
        // Calendar.getInstance uses the default time zone, so the same timestamp can give a
        // different weekday in another zone. DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(mTimestamp);
        return cal.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * 行動タイプを値で返す
     * @return 行動タイプ
     */
    public int getHabitTypeId() {
        return mHabitTypeId;
    }

    /**
     * IDを取得する
     * @return ID
     */
    public long getId() {
        return mId;
    }

    /**
     * 行動履歴の点数を取得する
     * @return 行動履歴の点数
     */
    public int getPoint() {
        return mPoint;
    }

    /**
     * 行動履歴の時間をミリ秒単位で取得する
     * @return 行動履歴の時間
     */
    public long getTimestamp() {
        return mTimestamp;
    }
}
