/*
 * Represents a local-gourmet landmark tied to a city code record, adding a prefecture code, a city
 * code, an area name and a flag to the base landmark. createLocalGourumetData builds the base
 * fields through the builder with genre "7", area 10 and type SH_LOCAL_GOURMET, and takes the
 * position and both codes from the CityCodeData argument. Equality and the hash come from the base
 * class, so they depend only on the landmark id and the type.
 */
package jp.co.welrirel.android.environment.db.data;

import android.location.Location;

/**
 * ご当地グルメデータ<br>
 */
public class LandmarkLocalGourumetData extends LandmarkData {

    private final String mPrefCode;
    private final String mCityCode;
    private final String mAreaName;
    private final boolean  mIsBkyuu;        // B級フラグ

    /**
     * コンストラクタ<br>
     *
     * @param build ビルダー
     * @param prefCode 県コード
     * @param cityCode 市区町村コード
     * @param areaName ご当地グルメのエリア名(B層)
     * @param isBkyuu B級フラグ
     */
    private LandmarkLocalGourumetData(
            Builder build,
            String prefCode,
            String cityCode,
            String areaName,
            boolean  isBkyuu) {
        super(build);
        mPrefCode = prefCode;
        mCityCode = cityCode;
        mAreaName = areaName;
        mIsBkyuu = isBkyuu;
    }

    /**
     * ご当地グルメデータを生成<br>
     *
     * @param name
     *            店舗名(A層)
     * @param readName
     *            読み仮名(B層)
     * @param cityCode
     *            市区町村コードデータ
     * @param landmarkId
     *            ランドマークID
     * @param areaName
     *            エリア名(B層)
     * @param isBkyuu
     *            B級フラグ
     * @return ご当地グルメデータ
     */
    public static LandmarkLocalGourumetData createLocalGourumetData(
            String name,
            String readName,
            CityCodeData cityCode,
            String landmarkId, 
            String areaName, 
            boolean isBkyuu) {
        // Only latitude and longitude are copied from the city code's location, into a new
        // Location with its own provider. cityCode and its location must both be non-null.
        Location location = new Location("LocalGourumet");
        location.setLatitude(cityCode.getLocation().getLatitude());
        location.setLongitude(cityCode.getLocation().getLongitude());
        return new LandmarkLocalGourumetData(
                LandmarkData.builder()
                    .putName(name)                                  // 店舗名(A層)
                    .putReadName(readName)                          // 読み仮名(B層)
                    .putLocation(location)                          // 地点情報
                    .putArea(10)                                    // スポットエリア
                    .putGenreId("7")                                // ジャンル：ローカルグルメ
                    .putSubGenreId(null)                            // サブジャンルID
                    .putLandmarkId(landmarkId )                     // ランドマークID
                    .putLandmarkDataType(LandmakDataType.SH_LOCAL_GOURMET)  // ランドマークタイプ
                    .putProvider(null),
                    cityCode.getPrefCode(),
                    cityCode.getCityCode(),
                    areaName,
                    isBkyuu);
    }

    @Override
    public boolean equals(Object object) {
        // Delegates to the base class, so this object equals any LandmarkData with the same id and
        // type SH_LOCAL_GOURMET.
        return super.equals(object);
    }


    /**
     * ご当地グルメのエリア名を取得<br>
     *
     * @return mAreaName
     */
    public String getAreaName() {
        return mAreaName;
    }

    /**
     * 市区町村コードを取得<br>
     *
     * @return mCityCode
     */
    public String getCityCode() {
        return mCityCode;
    }
    /**
     * 市区町村コードを取得(加工有)<br>
     * <br>
     * @return mPrefCode+mCityCode
     */
    public String getCityCodeFull() {
        // Joins the two codes only when both are present; for example, "13" and "101" give
        // "13101". If either is null, the result is null rather than a partial code.
        if (mPrefCode != null && mCityCode != null) {
            return mPrefCode + mCityCode;
        }
        return null;
    }

    /**
     * 県コードを取得<br>
     *
     * @return mPrefCode
     */
    public String getPrefCode() {
        return mPrefCode;
    }


    @Override
    public int hashCode() {
        // The hash is the landmark id alone, which matches the base equality.
        return super.hashCode();
    }

    /**
     * B級フラグを取得<br>
     *
     * @return isBkyuu
     */
    public boolean isBkyuu() {
        return mIsBkyuu;
    }
}
