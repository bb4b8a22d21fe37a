/*
 * Carries a weather keyword made of a word, a category and a time limit, and passes it between
 * Android components as a Parcelable. The public constructor sets the values, CREATOR rebuilds
 * instances through the private Parcel constructor, and writeToParcel writes them back out. Reads
 * and writes must follow the same order (word, category, time limit) or the fields come back
 * swapped.
 */
package jp.co.welrirel.android.environment.db.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 天気予報キーワードクラス
 * 
 */
public class WeatherTopicData implements Parcelable {

    /**
     * Parcelオブジェクトを生成するCreator
     */
    public static final Parcelable.Creator<WeatherTopicData> CREATOR = new Parcelable.Creator<WeatherTopicData>() {
        @Override
        public WeatherTopicData createFromParcel(final Parcel in) {
            return new WeatherTopicData(in);
        }

        @Override
        public WeatherTopicData[] newArray(final int size) {
            return new WeatherTopicData[size];
        }
    };
    
    /** 単語 */
    private String mWord;
    
    /** カテゴリ */
    private String mCategory;
    
    /** タイムリミット */
    private Long mTimeLimit;
    
    /**
     * コンストラクタ
     * @param pWord 単語
     * @param pCategory カテゴリー
     * @param pTimeLimit タイムリミット
     */
    public WeatherTopicData(final String pWord, final String pCategory, final long pTimeLimit) {
        mWord = pWord;
        mCategory = pCategory;
        // The primitive long argument is autoboxed into the Long field here.
        mTimeLimit = pTimeLimit;
    }

    
    /**
     * コンストラクタ。Parcelable用。
     * 
     * @param source
     *            Parcel
     */
    private WeatherTopicData(final Parcel source) {
        mWord = source.readString();
        mCategory = source.readString();
        mTimeLimit = source.readLong();
    }
    
    /**
     * Parcelオブジェクトで使用時に実装する
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelオブジェクトに変換する
     * @param dest Parcel
     * @param flags int
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(mWord);
        dest.writeString(mCategory);
        // Unboxes the Long field. Both constructors assign it from a primitive long, so it holds a
        // value on this path.
        dest.writeLong(mTimeLimit);
    }
}
