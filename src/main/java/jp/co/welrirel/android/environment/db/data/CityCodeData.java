/*
 * Holds one prefecture and city row: prefecture and city codes, names and readings, optional
 * address and section fields, and a Location built from a latitude and longitude. Three
 * constructors fill more fields in turn and leave the rest null. A Parcel constructor paired with
 * writeToParcel rebuilds an instance from a Parcel. getCityCodeFull concatenates the two codes,
 * getFullName joins whichever names are present, and getMetaCityCode parses both codes as integers
 * and maps them to a representative city code.
 */
package jp.co.welrirel.android.environment.db.data;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * DBの1レコードから取得されたデータを格納するためのクラス<br>
 * 都道府県名・市区郡名の読みを保存したDBからの都道府県名・市区郡名の文字列や<br>
 * 都道府県名・市区郡名の文字コードを保存する。また、その都道府県や市区郡の位置情報を保持する<br>
 */
public class CityCodeData implements Parcelable {
    private String mPrefCode;
    private String mPrefName;
    private String mPrefReadName;
    private String mCityCode;
    private String mCityName1;
    private String mCityName2;
    private String mCityReadName1;
    private String mCityReadName2;
    /**
     * Final. Each non-Parcel constructor creates it with provider name "CityCode" and sets only
     * latitude and longitude, so its other Location fields keep their defaults.
     */
    private final Location mLocation;
    private String mAddrCode;
    private String mSectionName1;
    private String mSectionName2;
    private String mSectionReadName1;
    private String mSectionReadName2;

    /**
     * Code-only form. Names and readings are set to null, and the address and section fields keep
     * Java's default null, so getFullName returns an empty string for such an instance.
     */
    public CityCodeData(final String prefCode, final String cityCode, final double latitude, final double longitude) {
        mPrefCode = prefCode;
        mPrefName = null;
        mPrefReadName = null;
        mCityCode = cityCode;
        mCityName1 = null;
        mCityName2 = null;
        mCityReadName1 = null;
        mCityReadName2 = null;
        mLocation = new Location("CityCode");
        mLocation.setLatitude(latitude);
        mLocation.setLongitude(longitude);
    }

    /**
     * Names form without address detail. The address code and all section names and readings are
     * null, so getFullName yields only the prefecture name followed by the city name.
     */
    public CityCodeData(final String prefCode, final String prefName, final String prefReadName,
            final String cityCode, final String cityName1, final String cityName2,
            final String cityReadName1, final String cityReadName2,
            final double latitude, final double longitude) {
        mPrefCode = prefCode;
        mPrefName = prefName;
        mPrefReadName = prefReadName;
        mCityCode = cityCode;
        mCityName1 = cityName1;
        mCityName2 = cityName2;
        mCityReadName1 = cityReadName1;
        mCityReadName2 = cityReadName2;
        mLocation = new Location("CityCode");
        mLocation.setLatitude(latitude);
        mLocation.setLongitude(longitude);
        mAddrCode = null;
        mSectionName1 = null;
        mSectionName2 = null;
        mSectionReadName1 = null;
        mSectionReadName2 = null;
    }

    /**
     * Full form with the address code and two levels of section names and readings. Latitude and
     * longitude come last in the argument list.
     */
    public CityCodeData(final String prefCode, final String prefName, final String prefReadName,
            final String cityCode, final String cityName1, final String cityName2,
            final String cityReadName1, final String cityReadName2,
            final String addrCode,
            final String sectionName1, final String sectionName2,
            final String sectionReadName1, final String sectionReadName2,
            final double latitude, final double longitude) {
        mPrefCode = prefCode;
        mPrefName = prefName;
        mPrefReadName = prefReadName;
        mCityCode = cityCode;
        mCityName1 = cityName1;
        mCityName2 = cityName2;
        mCityReadName1 = cityReadName1;
        mCityReadName2 = cityReadName2;
        mAddrCode = addrCode;
        mSectionName1 = sectionName1;
        mSectionName2 = sectionName2;
        mSectionReadName1 = sectionReadName1;
        mSectionReadName2 = sectionReadName2;
        mLocation = new Location("CityCode");
        mLocation.setLatitude(latitude);
        mLocation.setLongitude(longitude);
    }

