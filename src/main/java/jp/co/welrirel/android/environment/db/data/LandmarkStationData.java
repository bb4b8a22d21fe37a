package jp.co.welrirel.android.environment.db.data;

import android.location.Location;

/**
 * 駅データ
 */
public class LandmarkStationData extends LandmarkData {

    /**
     * Rail details are kept only here. Equality and hash still depend only on the landmark id and
     * type STATION.
     */
    private final String mRailName;
    private final String mRailCategory;
    private final String mCompany;

    /**
     * コンストラクタ<br>
     *
     * @param builder ビルダー
     * @param railCategory 路線種別
     * @param company 運行会社
     * @param railName 路線名
     */
    private LandmarkStationData(
            Builder builder,
            String railCategory,
            String company,
            String railName) {
        // The parameter order railCategory, company, railName differs from the field order. All
        // three are Strings, so swapped arguments still compile.
        super(builder);
        mRailName = railName;
        mRailCategory = railCategory;
        mCompany = company;
    }
    /**
     * 駅ランドマークデータを生成<br>
     *
     * @param name
     *            駅名(駅付き)(A層)
     * @param readName
     *            読み仮名(駅付き)(B層)
     * @param latitude
     *            緯度
     * @param longitude
     *            経度
     * @param area
     *            スポットエリア
     * @param landmarkId
     *            ランドマークID
     * @param railCategory
     *            路線種別
     * @param companyName
     *            運行会社
     * @param railName
     *            路線名
     * @return 駅データクラス
     */
    public static LandmarkStationData createStationData(
            String name, 
            String readName, 
            double latitude, 
            double longitude, 
            int area, 
            String landmarkId,
            String railCategory,
            String companyName, 
            String railName) {
        // Builds a fresh Location with provider "Station" from the two coordinates alone.
        Location location = new Location("Station");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Genre "1" and type STATION are fixed, while the area comes from the caller. Sub-genre
        // and provider stay null.
        return new LandmarkStationData(
                LandmarkData.builder()
                    .putName(name)                                              // 駅名(駅付き)(A層)
                    .putReadName(readName)                                      // 読み仮名(駅付き)(B層)
                    .putLocation(location)                                      // ロケーション
                    .putArea(area)                                              // スポットエリア
                    .putGenreId("1")                                            // ジャンルID：駅ジャンル
                    .putSubGenreId(null)                                        // 未使用
                    .putLandmarkId(landmarkId)                                  // ランドマークID
                    .putLandmarkDataType(LandmakDataType.STATION)               // データタイプ：駅
                    .putProvider(null),                                         // 未使用
                    railCategory,
                    companyName,
                    railName);
    }

    @Override
    public boolean equals(Object object) {
        return super.equals(object);
    }


    /**
     * 運行会社を取得<br>
     *
     * @return mCompany
     */
    public String getCompanyName() {
        return mCompany;
    }

    /**
     * 路線種別を取得<br>
     *
     * @return mRailCategory
     */
    public String getRailCategory() {
        return mRailCategory;
    }

    /**
     * 路線名を取得<br>
     *
     * @return mRailName
     */
    public String getRailName() {
        return mRailName;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
