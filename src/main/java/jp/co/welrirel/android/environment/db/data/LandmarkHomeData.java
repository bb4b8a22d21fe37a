/*
 * Represents a stored home, office or speakable-place point as a landmark of type HOME.
 * createFromDbData maps the stored type number to a genre id and a provider name. The private
 * constructor builds the base fields, then derives a landmark id from the location, genre,
 * timestamp and confirmation. getTypeId and getConfirmedInNum convert back to the numbers used for
 * storage.
 */
package jp.co.welrirel.android.environment.db.data;

import android.location.Location;

/**
 * 家データ
 */
public class LandmarkHomeData extends LandmarkData {

    /**
     * Only 1 reads as confirmed; createFromDbData treats any other stored number as not confirmed.
     * getConfirmedInNum writes back only 1 or 0.
     */
    private static final int CONFIRMED_INT          = 1;        // Home確定ステータス
    private static final int NOT_CONFIMED_INT       = 0;        // Home未確定ステータス

    private final boolean   mConfirmed;            // Home確定ステータス
    private final long      mTimestamp;             // 確定時刻

    /**
     * コンストラクタ<br>
     * <br>
     * @param location ロケーション
     * @param typeId ジャンルID
     * @param timestamp 確定時間(GPS)
     * @param confirmed 確定済みフラグ
     */
    private LandmarkHomeData(
            Location location, 
            String typeId, 
            long timestamp, 
            boolean confirmed) {
        // The name is taken from the location's provider, which createFromDbData sets to Home,
        // Office or SpeakablePlace.
        super(LandmarkData.builder()
                .putName(location.getProvider())    // 名称：プロバイダ名
                .putReadName("")                    // 読み : ""
                .putLocation(location)              // ロケーション情報
                .putArea(100)                       // スポットエリア：100
                .putGenreId(typeId)                 // ランドマークジャンルID
                .putSubGenreId(null)                // ランドマークサブジャンルID：null
                .putLandmarkId(null)                // LandmarkId:NULLとする
                .putLandmarkDataType(LandmakDataType.HOME)  // データタイプ：HOME
                .putProvider(null));                // プロバイダ:null
        // The id is null until the setLandmarkId call below, so equals and hashCode work only
        // after construction finishes. For a location string L, genre "3", timestamp 1000 and
        // confirmed true, the id is L + "3" + "1000" + "true".
        mTimestamp = timestamp;
        mConfirmed = confirmed;
        // 各値から一意なランドマークIDを生成して設定する
        setLandmarkId(location.toString() + typeId + timestamp + confirmed);
    }

    /**
     * ランドマークをデータベースから生成する
     * @param latitude 緯度
     * @param longitude 経度
     * @param type 種別
     * @param timestamp タイムスタンプ
     * @param confirmed 確定フラグ
     * @return LandmarkHomeData
     */
    public static LandmarkHomeData createFromDbData(
            double latitude, 
            double longitude, 
            int type, 
            long timestamp,
            int confirmed) {
        Location location = new Location("Home");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Type 1 gives genre "2" and keeps the provider Home. Type 2 gives "3" with Office, and
        // type 3 gives "10" with SpeakablePlace. Any other type leaves the genre empty and the
        // provider Home.
        String genreId = "";
        if (type == 1) {
            genreId = "2";
        } else if (type == 2) {
            genreId = "3";
            location.setProvider("Office");
        } else if (type == 3) {
            genreId = "10";
            location.setProvider("SpeakablePlace");
        }
        return new LandmarkHomeData(location, genreId, timestamp, confirmed == CONFIRMED_INT);
    }

    @Override
    public boolean equals(Object object) {
        return super.equals(object);
    }


    /**
     * 確認済みフラグをDBに書き込み項目の数値で取得する
     * @return int DBの数値による確認済みフラグ
     */
    public int getConfirmedInNum() {
        int ret = NOT_CONFIMED_INT;
        if(mConfirmed) {
            ret = CONFIRMED_INT;
        }
        return ret;
    }

    /**
     * 時刻stampを取得<br>
     *
     * @return mTimestamp
     */
    public long getTimestamp() {
        return mTimestamp;
    }

    /**
     * ジャンルIDから種別IDを取得する
     * @return 種別ID
     */
    public int getTypeId() {
        // Reverses the mapping in createFromDbData; an empty or unknown genre returns -1.
        if ("2".equals(this.getGenreId())) {
            return 1;
        } else if ("3".equals(this.getGenreId())) {
            return 2;
        } else if ("10".equals(this.getGenreId())) {
            return 3;
        }
        return -1;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    /**
     * 確定状態を取得<br>
     *
     * @return mConfirmed
     */
    public boolean isConfirmed() {
        return mConfirmed;
    }
}
