/*
 * Holds one server file entry (type, hash, version, download URL and size) and passes it between
 * Android components as a Parcelable. The public constructor sets every value once, and only
 * getters follow, so an instance keeps what it was built with. CREATOR rebuilds instances through
 * the private Parcel constructor. That constructor must read fields in the same order that
 * writeToParcel writes them: type, hash, version, URL, size.
 */
package jp.co.welrirel.android.environment.db.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
* サーバー情報を管理するクラス
*/
public class ServerFileData implements Parcelable {

    /**
     * Parcelオブジェクトを生成するCreator
     */
    public static final Parcelable.Creator<ServerFileData> CREATOR = new Parcelable.Creator<ServerFileData>() {
        @Override
        public ServerFileData createFromParcel(final Parcel in) {
            return new ServerFileData(in);
        }

        @Override
        public ServerFileData[] newArray(final int size) {
            return new ServerFileData[size];
        }
    };

    /**
     * サーバー情報のダウンロードURL
     */
    private String mUrl = "";

    /**
     * サーバー情報のファイルサイズ
     */
    private long mSize = 0L;

    /**
     * サーバー情報のHash値
     */
    private String mHash = "";

    /**
     * サーバー情報のバージョン
     */
    private int mVersion = 0;

    /**
     * サーバー情報のサーバータイプ
     */
    private String mType = "";

    /**
     * コンストラクタ
     * @param pType サーバータイプ
     * @param pHash サーバー情報のHash値
     * @param pVersion サーバー情報のバージョン
     * @param pUrl サーバー情報のダウンロードURL
     * @param pSize サーバー情報のファイルサイズ
     */
    public ServerFileData(final String pType, final String pHash, final int pVersion, final String pUrl, final long pSize) {
        super();
        mType = pType;
        mHash = pHash;
        mVersion = pVersion;
        mUrl = pUrl;
        mSize = pSize;
    }

    /**
     * コンストラクタ。Parcelable用。
     */
    private ServerFileData(final Parcel source) {
        // Java evaluates these arguments left to right, so the reads consume the Parcel in exactly
        // the order writeToParcel wrote it. Reordering either side would put a hash into the type
        // field or misread the int and long values.
        this(source.readString(), source.readString(), source.readInt(), source.readString(), source.readLong());
    }

    /**
     * Parcelオブジェクトで使用時に実装する
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * サーバー情報のHash値を返す
     */
    public String getHash() {
        return mHash;
    }

    /**
     * サーバー情報のファイルサイズを返す
     */
    public long getSize() {
        return mSize;
    }

    /**
     * サーバー情報のタイプを返す
     */
    public String getType() {
        return mType;
    }

    /**
     * サーバー情報のダウンロードURLを返す
     */
    public String getUrl() {
        return mUrl;
    }

    /**
     * サーバー情報のバージョンを返す
     */
    public int getVersion() {
        return mVersion;
    }

    /**
     * Parcelオブジェクトに変換する
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Keep this order matched with the reads in the private Parcel constructor.
        dest.writeString(mType);
        dest.writeString(mHash);
        dest.writeInt(mVersion);
        dest.writeString(mUrl);
        dest.writeLong(mSize);
    }
}
