package jp.co.welrirel.android.environment.db.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable keyword with category, parent heading, weight, notation type and optional prefecture
 * and city codes. The two code strings always end the parcel, even when there is no city info.
 */
public class MyElementKeyword implements Parcelable {
	/**
	 * <div lang="ja">
	 * 市区町村情報
	 * </div>
	 */
	public static class CityCode implements Parcelable {
		/**
		 * Both codes are stored as given and may be null.
		 */
		private String mPref; // 都道府県コード
		private String mCity; // 市区町村コード

		public static final Parcelable.Creator<CityCode> CREATOR = new Parcelable.Creator<CityCode>() {
			@Override
			public CityCode createFromParcel(Parcel in) {
				return new CityCode(in);
			}

			@Override
			public CityCode[] newArray(int size) {
				return new CityCode[size];
			}
		};

		/**
		 * <div lang="ja">
		 * コンストラクタ
		 * </div>
		 *
		 * @param pref
		 *            <div lang="ja">
		 *            都道府県コード
		 *            </div>
		 * @param city
		 *            <div lang="ja">
		 *            市区町村コード
		 *            </div>
		 */
		public CityCode(String pref, String city) {
			mPref = pref;
			mCity = city;
		}

		/**
		 * <div lang="ja">
		 * コンストラクタ。
		 * </div>
		 *
		 * @param in
		 *            <div lang="ja">
		 *            Parcelデータ
		 *            </div>
		 */
		private CityCode(Parcel in) {
			// Reads prefecture then city, the order writeToParcel writes them.
			mPref = in.readString();
			mCity = in.readString();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * <div lang="ja">
		 * 市区町村コード取得
		 * </div>
		 * *
		 * @return <div lang="ja">
		 *         市区町村コード
		 *         </div>
		 */
		public String getCityCode() {
			return mCity;
		}

		/**
		 * <div lang="ja">
		 * 都道府県コード取得
		 * </div>
		 * *
		 * @return <div lang="ja">
		 *         都道府県コード
		 *         </div>
		 */
		public String getPrefCode() {
			return mPref;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			out.writeString(mPref);
			out.writeString(mCity);
		}
	}

	private String mWord; // ワード
	private String mCategory; // カテゴリ名
	private String mParent; // ワード（親見出し）
	private int mWeight; // ワード重要度
	private int mType; // 表記種別
	private CityCode mCityCode; // 市区町村情報

	public static final Parcelable.Creator<MyElementKeyword> CREATOR = new Parcelable.Creator<MyElementKeyword>() {
		@Override
		public MyElementKeyword createFromParcel(Parcel in) {
			return new MyElementKeyword(in);
		}

		@Override
		public MyElementKeyword[] newArray(int size) {
			return new MyElementKeyword[size];
		}
	};

	/**
	 * <div lang="ja">
	 * コンストラクタ。
	 * </div>
	 *
	 * @param word
	 *            <div lang="ja">
	 *            ワード
	 *            </div>
	 * @param category
	 *            <div lang="ja">
	 *            カテゴリ名
	 *            </div>
	 * @param parent
	 *            <div lang="ja">
	 *            ワード（親見出し）
	 *            </div>
	 * @param weight
	 *            <div lang="ja">
	 *            ワード重要度
	 *            </div>
	 * @param type
	 *            <div lang="ja">
	 *            表記種別
	 *            </div>
	 */
	public MyElementKeyword(String word, String category, String parent, int weight, int type) {
		mWord = word;
		mCategory = category;
		mParent = parent;
		mWeight = weight;
		mType = type;
		// Without city info getCityCode returns null, but only until the object passes through a
		// Parcel.
		mCityCode = null;
	}

	/**
	 * <div lang="ja">
	 * コンストラクタ。
	 * </div>
	 *
	 * @param word
	 *            <div lang="ja">
	 *            ワード
	 *            </div>
	 * @param category
	 *            <div lang="ja">
	 *            カテゴリ名
	 *            </div>
	 * @param parent
	 *            <div lang="ja">
	 *            ワード（親見出し）
	 *            </div>
	 * @param weight
	 *            <div lang="ja">
	 *            ワード重要度
	 *            </div>
	 * @param type
	 *            <div lang="ja">
	 *            表記種別
	 *            </div>
	 * @param cityCode
	 *            <div lang="ja">
	 *            市区町村情報
	 *            </div>
	 */
	public MyElementKeyword(String word, String category, String parent, int weight, int type, CityCode cityCode) {
		mWord = word;
		mCategory = category;
		mParent = parent;
		mWeight = weight;
		mType = type;
		mCityCode = cityCode;
	}

