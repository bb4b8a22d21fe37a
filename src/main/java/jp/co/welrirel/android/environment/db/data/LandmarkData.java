/*
 * Describes a landmark (name, reading, location, area, genre ids, id, data type, provider) and
 * carries it across Android components as a Parcelable. Instances come from the public constructor
 * or, as the subclasses do, from Builder, whose values the protected constructor copies in.
 * Identity is the landmark id together with the data type: equals compares both and hashCode uses
 * the id alone, so the id must be non-null before either is used. The data type is parceled by its
 * declaration position in LandmakDataType, not by its numeric code, so writer and reader must
 * share the same enum order.
 */
package jp.co.welrirel.android.environment.db.data;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * ランドマークデータ
 */
public class LandmarkData implements Parcelable {

    /**
     * ランドマークのデータ種別
     */
    public enum LandmakDataType {
        /** IPC Spot */
        IPC_SPOT(0),
        /** 駅 */
        STATION(2),
        /** Office、Home */
        HOME(3),
        /** 距離 */
        DISTANCE(4),
        /** 観光地 */
        SH_SIGHTSEEING_SPOT(11),
        /** サパ */
        SH_SIGHTSEEING_SAPA(12),
        /** グルメスポット */
        SH_GOURMET_SPOT(13),
        /** ご当地グルメ */
        SH_LOCAL_GOURMET(14),
        /** 不明 */
        UNKNOWN(-1);

        /**
         * 数値から適切なEnumに変換する.<br>
         * 存在しない数値の場合はUNKNOWNが返る
         * @param type
         * @return 変換後のEnum値
         */
        public static LandmakDataType parseType(int type) {
            // Scans all constants in turn, comparing the numeric code. For example, 12 returns
            // SH_SIGHTSEEING_SAPA and -1 matches UNKNOWN itself. A code with no constant, such as
            // 1, also falls through to UNKNOWN.
            for (LandmakDataType val : LandmakDataType.values()) {
                if (val.toInteger() == type) {
                    return val;
                }
            }
            return UNKNOWN;
        }
        /**
         * Holds the external numeric code, which is separate from Enum.ordinal(), the declaration
         * position. For STATION the code is 2 while ordinal() is 1.
         */
        private final int ordinal;
        private LandmakDataType(int i) {
            ordinal = i;
        }
        /**
         * 可読なintに変換する.
         * @return int表現.
         */
        public int toInteger() {
            return ordinal;
        }
    }

    /**
     * LandmarkDataのビルダー.
     * すべてのフィールドを注入可能とする.<br>
     * 必須フィールドの注入漏れはこのクラスでは検査しない
     */
    public static class Builder {
        /**
         * Fields start at Java defaults (null and 0), so anything not put stays null or 0 in the
         * built object, including the data type.
         */
        private String mName;
        private String mReadName;
        private Location mLocation;
        private int mArea;
        private String mGenreId;
        private String mSubGenreId;
        private String mLandmarkId;
        private LandmakDataType mDataType;
        private String mProvider;

        /**
         * ビルドする.
         * @return
         */
        public LandmarkData build() {
            // The protected constructor copies each value, so changing the builder afterwards does
            // not touch the built object.
            return new LandmarkData(this);
        }

        /**
         * エリアをセットする.
         * @param area
         * @return ビルダー
         */
        public Builder putArea(int area) {
            mArea = area;
            return this;
        }

        /**
         * ジャンルをセットする.
         * @param genreId
         * @return
         */
        public Builder putGenreId(String genreId) {
            mGenreId = genreId;
            return this;
        }

        /**
         * ランドマークの種別をセットする.
         * @param landmarkDataType
         * @return
         */
        public Builder putLandmarkDataType(LandmakDataType landmarkDataType) {
            mDataType = landmarkDataType;
            return this;
        }


        /**
         * ランドマークidをセットする.
         * @param landmarkId
         * @return ビルダー
         */
        public Builder putLandmarkId(String landmarkId) {
            mLandmarkId = landmarkId;
            return this;
        }

        /**
         * ロケーションをセットする.
         * @param location
         * @return ビルダー
         */
        public Builder putLocation(Location location) {
            mLocation = location;
            return this;
        }

        /**
         * ランドマーク名称をセットする.
         * @param name
         * @return ビルダー
         */
        public Builder putName(String name) {
            mName = name;
            return this;
        }

        /**
         * プロバイダーをセットする.
         * @param provider
         * @return ビルダー
         */
        public Builder putProvider(String provider) {
            mProvider = provider;
            return this;
        }

        /**
         * 読みをセットする.
         * @param readName
         * @return ビルダー
         */
        public Builder putReadName(String readName) {
            mReadName = readName;
            return this;
        }


        /**
         * サブジャンルをセットする.
         * @param subGenreId
         * @return ビルダー
         */
        public Builder putSubGenreId(String subGenreId) {
            mSubGenreId = subGenreId;
            return this;
        }
    }

    /**
     * Returns a new empty builder on each call. The subclasses chain put calls on it and pass it
     * to the protected constructor.
     */
    public static Builder builder() {
        return new Builder();
    }
    private final int mArea;
    private final LandmakDataType mDataType;
    private final String mGenreId;
    /**
     * Not final, unlike the other fields, because setLandmarkId may replace it after construction.
     */
    private String mLandmarkId;
    private final Location mLocation;
    private final String mName;
    private final String mProvider;

    private final String mReadName;

    private final String mSubGenreId;

