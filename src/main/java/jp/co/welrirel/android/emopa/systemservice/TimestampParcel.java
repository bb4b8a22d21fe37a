/*
 * Wraps one long timestamp as a Parcelable, written and read as a single long.
 */
package jp.co.welrirel.android.emopa.systemservice;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * タイムスタンプを保持するParcelableクラス.
 */
public class TimestampParcel implements Parcelable {
    
    /**
     * タイムスタンプ.
     */
    public long timestamp;
    
    /**
     * コンストラクタ.
     * 生成後にtimestampをセットして使用します.
     */
    public TimestampParcel() {};
    
    
    private TimestampParcel(Parcel in) {
        // The private constructor and writeToParcel each use exactly one long, eight bytes, and
        // nothing else is stored in this object's parcel data.
        timestamp = in.readLong();
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(timestamp);
    }
    
    /**
     * Parcel looks up CREATOR by name when it rebuilds this type with readParcelable.
     */
    public static final Creator<TimestampParcel> CREATOR = new Creator<TimestampParcel>() {
        @Override
        public TimestampParcel createFromParcel(Parcel in) {
            return new TimestampParcel(in);
        }
    
        @Override
        public TimestampParcel[] newArray(int size) {
            return new TimestampParcel[size];
        }
    };
}
