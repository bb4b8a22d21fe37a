package jp.co.welrirel.android.environment.db.data;

import java.io.Serializable;

/**
 * 充電時間情報データクラス。
 */
public class ChargeLessTimeData implements Serializable {
    /** 充電時間 */
    private long mValue;
    /** 最終unplugタイムスタンプ */
    private long mLastUnplugTimestamp;
    /** 現在のタイムスタンプ */
    private long mTimestamp;
    /** 充電時間の差分（単位:分） */
    private long mValueDiff;
    /** 時間の差分（単位:分） */
    private long mTimestampDiff;

    /**
     * コンストラクタ。
     *
     * @param value                充電量
     * @param current_timestamp    時刻
     * @param try_timestamp_motion 最終unplugタイムスタンプ
     */
    public ChargeLessTimeData(long value, long current_timestamp, long try_timestamp_motion) {
        // The third argument is the last unplug timestamp, not the current time. Keep the argument
        // order value, current time, unplug time.
        this.mValue = value;
        this.mLastUnplugTimestamp = try_timestamp_motion;
        this.mTimestamp = current_timestamp;

        // -1 marks the two diffs as not computed. Callers should test for it before using them as
        // minutes.
        this.mValueDiff = -1;
        this.mTimestampDiff = -1;
    }

    /**
     * コンストラクタ。
     *
     * @param value                  充電量
     * @param current_timestamp      時刻
     * @param try_timestamp_motion   最終unplugタイムスタンプ
     * @param value_diff_minuite     差分時間
     * @param timestamp_diff_minuite 取得時刻差分
     */
    public ChargeLessTimeData(long value, long current_timestamp, long try_timestamp_motion,
            long value_diff_minuite, long timestamp_diff_minuite) {
        // Diff arguments are in minutes and stored as given, with no check against the timestamps.
        this.mValue = value;
        this.mLastUnplugTimestamp = try_timestamp_motion;
        this.mTimestamp = current_timestamp;

        this.mValueDiff = value_diff_minuite;
        this.mTimestampDiff = timestamp_diff_minuite;
    }

    /**
     * 最終unplugタイムスタンプを取得する
     *
     * @return 最終unplugタイムスタンプ
     */
    public long getLastUnplugTimestamp() {
        return this.mLastUnplugTimestamp;
    }

    /**
     * 時刻を取得する。
     *
     * @return 時刻
     */
    public long getTimestamp() {
        return this.mTimestamp;
    }

    /**
     * 時刻の差分を取得する。
     *
     * @return 時刻の差分
     */
    public long getTimestampDiff() {
        return this.mTimestampDiff;
    }

    /**
     * 充電量を取得する。
     *
     * @return 充電量
     */
    public long getValue() {
        return this.mValue;
    }

    /**
     * 充電時間の差分を取得する。
     *
     * @return 充電時間の差分
     */
    public long getValueDiff() {
        return this.mValueDiff;
    }

    /**
     * 充電時間が引数の値よりも大きいか？
     *
     * @param value 充電量
     * @return 大きい場合true、それ以外 false
     */
    public boolean isBiggerThan(long value) {
        // The comparison is strict. With a value of 30, isBiggerThan(30) is false and
        // isBiggerThan(29) is true.
        if (this.mValue > value) {
            return true;
        }
        return false;
    }
}