    /**
     * コンストラクタ
     *
     * @param name
     *            ランドマーク名
     * @param readName
     *            読み
     * @param location
     *            ロケーション
     * @param area
     *            対象とするポイントに対するエリア(同一を定めるための範囲距離)
     * @param genId
     *            ジャンルID
     * @param subGenreId
     *            サブジャンルID
     * @param landmarkId
     *            ランドマークID
     * @param landmarkDataType
     *            データタイプ
     */
    public LandmarkData(
            String name, 
            String readName, 
            Location location,
            int area, 
            String genId,
            String subGenreId, 
            String landmarkId, 
            LandmakDataType landmarkDataType) {
        mName = name;
        mReadName = readName;
        mLocation = location;
        mArea = area;
        mGenreId = genId;
        mSubGenreId = subGenreId;
        mLandmarkId = landmarkId;
        mDataType = landmarkDataType;
        // This constructor has no provider argument, so only the Builder path can set one.
        mProvider = null;
    }

    /**
     * コンストラクタ<br>
     *
     * @param in
     *            格納元
     */
    private LandmarkData(Parcel in) {
        // Reads in the order writeToParcel writes. The Location is read with its own class loader
        // so the nested Parcelable can be created.
        mName = in.readString();
        mReadName = in.readString();
        mLocation = (Location) in.readParcelable(Location.class.getClassLoader());
        mArea = in.readInt();
        mGenreId = in.readString();
        mSubGenreId = in.readString();
        mLandmarkId = in.readString();
        // Turns the stored declaration position back into the constant; for example, 1 gives
        // STATION. The numeric code (2 for STATION) is not what was written.
        mDataType = LandmakDataType.values()[in.readInt()];
        mProvider = in.readString();
    }

    protected LandmarkData(Builder args) {
        mName = args.mName;
        mReadName = args.mReadName;
        mLocation = args.mLocation;
        mArea = args.mArea;
        mGenreId = args.mGenreId;
        mSubGenreId = args.mSubGenreId;
        mLandmarkId = args.mLandmarkId;
        mDataType = args.mDataType;
        mProvider = args.mProvider;
    }

    /**
     * Parcelable生成用クリエータ
     */
    public static final Parcelable.Creator<LandmarkData> CREATOR
    = new Parcelable.Creator<LandmarkData>() {
        @Override
        public LandmarkData createFromParcel(Parcel in) {
            return new LandmarkData(in);
        }

        @Override
        public LandmarkData[] newArray(int size) {
            return new LandmarkData[size];
        }
    };

    /**
     * 内容記述<br>
     *
     * @return 0
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * ランドマークの同値判定.<br>
     * オブジェクトのランドマークIDとデータタイプが一致するか否か
     * @return 一致する → true
     *          一致しない → false
     * @param object
     *            比較対象
     */
    @Override
    public boolean equals(Object object) {
        // A null or non-LandmarkData argument gives false. Any subclass instance passes this
        // check, so a subclass object and a base object with the same id and type are equal.
        if (!(object instanceof LandmarkData)) return false;
        LandmarkData other = (LandmarkData) object;
        // The argument's landmark id must be non-null, because equals is called on it. The data
        // types are compared as enum constants.
        return (other.getLandmarkId().equals(this.getLandmarkId()) && other.getDataType().equals(this.getDataType()));
    }

    /**
     * エリアを取得<br>
     *
     * @return mArea
     */
    public int getArea() {
        return mArea;
    }

    /**
     * データタイプを取得<br>
     *
     * @return mDataType
     */
    public LandmakDataType getDataType() {
        return mDataType;
    }

    /**
     * ジャンルIDを取得<br>
     *
     * @return mGenreId
     */
    public String getGenreId() {
        return mGenreId;
    }

    /**
     * ランドマークIDを取得<br>
     *
     * @return mLandmarkId
     */
    public String getLandmarkId() {
        return mLandmarkId;
    }

    /**
     * ロケーションを取得<br>
     *
     * @return mLocation
     */
    public Location getLocation() {
        return mLocation;
    }

    /**
     * ランドマーク名称を取得 <br>
     *
     * @return mName
     */
    public String getName() {
        return mName;
    }

    /**
     * プロバイダーを取得.
     * @return プロバイダー
     */
    public String getProvider() {
        return mProvider;
    }

    /**
     * 読みを取得<br>
     *
     * @return mReadName
     */
    public String getReadName() {
        return mReadName;
    }

    /**
     * サブジャンルIDを取得<br>
     *
     * @return mSubGenreId
     */
    public String getSubGenreId() {
        return mSubGenreId;
    }

    /**
     * ハッシュコード
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        // Uses only the id. This stays consistent with equals because equal objects share an id; a
        // null id throws here.
        return mLandmarkId.hashCode();
    }

    /**
     * ランドマークIDをセットする.<br>
     * hashCodeに影響する.
     * @param landmarkId
     */
    public void setLandmarkId(String landmarkId) {
        // Changing the id changes hashCode, so remove the object from any hash-based set or map
        // before calling this and add it back afterwards.
        mLandmarkId = landmarkId;
    }

    /**
     * 割り振り<br>
     *
     * @param dest
     *            格納先
     * @param flags
     *            予備フラグ
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeString(mReadName);
        dest.writeParcelable(mLocation, 0);
        dest.writeInt(mArea);
        dest.writeString(mGenreId);
        dest.writeString(mSubGenreId);
        dest.writeString(mLandmarkId);
        // Writes the declaration position through Enum.ordinal(), not toInteger(), and mDataType
        // must be non-null here. STATION is written as 1. Reordering the enum constants would make
        // previously written parcels read back as a different type.
        dest.writeInt(mDataType.ordinal());
        dest.writeString(mProvider);
    }

}