    public static final Parcelable.Creator<CityCodeData> CREATOR =
            new Parcelable.Creator<CityCodeData>() {

                @Override
                public CityCodeData createFromParcel(final Parcel source) {
                    return new CityCodeData(source);
                }

                @Override
                public CityCodeData[] newArray(final int size) {
                    return new CityCodeData[size];
                }
            };

    /**
     * Reads the fields in exactly the order writeToParcel writes them: prefecture, city, Location,
     * then the address and section fields. A change to either method must be mirrored in the
     * other, or later fields are read from the wrong positions. Location's class loader lets
     * readParcelable create the nested object.
     */
    public CityCodeData(final Parcel in) {
        mPrefCode = in.readString();
        mPrefName = in.readString();
        mPrefReadName = in.readString();
        mCityCode = in.readString();
        mCityName1 = in.readString();
        mCityName2 = in.readString();
        mCityReadName1 = in.readString();
        mCityReadName2 = in.readString();
        mLocation = in.readParcelable(Location.class.getClassLoader());
        mAddrCode = in.readString();
        mSectionName1 = in.readString();
        mSectionName2 = in.readString();
        mSectionReadName1 = in.readString();
        mSectionReadName2 = in.readString();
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
     * 住所コードを返す
     * @return 住所コード
     */
    public String getAddrCode() {
        return mAddrCode;
    }

    /**
     * 市区郡コードを取得する
     * @return 市区郡コード
     */
    public String getCityCode() {
        return mCityCode;
    }

    /**
     * 都道府県・市区郡コードを含めた住所コードを返す
     * @return 都道府県・市区郡コード（都道府県コードと市区郡コードを結合した文字列）
     */
    public String getCityCodeFull() {
        // Both codes are required; if either is null the result is null, never a partial code.
        // Example: prefecture "13" and city "101" give "13101", with no padding or separator
        // added.
        if ((mCityCode != null) && (mPrefCode != null)) {
            return (mPrefCode + mCityCode);
        }
        return null;
    }
    /**
     * 市区郡名を取得する
     * @return 市区郡名（市区に当たる名前）
     */
    public String getCityName() {
        return mCityName1;
    }

    /**
     * 市区郡読みを取得する
     * @return 市区郡読み（市区に当たる読み方）
     */
    public String getCityReadName() {
        return mCityReadName1;
    }

    /**
     * 都道府県名・市区郡名・区名/大字名称を連結する
     * @return 住所名称
     */
    public String getFullName() {
        // Appends prefecture, city, section and subsection names in that order and skips any that
        // is null. The ward name (mCityName2) is not included. With no names set the result is "",
        // never null.
        StringBuilder fullName = new StringBuilder();

        if (getPrefName() != null) {
            fullName.append(getPrefName());
        }
        if (getCityName() != null) {
            fullName.append(getCityName());
        }
        if (getSectionName() != null) {
            fullName.append(getSectionName());
        }
        if (getSubSectionName() != null) {
            fullName.append(getSubSectionName());
        }

        return fullName.toString();
    }

    /**
     * 都道府県・市区郡の位置情報を取得する
     * @return 都道府県・市区郡の位置情報
     */
    public Location getLocation() {
        return mLocation;
    }

    /**
     * 都道府県コードと市区郡コードから代表となる市区郡コードを取得する
     * @return 代表の市区郡コード (文字列型)
     */
    public String getMetaCityCode() {
        // Both codes must be decimal integer strings. Integer.parseInt throws
        // NumberFormatException for null, empty or non-numeric text, so both codes must be set
        // before this is called. Leading zeros vanish here, for example "0345" parses to 345.
        int iCode = Integer.parseInt(mPrefCode);
        int iCity = Integer.parseInt(mCityCode);

        int result;

        if (iCity > 199) {
            if (iCity > 299) {
                // Codes of 300 and above are grouped into blocks. Prefecture 1 uses 30-wide
                // blocks, so city 345 gives 345 / 30 = 11 and 11 × 30 = 330. Prefecture 47 maps
                // 340–369 to 340 and 370–379 to 370. Every other case uses 20-wide blocks, so
                // prefecture 13 with city 365 gives 18 × 20 = 360, and prefecture 47 with city 385
                // gives 380.
                if (iCode == 1) {
                    //北海道の自治体コードから気象台コードへの変換
                    result = (iCity / 30) * 30;
                } else if (iCode == 47 && (iCity >= 340 && iCity <= 369)) {
                    //沖縄本島地方の処理
                    result = 340;
                    //沖縄本島地方の処理おわり
                } else if (iCode == 47 && (iCity >= 370 && iCity <= 379)) {
                    //大東島地方の処理
                    result = 370;
                    //大東島地方の処理おわり
                } else {
                    //北海道以外の自治体コードから気象台コードへの変換
                    result = (iCity / 20) * 20;
                }
            } else {
                // 200番台はそのまま
                result = iCity;
            }
        } else {
            //100番台の自治体コードから代表コードへの変換
            if (iCode == 27) {
                // Prefecture 27 splits codes below 200 at 140: 140–199 give 140 and anything up to
                // 139 gives 100. This check comes before the generic 130 threshold, so city 135
                // here gives 100.
                if (iCity > 139) {
                    result = 140;
                } else {
                    result = 100;
                }
            } else if (iCity > 129) {
                // Reached for 130–199 in prefectures other than 27. Prefecture 14 maps 150–199 to
                // 150 and 130–149 to 130. Any other prefecture maps the whole range to 130, so
                // prefecture 14 with city 155 gives 150, while prefecture 13 with city 155 gives
                // 130.
                if (iCode == 14 && iCity > 149) {
                    result = 150;
                } else {
                    result = 130;
                }
            } else {
                // Covers every remaining code up to 129, zero and negative values included; for
                // example, 101 gives 100.
                result = 100;
            }
        }

        // Returned as a plain decimal string without zero padding, so 100 becomes "100" however
        // the input codes were written.
        return Integer.toString(result);
    }

    /**
     * 都道府県コードを取得する
     * @return 都道府県コード
     */
    public String getPrefCode() {
        return mPrefCode;
    }

    /**
     * 都道府県名を取得する
     * @return 都道府県名
     */
    public String getPrefName() {
        return mPrefName;
    }

    /**
     * 都道府県読みを取得する
     * @return 都道府県読み
     */
    public String getPrefReadName() {
        return mPrefReadName;
    }

    /**
     * 区名/大字名称を取得する
     * @return 区名/大字名称
     */
    public String getSectionName() {
        return mSectionName1;
    }

    /**
     * 区名/大字名称読みを取得する
     * @return 区名/大字名称読み
     */
    public String getSectionReadName() {
        return mSectionReadName1;
    }

    /**
     * 大字名称を取得する
     * @return 大字名称
     */
    public String getSubSectionName() {
        return mSectionName2;
    }

    /**
     * 大字名称読みを取得する
     * @return 大字名称読み
     */
    public String getSubSectionReadName() {
        return mSectionReadName2;
    }

    /**
     * 政令都市に当たる区名を取得する
     * @return 区名
     */
    public String getWardName() {
        return mCityName2;
    }

    /**
     * 政令都市に当たる区名読みを取得する
     * @return 区名読み
     */
    public String getWardReadName() {
        return mCityReadName2;
    }

    /**
     * この受け渡しを、パーセル(受け渡しに使用されるコンテナ)に書き込む
     * @param dest 書き込むパーセル
     * @param flags Parcelable オブジェクトの記述方法のビットマスク
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // This write order is the Parcel layout that CityCodeData(Parcel) reads back. mLocation is
        // written as a nested Parcelable with the same flags.
        dest.writeString(mPrefCode);
        dest.writeString(mPrefName);
        dest.writeString(mPrefReadName);
        dest.writeString(mCityCode);
        dest.writeString(mCityName1);
        dest.writeString(mCityName2);
        dest.writeString(mCityReadName1);
        dest.writeString(mCityReadName2);
        dest.writeParcelable(mLocation, flags);
        dest.writeString(mAddrCode);
        dest.writeString(mSectionName1);
        dest.writeString(mSectionName2);
        dest.writeString(mSectionReadName1);
        dest.writeString(mSectionReadName2);
    }
}
