package jp.co.welrirel.android.environment.db.contact;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 二十四節季情報を保持します。
 * 
 */
public class SolarTerm implements Parcelable {

	/**
	 * 節季名称
	 */
	private String mName;
	/**
	 * 節季読み
	 */
	private String mReadName;

	/**
	 * Parcelizeの為の作成(SolarTermレシーバ用)
	 */
	public static final Parcelable.Creator<SolarTerm> CREATOR 
		= new Parcelable.Creator<SolarTerm>() {
		public SolarTerm createFromParcel(Parcel in) {
			return new SolarTerm(in);
		}

		public SolarTerm[] newArray(int size) {
			return new SolarTerm[size];
		}
	};

	/**
	 * コンストラクタ
	 * 
	 * @param name 節季名称
	 * @param readName 節季読み
	 */
	public SolarTerm(String name, String readName) {
		mName = name;
		mReadName = readName;
	}
	
	/**
	 * Reads the name, then the reading, in the same order that writeToParcel writes them; changing
	 * one order without the other swaps the two fields.
	 */
	private SolarTerm(Parcel parcel) {
		this(parcel.readString(), parcel.readString());
	}

	/**
	 * コンテンツの説明を返します。
	 * 
	 * @return コンテンツの説明
	 */
	public int describeContents() {
		// No file descriptors are written, so no content flags are set.
		return 0;
	}

	/**
	 * 節季名称を取得します。
	 * 
	 * @return 節季名称
	 */
	public String getName() {
		return mName;
	}

	/**
	 * 節季読みを取得します。
	 * 
	 * @return 節季読み
	 */
	public String getReadName() {
		return mReadName;
	}

	/**
	 * Parcelizeの為の作成。
	 * 
	 * @param parcel データが格納されたParcel
	 * @param flags parcelの特性情報の各フラグ
	 */
	public void writeToParcel(Parcel parcel, int flags) {
		// A null name or reading survives the round trip as null.
		parcel.writeString(mName);
		parcel.writeString(mReadName);
	}
}
