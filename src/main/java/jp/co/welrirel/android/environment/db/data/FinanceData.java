/*
 * Parcelable value object for one finance quote: identifying strings (id, code, names, type, URL),
 * current price and change, five market-state flags, an update time and a read flag. The short
 * constructor makes an identity-only entry with zero prices, false flags and update time 0; the
 * long one fills every field. There are no setters. Instances are rebuilt from a Parcel by reading
 * values in the order writeToParcel writes them, with each boolean stored as one byte.
 */
package jp.co.welrirel.android.environment.db.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Financeの情報を格納しているクラス<br>
 * code,name,shortname,japanesename,typeはFinanceの情報を識別するための情報を格納する<br>
 * price,changepriceは値を、yearhigh,yearlow,stophigh,stoplow,closeは状態を表すフラグを格納する<br>
 */
public class FinanceData implements Parcelable {

    private String mId;
    private String mCode;
    private String mName;
    private String mShortName;
    private String mJapaneseName;
    private String mType;
    private String mUrl;
    /**
     * Price and change are floats, so they carry about seven significant decimal digits.
     */
    private float mPrice;
    private float mChangePrice;
    private boolean mIsYearHigh;
    private boolean mIsYearLow;
    private boolean mIsStopHigh;
    private boolean mIsStopLow;
    private boolean mIsClose;
    private long mUpdatetime;
    private boolean mIsRead;

    /**
     * The quote fields start at 0 or false and mUpdatetime at 0. With no setters, only the long
     * constructor can produce an instance carrying real quote values.
     */
    public FinanceData(final String id, final String code, final String name, final String shortname,
            final String jname, final String type, final String url) {
        mId = id;
        mCode = code;
        mName = name;
        mShortName = shortname;
        mJapaneseName = jname;
        mType = type;
        mUrl = url;
        mPrice = 0;
        mChangePrice = 0;
        mIsYearHigh = false;
        mIsYearLow = false;
        mIsStopHigh = false;
        mIsStopLow = false;
        mIsClose = false;
        mUpdatetime = 0;
        mIsRead = false;
    }

    /**
     * The five booleans are positional and easy to swap. Their order is year high, year low, stop
     * high, stop low, close, followed by the update time and then the read flag.
     */
    public FinanceData(final String id, final String code, final String name, final String shortname,
            final String jname, final String type, final String url, final float price,
            final float changeprice, final boolean yearhigh, final boolean yearlow, final boolean stophigh,
            final boolean stoplow, final boolean close, final long updatetime,
            final boolean read) {
        mId = id;
        mCode = code;
        mName = name;
        mShortName = shortname;
        mJapaneseName = jname;
        mType = type;
        mUrl = url;
        mPrice = price;
        mChangePrice = changeprice;
        mIsYearHigh = yearhigh;
        mIsYearLow = yearlow;
        mIsStopHigh = stophigh;
        mIsStopLow = stoplow;
        mIsClose = close;
        mUpdatetime = updatetime;
        mIsRead = read;
    }

    public static final Parcelable.Creator<FinanceData> CREATOR =
            new Parcelable.Creator<FinanceData>() {

        @Override
        public FinanceData createFromParcel(final Parcel source) {
            return new FinanceData(source);
        }

        @Override
        public FinanceData[] newArray(final int size) {
            return new FinanceData[size];
        }
    };

    /**
     * Reads must follow writeToParcel exactly: seven strings, two floats, five flag bytes, a long,
     * then the read flag byte. Any nonzero byte counts as true.
     */
    private FinanceData(final Parcel in) {
        mId = in.readString();
        mCode = in.readString();
        mName = in.readString();
        mShortName = in.readString();
        mJapaneseName = in.readString();
        mType = in.readString();
        mUrl = in.readString();
        mPrice = in.readFloat();
        mChangePrice = in.readFloat();
        mIsYearHigh = in.readByte() != 0;
        mIsYearLow = in.readByte() != 0;
        mIsStopHigh = in.readByte() != 0;
        mIsStopLow = in.readByte() != 0;
        mIsClose = in.readByte() != 0;
        mUpdatetime = in.readLong();
        mIsRead = in.readByte() != 0;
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
     * 価格の変動を返す
     * @return 価格の変動
     */
    public float getChangePrice() {
        return mChangePrice;
    }

    /**
     * Finance情報を識別するためのコードを返す
     * @return Financeを識別するためのコード
     */
    public String getCode() {
        return mCode;
    }

    /**
     * financeの情報を一意に識別するためのIDを返す
     * @return finance情報のID
     */
    public String getId() {
        return mId;
    }

    /**
     * Financeの名前を返す
     * @return financeの名前
     */
    public String getName() {
        return mName;
    }

    /**
     * 現状の価格を返す
     * @return 価格
     */
    public float getPrice() {
        return mPrice;
    }

    /**
     * Financeの略称を返す
     * @return Financeの略称
     */
    public String getShortName() {
        return mShortName;
    }

    /**
     * Financeのtypeを返す
     * @return finance情報の種類
     */
    public String getType() {
        return mType;
    }

    /**
     * 最終情報更新時刻を取得する
     * @return 最終情報更新時刻
     */
    public long getUpdatetime() {
        return mUpdatetime;
    }

    /**
     * Finance情報のURLを返す
     * @return URL
     */
    public String getUrl() {
        return mUrl;
    }

    /**
     * Financeの読み方を返す
     * @return Financeの読み方
     */
    public String getYomi() {
        // Returns the value passed as jname, which is stored as the Japanese name.
        return mJapaneseName;
    }

    /**
     * 終値ならtrueを返す
     * @return 終値ならtrueを、まだならfalseを返す。
     */
    public boolean isClose() {
        return mIsClose;
    }

    /**
     * 取得したFinance情報がユーザに読まれているかを返す
     * @return isReadフラグ
     */
    public boolean isRead() {
        return mIsRead;
    }

    /**
     * ストップ高ならtrueを返す
     * @return ストップ高ならtrue
     */
    public boolean isStopHigh() {
        return mIsStopHigh;
    }

    /**
     * ストップ安ならtrueを返す
     * @return ストップ安ならtrue
     */
    public boolean isStopLow() {
        return mIsStopLow;
    }

    /**
     * 年初来高値ならtrueを返す
     * @return 年初来高値ならtrue
     */
    public boolean isYearHigh() {
        return mIsYearHigh;
    }

    /**
     * 年初来安値ならtrueを返す
     * @return 年初来安値ならtrue
     */
    public boolean isYearLow() {
        return mIsYearLow;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(mId);
        dest.writeString(mCode);
        dest.writeString(mName);
        dest.writeString(mShortName);
        dest.writeString(mJapaneseName);
        dest.writeString(mType);
        dest.writeString(mUrl);
        dest.writeFloat(mPrice);
        dest.writeFloat(mChangePrice);
        // Each flag is written as byte 1 for true and 0 for false, matching the != 0 checks in the
        // Parcel constructor.
        dest.writeByte((byte) (mIsYearHigh ? 1 : 0));
        dest.writeByte((byte) (mIsYearLow ? 1 : 0));
        dest.writeByte((byte) (mIsStopHigh ? 1 : 0));
        dest.writeByte((byte) (mIsStopLow ? 1 : 0));
        dest.writeByte((byte) (mIsClose ? 1 : 0));
        // The long update time sits between the close flag and the read flag, so the read flag is
        // the last byte of the layout.
        dest.writeLong(mUpdatetime);
        dest.writeByte((byte) (mIsRead ? 1 : 0));
    }
}
