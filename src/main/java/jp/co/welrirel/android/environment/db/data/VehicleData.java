package jp.co.welrirel.android.environment.db.data;

import android.os.Parcel;
import android.os.Parcelable;

/** 乗り物判定結果データクラス
 * <div lang="ja">
 * 乗り物判定の結果を管理するクラスです。
 * </div>
 * <div lang="en">
 * This class is used to manage the result of vehicle action estimation.
 * </div>
 *
 */
public final class VehicleData implements Parcelable {

    /**
     * Parcelオブジェクトを生成するCreator
     * <div lang="ja">
     * Parcelオブジェクトを生成するCreator
     * </div>
     * <div lang="en">
     * Creator to create a Parcel Object
     * </div>
     */
    public static final Parcelable.Creator<VehicleData> CREATOR = new Parcelable.Creator<VehicleData>() {
        @Override
        public VehicleData createFromParcel(final Parcel in) {
            return new VehicleData(in);
        }

        @Override
        public VehicleData[] newArray(final int size) {
            return new VehicleData[size];
        }
    };

    /**
     * 対応座標データ：Accuracy
     */
    private final int mAccuracy;

    /**
     * 乗り物タイプ
     */
    private final VehicleType mVehicleType;

    /**
     * 対応座標データ：Latitude
     * <div lang="ja">
     * 対応座標データ(Latitude)
     * </div>
     * <div lang="en">
     * The estimation result of VehicleData ：Latitude
     * </div>
     */
    private final double mLatitude;

    /**
     * 対応座標データ：Longitude
     * <div lang="ja">
     * 対応座標データ：Longitude
     * </div>
     * <div lang="en">
     * The estimation result of VehicleData ：Longitude
     * </div>
     */
    private final double mLongitude;

    /**
     * 対応座標データ：Timestamp
     */
    private final long mTimestamp;

    /**
     * 対応する最寄り駅ID
     */
    private String mLandmarkID;

    /**
     * 乗り物の種類
     */
    public enum VehicleType {
        /**
         * 歩行状態
         */
        WALK(1),
        /**
         * 車状態
         */
        CAR(3),
        /**
         * 電車状態
         */
        TRAIN(4),
        /**
         * 静止状態
         */
        STOP(0),
        /**
         * 乗車状態
         */
        RIDE(2),
        /**
         * エラー状態
         */
        ERROR(-1);

        /**
         * 値
         */
        private int ordinal;

        /**
         * コンストラクタ
         * @param ordinal 値
         */
        VehicleType(final int ordinal) {
            // The assigned code is independent of declaration order. CAR is declared second but
            // has code 3, so Enum.ordinal() and toInteger() differ.
            this.ordinal = ordinal;
        }

        /**
         * {@link VehicleType}を求める
         * @param ordinal 値
         * @return 求めた{@link VehicleType}、無ければエラー
         */
        public static VehicleType parseType(final int ordinal) {
            // This is a linear search over every constant. Codes are unique, so at most one
            // constant can match.
            VehicleType[] values = VehicleType.values();
            for (VehicleType value: values) {
                if (value.toInteger() == ordinal) {
                    return value;
                }
            }

            // Any code with no constant, for example 5, maps to ERROR. Code -1 also gives ERROR
            // because that is ERROR's own code.
            return ERROR;
        }

        /**
         * 整数に変換
         * @return 本クラスの値
         */
        public int toInteger() {
            // Use this value, not ordinal(), when the number is stored or compared. STOP is 0,
            // WALK 1, RIDE 2, CAR 3, TRAIN 4 and ERROR -1.
            return this.ordinal;
        }
    };

    /**
     * コンストラクタ
     */
    public VehicleData(final VehicleType aVehicleType, final int aAccuracy, final double aLat, final double aLot,
            final long aTimestamp, final String aLandmarkID) {
        // aLot is stored as the longitude. The landmark ID may be null.
        mVehicleType = aVehicleType;
        mAccuracy = aAccuracy;
        mLatitude = aLat;
        mLongitude = aLot;
        mTimestamp = aTimestamp;
        mLandmarkID = aLandmarkID;
    }

    /**
     * コンストラクタ
     */
    public VehicleData(final VehicleType aVehicleType, final int aAccuracy, final double aLat, final double aLot,
            final long aTimestamp) {
        // With no landmark ID given, mLandmarkID stays null until setLandmarkID is called.
        this(aVehicleType, aAccuracy, aLat, aLot, aTimestamp, null);
    }

    /**
     * コンストラクタ
     */
    public VehicleData(final VehicleData aVehicleData) {
        // aVehicleData must be non-null. This copies all six values, including a null landmark ID.
        this(aVehicleData.getVehicleType(), aVehicleData.getAccuracy(), aVehicleData.getLatitude(), aVehicleData.getLongitude(), aVehicleData.getTimestamp(),
                aVehicleData.getLandmarkID());
    }

    /**
     * コンストラクタ(Parcel用)
     * <div lang="ja">
     * Parcel用コンストラクタ
     * </div>
     * <div lang="en">
     * Parcel Constructor
     * </div>
     */
    private VehicleData(final Parcel source) {
        // Fields are read in the order writeToParcel writes them: type, accuracy, latitude,
        // longitude, timestamp, landmark ID. Any reordering must be made on both sides.
        this((VehicleType) source.readSerializable(), source.readInt(), source.readDouble(), source.readDouble(), source.readLong(), source.readString());
    }

    /**
     * Parcelオブジェクトで使用時に実装する
     * <div lang="ja">
     * Parcelオブジェクトで使用時に実装してください
     * </div>
     * <div lang="en">
     * Please implement when using in Parcel object
     * </div>
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /** 
     * accuracyを取得する
     * @return 取得したaccuracy
     */
    public int getAccuracy() {
        return mAccuracy;
    }

    /** 
     * 最寄り駅IDを取得する。
     * @return 最寄り駅ID
     */
    public String getLandmarkID() {
        return mLandmarkID;
    }

    /** 
     * latitudeを取得する
     * @return 取得したlatitude
     */
    public double getLatitude() {
        return mLatitude;
    }

    /** 
     * longitudeを取得する
     * @return 取得したlongitude
     */
    public double getLongitude() {
        return mLongitude;
    }

    /** 
     * timestampを取得する
     * @return 取得したtimestamp
     */
    public long getTimestamp() {
        return mTimestamp;
    }

    /** 乗り物の種類を取得する。
     * @return 乗り物の種類
     */
    public VehicleType getVehicleType() {
        return mVehicleType;
    }

    /**
     * 最寄り駅IDを設定する。
     * @param aLandmarkID　最寄り駅ID
     *
     */
    public void setLandmarkID(final String aLandmarkID) {
        mLandmarkID = aLandmarkID;
    }

    /**
     * Parcelオブジェクトに変換する
     * <div lang="ja">
     * Parcelオブジェクトに変換します
     * </div>
     * <div lang="en">
     * This method transforms into Parcel object
     * </div>
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The enum goes through Java serialization, which records the constant's name, so renaming
        // a VehicleType constant changes what can be read back.
        dest.writeSerializable(mVehicleType);
        dest.writeInt(mAccuracy);
        dest.writeDouble(mLatitude);
        dest.writeDouble(mLongitude);
        dest.writeLong(mTimestamp);
        // A null landmark ID is written and read back as null.
        dest.writeString(mLandmarkID);
    }
}