	/**
	 * <div lang="ja">
	 * コンストラクタ。
	 * </div>
	 *
	 * @param word
	 *            <div lang="ja">
	 *            ワード
	 *            </div>
	 * @param category
	 *            <div lang="ja">
	 *            カテゴリ名
	 *            </div>
	 * @param parent
	 *            <div lang="ja">
	 *            ワード（親見出し）
	 *            </div>
	 * @param weight
	 *            <div lang="ja">
	 *            ワード重要度
	 *            </div>
	 * @param type
	 *            <div lang="ja">
	 *            表記種別
	 *            </div>
	 * @param prefCode
	 *            <div lang="ja">
	 *            都道府県コード
	 *            </div>
	 * @param cityCode
	 *            <div lang="ja">
	 *            市区町村コード
	 *            </div>
	 */
	public MyElementKeyword(String word, String category, String parent, int weight, int type, String prefCode, String cityCode) {
		mWord = word;
		mCategory = category;
		mParent = parent;
		mWeight = weight;
		mType = type;
		// Always wraps the two codes, even if both are null, so getCityCode is non-null for
		// objects built here.
		mCityCode = new CityCode(prefCode, cityCode);
	}

	/**
	 * <div lang="ja">
	 * コンストラクタ。
	 * </div>
	 *
	 * @param in
	 *            <div lang="ja">
	 *            Parcelデータ
	 *            </div>
	 */
	private MyElementKeyword(Parcel in) {
		// Read order mirrors writeToParcel: word, category, parent, weight, type, prefecture,
		// city.
		mWord = in.readString();
		mCategory = in.readString();
		mParent = in.readString();
		mWeight = in.readInt();
		mType = in.readInt();
		// writeToParcel writes these two strings as null when there was no CityCode.
		String prefCode = in.readString();
		String cityCode = in.readString();
		// A CityCode is created unconditionally, so after unparceling getCityCode never returns
		// null. A keyword sent without city info comes back holding a CityCode whose two codes are
		// null, so callers must test the codes, not just the CityCode.
		mCityCode = new CityCode(prefCode, cityCode);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * <div lang="ja">
	 * カテゴリの名称を取得
	 * </div>
	 *
	 * @return <div lang="ja">
	 *         カテゴリの名称
	 *         </div>
	 */
	public String getCategory() {
		return mCategory;
	}

	/**
	 * <div lang="ja">
	 * 市区町村情報取得。
	 * </div>
	 *
	 * @return <div lang="ja">
	 *         市区町村情報
	 *         </div>
	 */
	public CityCode getCityCode() {
		return mCityCode;
	}

	/**
	 * <div lang="ja">
	 * ワード（親見出し）を取得
	 * </div>
	 *
	 * @return <div lang="ja">
	 *         ワード（親見出し）
	 *         </div>
	 */
	public String getParent() {
		return mParent;
	}

	/**
	 * <div lang="ja">
	 * 表記種別を取得
	 * </div>
	 *
	 * @return <div lang="ja">
	 *         表記種別
	 *         </div>
	 */
	public int getType() {
		return mType;
	}

	/**
	 * <div lang="ja">
	 * ワード重要度を取得
	 * </div>
	 *
	 * @return <div lang="ja">
	 *         ワード重要度
	 *         </div>
	 */
	public int getWeight() {
		return mWeight;
	}

	/**
	 * <div lang="ja">
	 * ワードを取得
	 * </div>
	 *
	 * @return <div lang="ja">
	 *         ワード
	 *         </div>
	 */
	public String getWord() {
		return mWord;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(mWord);
		out.writeString(mCategory);
		out.writeString(mParent);
		out.writeInt(mWeight);
		out.writeInt(mType);
		// A missing CityCode is written as two null strings. This keeps the field count fixed so
		// the reader stays aligned.
		out.writeString(mCityCode != null ? mCityCode.getPrefCode() : null);
		out.writeString(mCityCode != null ? mCityCode.getCityCode() : null);
	}
}
