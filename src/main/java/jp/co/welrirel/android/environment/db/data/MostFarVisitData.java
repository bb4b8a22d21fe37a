package jp.co.welrirel.android.environment.db.data;

import app.db.DistanceHistoryDb;

import java.io.Serializable;

/**
 * 最遠訪問地点のデータを保持するクラス<br>
 */
public class MostFarVisitData implements Serializable {

    /**
     * The class is Serializable, so renaming or retyping these fields changes the serialized form.
     */
    private String mType;      // 種類

    private double mValue;     // 値
    private long mTimestamp;   // 確定時刻
    private double mValueDiff; // 地点更新での値の差分
    private long mTimestampDiff; // 地点更新での時刻の差分
    private double mLatitude;  // 緯度
    private double mLongitude;  // 経度

    /**
     * コンストラクタ<br>
     * 地点更新情報は全てデフォルト値(-1)で設定する。
     *
     * @param type 種類
     * @param value 値
     * @param timestamp 時刻
     * @param latitude 緯度
     * @param longitude 経度
     */
    public MostFarVisitData(String type, double value, long timestamp,
            double latitude, double longitude) {
        mType = type;
        mValue = value;
        mTimestamp = timestamp;
        // -1 marks the absence of point-update data for both differences. It is not a real
        // difference.
        mValueDiff = -1;
        mTimestampDiff = -1;

        mLatitude = latitude;     // 緯度
        mLongitude = longitude;   // 経度
    }

    /**
     * コンストラクタ<br>
     * 地点更新時に使用
     *
     * @param type 種類
     * @param value 値
     * @param timestamp 時刻
     * @param valueDiff 値の差分
     * @param timestampDiff 時刻の差分
     * @param latitude 緯度
     * @param longitude 経度
     */
    public MostFarVisitData(String type, double value, long timestamp,
            double valueDiff, long timestampDiff, double latitude, double longitude) {
        mType = type;
        mValue = value;
        mTimestamp = timestamp;
        mValueDiff = valueDiff;
        mTimestampDiff = timestampDiff;

        mLatitude = latitude;     // 緯度
        mLongitude = longitude;   // 経度
    }

    /**
     * 緯度の取得
     * @return 緯度
     */
    public double getLatitude() {
        return mLatitude;
    }

    /**
     * 経度の取得
     * @return 経度
     */
    public double getLongitude() {
        return mLongitude;
    }

    /**
     * 時刻を取得<br>
     *
     * @return mTimestamp
     */
    public long getTimestamp() {
        return mTimestamp;
    }

    /**
     * 時刻の差分を取得<br>
     *
     * @return 時刻の差分
     */
    public long getTimestampDiff() {
        return mTimestampDiff;
    }

    /**
     * タイプを取得
     * @return mType
     */
    public String getType() {
        return mType;
    }

    /**
     * 値を取得<br>
     *
     * @return mValue
     */
    public double getValue() {
        return mValue;
    }

    /**
     * 値の差分を取得
     *
     * @return mValueDiff
     */
    public double getValueDiff() {
        return mValueDiff;
    }

    /**
     * 引数よりも遠いかを確認する
     *
     * @param value 確認する値
     * @return 引数よりも遠い場合true
     */
    public boolean isBiggerThan(double value) {
        // When isWestOrSouthDirection is true for the type, a smaller value counts as farther;
        // otherwise a larger one does. Equal values never count. For example, mValue 130.0 against
        // 135.0 returns true in the first case and false in the second.
        boolean ret = false;

        if (DistanceHistoryDb.isWestOrSouthDirection(mType)) {
            if (mValue < value) {
                ret =  true;
            }
        } else {
            if (mValue > value) {
                ret = true;
            }
        }

        return ret;
    }
}
