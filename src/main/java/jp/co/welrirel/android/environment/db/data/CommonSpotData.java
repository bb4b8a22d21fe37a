/*
 * Immutable Parcelable bundle of a Location, a LandmarkDistanceData result and a base URL string,
 * carried and restored as one value.
 */
package jp.co.welrirel.android.environment.db.data;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * 近場スポット検索APIの結果を格納したクラス
 */
public class CommonSpotData implements Parcelable {

    private final Location mLocation;
    /** 地物距離 */
    private final LandmarkDistanceData mCommonSpotData;
    private final String mBaseUrl;

    public CommonSpotData(final Location l, final LandmarkDistanceData data, final String baseUrl) {
        mLocation = l;
        mCommonSpotData = data;
        mBaseUrl = baseUrl;
    }

    public static final Parcelable.Creator<CommonSpotData> CREATOR =
            new Parcelable.Creator<CommonSpotData>() {

        @Override
        public CommonSpotData createFromParcel(final Parcel source) {
            return new CommonSpotData(source);
        }

        @Override
        public CommonSpotData[] newArray(final int size) {
            return new CommonSpotData[size];
        }
    };

    /**
     * Reads the three values through the public constructor. Java evaluates arguments left to
     * right, so the reads follow the write order in writeToParcel. Each nested Parcelable is
     * loaded with its own class's loader.
     */
    private CommonSpotData(final Parcel in) {
        this(in.<Location>readParcelable(Location.class.getClassLoader()),
                in.<LandmarkDistanceData>readParcelable(LandmarkDistanceData.class.getClassLoader()),
                in.readString());
    }

    /**
     * この受け渡しに含まれる特別なオブジェクトの種類を返す
     * @return 特別なオブジェクトの種類
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * ベースURLを返す
     * @return ベースURL
     */
    public String getBaseUrl() {
        return mBaseUrl;
    }

    /**
     * Returns the same LandmarkDistanceData reference that was passed at construction.
     */
    public LandmarkDistanceData getCommonSpotData() {
        return mCommonSpotData;
    }

    /**
     * 場所の緯度と経度を返す
     * @return 場所の緯度と経度
     */
    public Location getLocation() {
        return mLocation;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The order must stay Location, LandmarkDistanceData, then base URL to match the Parcel
        // constructor.
        dest.writeParcelable(mLocation, flags);
        dest.writeParcelable(mCommonSpotData, flags);
        dest.writeString(mBaseUrl);
    }
}
