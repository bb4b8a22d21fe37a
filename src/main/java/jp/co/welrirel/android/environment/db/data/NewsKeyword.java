package jp.co.welrirel.android.environment.db.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable keyword with notation type and weight. The parcel layout is word, type, weight.
 */
public class NewsKeyword implements Parcelable {
	private String mWord; // ワード
	private int mType; // 表記区分
	private int mWeight; // ワード重要度

	public static final Parcelable.Creator<NewsKeyword> CREATOR = new Parcelable.Creator<NewsKeyword>() {
		@Override
		public NewsKeyword createFromParcel(Parcel in) {
			return new NewsKeyword(in);
		}

		@Override
		public NewsKeyword[] newArray(int size) {
			return new NewsKeyword[size];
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
	 * @param type
	 *            <div lang="ja">
	 *            表記種別
	 *            </div>
	 * @param weight
	 *            <div lang="ja">
	 *            ワード重要度
	 *            </div>
	 */
	public NewsKeyword(String word, int type, Integer weight) {
		mWord = word;
		mType = type;
		// A null weight is stored as 0, so getWeight never returns a missing value.
		if (weight == null) {
			mWeight = 0;
		} else {
			mWeight = weight;
		}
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
	private NewsKeyword(Parcel in) {
		// Java evaluates arguments left to right, so the reads happen in the order writeToParcel
		// wrote them: word, type, weight.
		this(in.readString(), in.readInt(), Integer.valueOf(in.readInt()));
	}

	@Override
	public int describeContents() {
		return 0;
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
		out.writeInt(mType);
		out.writeInt(mWeight);
	}
}
