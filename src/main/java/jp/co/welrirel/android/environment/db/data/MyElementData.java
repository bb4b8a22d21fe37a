package jp.co.welrirel.android.environment.db.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable holder for a registered word. The parcel layout is word, speak, category, status,
 * then the time limit as a long where 0 stands for no limit.
 */
public class MyElementData implements Parcelable {
	private String mWord; // ワード
	private String mSpeak; // 読み
	private String mCategory; // カテゴリ名
	private int mStatus; // デバイスカテゴリステータス
	private Long mTimeLimit;

	public static final Parcelable.Creator<MyElementData> CREATOR = new Parcelable.Creator<MyElementData>() {
		@Override
		public MyElementData createFromParcel(Parcel in) {
			return new MyElementData(in);
		}

		@Override
		public MyElementData[] newArray(int size) {
			return new MyElementData[size];
		}
	};

	/**
	 * <div lang="ja">
	 * コンストラクタ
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
	 */
	public MyElementData(String word, String category) {
		mWord = word;
		// The reading starts out equal to the word. setSpeak is the only way to change it
		// afterwards.
		mSpeak = word;
		mCategory = category;
		mStatus = 0;
		mTimeLimit = null;
	}

	/**
	 * <div lang="ja">
	 * コンストラクタ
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
	 */
	public MyElementData(String word, String category, long timeLimit) {
		// Java picks this overload only for a long third argument, e.g. 1000L. A plain int selects
		// the status constructor instead.
		mWord = word;
		mSpeak = word;
		mCategory = category;
		mStatus = 0;
		// Zero or negative means no time limit, so getTimeLimit returns null. For example, 0 or -5
		// give null, while 1000 is kept.
		if (timeLimit > 0L) {
			mTimeLimit = timeLimit;
		} else {
			mTimeLimit = null;
		}
	}

	/**
	 * <div lang="ja">
	 * コンストラクタ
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
	 * @param status
	 *            <div lang="ja">
	 *            デバイスカテゴリステータス
	 *            </div>
	 */
	public MyElementData(String word, String category, int status) {
		mWord = word;
		mSpeak = word;
		mCategory = category;
		mStatus = status;
		mTimeLimit = null;
	}

	/**
	 * <div lang="ja">
	 * コンストラクタ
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
	 * @param status
	 *            <div lang="ja">
	 *            デバイスカテゴリステータス
	 *            </div>
	 */
	public MyElementData(String word, String category, int status, long timeLimit) {
		mWord = word;
		mSpeak = word;
		mCategory = category;
		mStatus = status;
		if (timeLimit > 0L) {
			mTimeLimit = timeLimit;
		} else {
			mTimeLimit = null;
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
	private MyElementData(Parcel in) {
		mWord = in.readString();
		mSpeak = in.readString();
		mCategory = in.readString();
		mStatus = in.readInt();
		// Reads must follow writeToParcel field by field. A shifted read would misassign every
		// later field.
		long timeLimit = in.readLong();
		// 0以下はタイムリミットなしとして扱う
		mTimeLimit = timeLimit > 0L ? Long.valueOf(timeLimit) : null;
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
	 * ワードの読みを取得
	 * </div>
	 *
	 * @return <div lang="ja">
	 *         ワードの読み
	 *         </div>
	 */
	public String getSpeak() {
		return mSpeak;
	}

	/**
	 * <div lang="ja">
	 * デバイスカテゴリステータスを取得
	 * </div>
	 *
	 * @return <div lang="ja">
	 *         デバイスカテゴリステータス
	 *         </div>
	 */
	public int getStatus() {
		return mStatus;
	}

	/**
	 * <div lang="ja">
	 * タイマー用のタイムリミットを取得
	 * </div>
	 *
	 * @return <div lang="ja">
	 *         タイマー用のタイムリミット
	 *         </div>
	 */
	public Long getTimeLimit() {
		return mTimeLimit;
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

	/**
	 * <div lang="ja">
	 * ワード読み設定
	 * </div>
	 * *
	 * @param speak
	 *            <div lang="ja">
	 *            ワード読み
	 *            </div>
	 */
	public void setSpeak(String speak) {
		mSpeak = speak;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(mWord);
		out.writeString(mSpeak);
		out.writeString(mCategory);
		out.writeInt(mStatus);
		// A null limit is written as 0, which the reading constructor maps back to null, so a
		// missing limit survives the round trip.
		out.writeLong(mTimeLimit != null ? mTimeLimit : 0L);
	}
}
