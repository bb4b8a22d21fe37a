package jp.co.welrirel.android.environment.db.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * Parcelable news item carrying reading strings for speech. The parcel holds all 21 fields in the
 * order of the full constructor, so writeToParcel and the Parcel constructor must change together.
 */
public class NewsRecord implements Parcelable {
	// ニュースの種類
	public static final String CAT_NAME_DOMESTIC = "DOMESTIC";
	public static final String CAT_NAME_INTERNATIONAL = "INTERNATIONAL";
	public static final String CAT_NAME_ECONOMY = "ECONOMY";
	public static final String CAT_NAME_ENTERTAINMENT = "ENTERTAINMENT";
	public static final String CAT_NAME_BASEBALL = "BASEBALL";
	public static final String CAT_NAME_FOOTBALL = "FOOTBALL";
	public static final String CAT_NAME_GOLF = "GOLF";
	public static final String CAT_NAME_TENNIS = "TENNIS";
	public static final String CAT_NAME_IT = "IT";
	public static final String CAT_NAME_LOVE = "LOVE";
	public static final String CAT_NAME_GOURMET = "GOURMET";
	public static final String CAT_NAME_TREND = "TREND";

	private String mId; // IDナンバー
	private String mTitle; // ニュースタイトル
	private String mShortTitle; // 短縮ニュースタイトル
	/**
	 * Stored as any string. Nothing here checks it against the CAT_NAME_ constants.
	 */
	private String mCategory; // カテゴリーコード
	private String mLinkUrl; // リンクURL
	private String mSpeakPreWord; // ニュース読み
	private String mPreWord; // プレ単語あり
	private String mPreWordParts; // プレ単語分解情報
	private String mSpeakPreWord2nd; // ２番目のニュース読み
	private String mPreWord2nd; // ２番目のプレ単語あり
	private String mPreWordParts2nd; // プレ単語分解情報（2つ目）
	private String mSpeakTitle; // ニュースタイトルの読み
	private String mSpeakSummary; // ニュース概要の読み
	private long mTimestamp; // 日付計算
	private int mUserInterest; // 興味レベル
	private String mSpeakInterest; // 興味レベルの読み
	private int mWordType; // 単語の種類
	private int mMyElementCategory; // 登録語句カテゴリ
	private String mProvider; // コンテンツ提供元
	private String mRelatedNewsId; // 関連するニュースID
	private int mWordPopularity; // 単語の重要度

	public static final Parcelable.Creator<NewsRecord> CREATOR = new Parcelable.Creator<NewsRecord>() {
		@Override
		public NewsRecord createFromParcel(Parcel in) {
			return new NewsRecord(in);
		}

		@Override
		public NewsRecord[] newArray(int size) {
			return new NewsRecord[size];
		}
	};

	/**
	 * <div lang="ja">
	 * コンストラクタ。
	 * </div>
	 *
	 * @param id
	 *            <div lang="ja">
	 *            関連ID
	 *            </div>
	 * @param title
	 *            <div lang="ja">
	 *            タイトル
	 *            </div>
	 * @param category
	 *            <div lang="ja">
	 *            カテゴリ
	 *            </div>
	 * @param linkUrl
	 *            <div lang="ja">
	 *            リンク先
	 *            </div>
	 * @param timestamp
	 *            <div lang="ja">
	 *            タイムスタンプ
	 *            </div>
	 */
	public NewsRecord(String id, String title, String category, String linkUrl, long timestamp) {
		// Fields not given get these defaults: all reading and parts fields null, userInterest 0,
		// speakInterest null, wordType 0, myElementCategory -1, provider, shortTitle and
		// relatedNewsId "", wordPopularity 1. Because shortTitle is "" rather than null,
		// getShortTitle returns "" for records built here, not the title.
		this(id, title, category, linkUrl, null, null, null, null, null, null, null, null, timestamp, 0, null, 0, -1, "", "", "", 1);
	}

	/**
	 * <div lang="ja">
	 * コンストラクタ。
	 * </div>
	 *
	 * @param id
	 *            <div lang="ja">
	 *            関連ID
	 *            </div>
	 * @param title
	 *            <div lang="ja">
	 *            タイトル
	 *            </div>
	 * @param category
	 *            <div lang="ja">
	 *            カテゴリ
	 *            </div>
	 * @param linkUrl
	 *            <div lang="ja">
	 *            リンク先
	 *            </div>
	 * @param speakPreWord
	 *            <div lang="ja">
	 *            音声認識の読み（単語）
	 *            </div>
	 * @param preWord
	 *            <div lang="ja">
	 *            コンテンツの単語
	 *            </div>
	 * @param preWordParts
	 *            <div lang="ja">
	 *            コンテンツの重ね合わせ表示情報
	 *            </div>
	 * @param speakPreWord2nd
	 *            <div lang="ja">
	 *            音声認識の読み（単語）の2つ目
	 *            </div>
	 * @param preWord2nd
	 *            <div lang="ja">
	 *            コンテンツの2つ目の単語
	 *            </div>
	 * @param preWordParts2nd
	 *            <div lang="ja">
	 *            コンテンツの重ね合わせ表示情報の2つ目
	 *            </div>
	 * @param speakTitle
	 *            <div lang="ja">
	 *            音声認識の読み（タイトル）
	 *            </div>
	 * @param speakSummary
	 *            <div lang="ja">
	 *            音声認識の読み（概要）
	 *            </div>
	 * @param timestamp
	 *            <div lang="ja">
	 *            タイムスタンプ
	 *            </div>
	 */
	public NewsRecord(String id, String title, String category, String linkUrl, String speakPreWord, String preWord, String preWordParts, String speakPreWord2nd, String preWord2nd, String preWordParts2nd, String speakTitle, String speakSummary, long timestamp) {
		// Uses the same defaults as the short constructor. shortTitle is "" here too, so
		// getShortTitle returns "" rather than falling back to the title.
		this(id, title, category, linkUrl, speakPreWord, preWord, preWordParts, speakPreWord2nd, preWord2nd, preWordParts2nd, speakTitle, speakSummary, timestamp, 0, null, 0, -1, "", "", "", 1);
	}

	/**
	 * <div lang="ja">
	 * コンストラクタ。
	 *
	 * @deprecated preWordPartsの引数を追加したバージョンの利用を推奨しています。
	 * </div>
	 */
	@Deprecated
	public NewsRecord(String id, String title, String category, String linkUrl, String speakPreWord, String preWord,String speakPreWord2nd, String preWord2nd, String speakTitle, String speakSummary, long timestamp,
			int userInterest, String speakInterest, int wordType, int myElementCategory, String provider, String shortTitle, String relatedNewsId, int wordPopularity) {
		// Passes "" for both preWordParts fields, so records from this constructor carry empty
		// rather than null parts info.
		this(id, title, category, linkUrl, speakPreWord, preWord, "", speakPreWord2nd, preWord2nd, "", speakTitle, speakSummary, timestamp, userInterest, speakInterest, wordType,
				myElementCategory, provider, shortTitle, relatedNewsId, wordPopularity);
	}

	/**
	 * <div lang="ja">
	 * コンストラクタ。
	 * </div>
	 *
	 * @param id
	 *            <div lang="ja">
	 *            関連ID
	 *            </div>
	 * @param title
	 *            <div lang="ja">
	 *            タイトル
	 *            </div>
	 * @param category
	 *            <div lang="ja">
	 *            カテゴリ
	 *            </div>
	 * @param linkUrl
	 *            <div lang="ja">
	 *            リンク先
	 *            </div>
	 * @param speakPreWord
	 *            <div lang="ja">
	 *            音声認識の読み（単語）
	 *            </div>
	 * @param preWord
	 *            <div lang="ja">
	 *            コンテンツの単語
	 *            </div>
	 * @param preWordParts
	 *            <div lang="ja">
	 *            コンテンツの重ね合わせ表示情報
	 *            </div>
	 * @param speakPreWord2nd
	 *            <div lang="ja">
	 *            音声認識の読み（単語）の2つ目
	 *            </div>
	 * @param preWord2nd
	 *            <div lang="ja">
	 *            コンテンツの2つ目の単語
	 *            </div>
	 * @param preWordParts2nd
	 *            <div lang="ja">
	 *            コンテンツの重ね合わせ表示情報の2つ目
	 *            </div>
	 * @param speakTitle
	 *            <div lang="ja">
	 *            音声認識の読み（タイトル）
	 *            </div>
	 * @param speakSummary
	 *            <div lang="ja">
	 *            音声認識の読み（概要）
	 *            </div>
	 * @param timestamp
	 *            <div lang="ja">
	 *            タイムスタンプ
	 *            </div>
	 * @param userInterest
	 *            <div lang="ja">
	 *            興味
	 *            </div>
	 * @param speakInterest
	 *            <div lang="ja">
	 *            言語読み
	 *            </div>
	 * @param wordType
	 *            <div lang="ja">
	 *            単語種別
	 *            </div>
	 * @param myElementCategory
	 *            <div lang="ja">
	 *            マイエレメントカテゴリ
	 *            </div>
	 * @param provider
	 *            <div lang="ja">
	 *            プロバイダ
	 *            </div>
	 * @param relatedNewsId
	 *            <div lang="ja">
	 *            関連するニュースID
	 *            </div>
	 * @param wordPopularity
	 *            <div lang="ja">
	 *            単語重要度
	 *            </div>
	 */
	public NewsRecord(String id, String title, String category, String linkUrl, String speakPreWord, String preWord, String preWordParts, String speakPreWord2nd, String preWord2nd, String preWordParts2nd,
			String speakTitle, String speakSummary, long timestamp, int userInterest, String speakInterest, int wordType, int myElementCategory, String provider, String shortTitle, String relatedNewsId,
			int wordPopularity) {
		// The parameter order here is the parcel order. Reordering parameters breaks the Parcel
		// constructor, which passes reads positionally.
		mId = id;
		mTitle = title;
		mCategory = category;
		mLinkUrl = linkUrl;
		mSpeakPreWord = speakPreWord;
		mPreWord = preWord;
		mPreWordParts = preWordParts;
		mSpeakPreWord2nd = speakPreWord2nd;
		mPreWord2nd = preWord2nd;
		mPreWordParts2nd = preWordParts2nd;
		mSpeakTitle = speakTitle;
		mSpeakSummary = speakSummary;
		mTimestamp = timestamp;
		mUserInterest = userInterest;
		mSpeakInterest = speakInterest;
		mWordType = wordType;
		mMyElementCategory = myElementCategory;
		mProvider = provider;
		mShortTitle = shortTitle;
		mRelatedNewsId = relatedNewsId;
		mWordPopularity = wordPopularity;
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

	private NewsRecord(Parcel in) {
		// Arguments are evaluated left to right, so this reads in writeToParcel order: twelve
		// strings, the timestamp long, userInterest, speakInterest, wordType, myElementCategory,
		// provider, shortTitle, relatedNewsId, wordPopularity.
		this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in
				.readLong(), in.readInt(), in.readString(), in.readInt(), in.readInt(), in.readString(), in.readString(), in.readString(), in.readInt());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * <div lang="ja">
	 * カテゴリーを取得
	 * </div>
	 *
	 * @return <div lang="ja">
	 *         カテゴリー
	 *         </div>
	 */
	public String getCategory() {
		return mCategory;
	}

	/**
	 * <div lang="ja">
	 * IDナンバーを取得
	 * </div>
	 *
	 * @return <div lang="ja">
	 *         IDナンバー
	 *         </div>
	 */
	public String getId() {
		return mId;
	}

	/**
	 * <div lang="ja">
	 * リンクURLを取得
	 * </div>
	 *
	 * @return <div lang="ja">
	 *         リンクURL
	 *         </div>
	 */
	public String getLinkUrl() {
		return mLinkUrl;
	}

	/**
	 * <div lang="ja">
	 * マイエレメントカテゴリを取得
	 * </div>
	 *
	 * @return <div lang="ja">
	 *         マイエレメントカテゴリ
	 *         </div>
	 */
	public int getMyElementCategory() {
		return mMyElementCategory;
	}

	/**
	 * <div lang="ja">
	 * プレ単語ありを取得
	 * </div>
	 *
	 * @return <div lang="ja">
	 *         プレ単語あり
	 *         </div>
	 */
	public String getPreWord() {
		return mPreWord;
	}

	/**
	 * <div lang="ja">
	 * プレ単語ありを取得
	 * </div>
	 *
	 * @return <div lang="ja">
	 *         プレ単語あり
	 *         </div>
	 */
	public String getPreWord2nd() {
		return mPreWord2nd;
	}

	/**
	 * <div lang="ja">
	 * プレ単語分解情報を取得
	 * </div>
	 *
	 * @return <div lang="ja">
	 *         プレ単語分解情報
	 *         </div>
	 */
	public String getPreWordParts() {
		return mPreWordParts;
	}

	/**
	 * <div lang="ja">
	 * プレ単語分解情報を取得
	 * </div>
	 *
	 * @return <div lang="ja">
	 *         プレ単語分解情報
	 *         </div>
	 */
	public String getPreWordParts2nd() {
		return mPreWordParts2nd;
	}

	/**
	 * <div lang="ja">
	 * コンテンツ提供元を取得
	 * </div>
	 *
	 * @return <div lang="ja">
	 *         コンテンツ提供元
	 *         </div>
	 */
	public String getProvider() {
		return mProvider;
	}

	/**
	 * <div lang="ja">
	 * 関連を取得
	 * </div>
	 *
	 * @return <div lang="ja">
	 *         関連するニュースID
	 *         </div>
	 */
	public String getRelatedNewsId() {
		return mRelatedNewsId;
	}

	/**
	 * <div lang="ja">
	 * 短縮ニュースタイトルを取得
	 * </div>
	 *
	 * @return <div lang="ja">
	 *         短縮ニュースタイトル
	 *         </div>
	 */
	public String getShortTitle() {
		// Falls back to the full title only when the short title is null. An empty short title is
		// returned as is.
		if (mShortTitle != null) {
			return mShortTitle;
		} else {
			return mTitle;
		}
	}

	/**
	 * <div lang="ja">
	 * 興味レベルの読みを取得
	 * </div>
	 *
	 * @return <div lang="ja">
	 *         興味レベルの読み
	 *         </div>
	 */
	public String getSpeakInterest() {
		return mSpeakInterest;
	}

	/**
	 * <div lang="ja">
	 * ニュースタイトル概要の読みを取得
	 * </div>
	 *
	 * @return <div lang="ja">
	 *         ニュースタイトルの読み
	 *         </div>
	 */
	public String getSpeakOverview() {
		// An empty summary counts as missing, the same as null, so the title reading is returned
		// instead. That title reading may itself be null.
		if (hasSpeakSummary()) {
			return mSpeakSummary;
		} else {
			return mSpeakTitle;
		}
	}

	/**
	 * <div lang="ja">
	 * ニュース読みを取得
	 * </div>
	 *
	 * @return <div lang="ja">
	 *         ニュース読み
	 *         </div>
	 */
	public String getSpeakPreWord() {
		return mSpeakPreWord;
	}

	/**
	 * <div lang="ja">
	 * 2つ目のニュース読みを取得
	 * </div>
	 *
	 * @return <div lang="ja">
	 *         2つ目のニュース読み
	 *         </div>
	 */
	public String getSpeakPreWord2nd() {
		return mSpeakPreWord2nd;
	}

	/**
	 * <div lang="ja">
	 * ニュース概要の読みを取得
	 * </div>
	 *
	 * @return <div lang="ja">
	 *         ニュース概要の読み
	 *         </div>
	 */
	public String getSpeakSummary() {
		return mSpeakSummary;
	}

	/**
	 * <div lang="ja">
	 * ニュースタイトルの読みを取得
	 * </div>
	 *
	 * @return <div lang="ja">
	 *         ニュースタイトルの読み
	 *         </div>
	 */
	public String getSpeakTitle() {
		return mSpeakTitle;
	}

	/**
	 * <div lang="ja">
	 * 日付計算を取得
	 * </div>
	 *
	 * @return <div lang="ja">
	 *         日付計算
	 *         </div>
	 */
	public long getTimestamp() {
		return mTimestamp;
	}

	/**
	 * <div lang="ja">
	 * ニュースタイトルを取得
	 * </div>
	 *
	 * @return <div lang="ja">
	 *         ニュースタイトル
	 *         </div>
	 */
	public String getTitle() {
		return mTitle;
	}

	/**
	 * <div lang="ja">
	 * 興味レベルを取得
	 * </div>
	 *
	 * @return <div lang="ja">
	 *         興味レベル
	 *         </div>
	 */
	public int getUserInterest() {
		return mUserInterest;
	}

	/**
	 * <div lang="ja">
	 * 単語重要度を取得
	 * </div>
	 *
	 * @return <div lang="ja">
	 *         単語重要度
	 *         </div>
	 */
	public int getWordPopularity() {
		return mWordPopularity;
	}

	/**
	 * <div lang="ja">
	 * 単語種別を取得
	 * </div>
	 *
	 * @return <div lang="ja">
	 *         単語種別
	 *         </div>
	 */
	public int getWordType() {
		return mWordType;
	}

	/**
	 * <div lang="ja">
	 * 音声認識の概要が存在するかチェックします。
	 * 概要が存在する場合は読み上げに、存在しない場合はタイトルなどを読み上げるようにするためなどの用途に使用できます。
	 * </div>
	 *
	 * @return <div lang="ja">
	 *         音声認識の概要が存在する場合、true を返します。
	 *         </div>
	 */
	public boolean hasSpeakSummary() {
		// TextUtils.isEmpty is true for both null and "".
		return !TextUtils.isEmpty(mSpeakSummary);
	}

	/**
	 * Null strings are written as null, and Parcel.readString returns them as null, so nullable
	 * fields stay null after unparceling.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(mId);
		out.writeString(mTitle);
		out.writeString(mCategory);
		out.writeString(mLinkUrl);
		out.writeString(mSpeakPreWord);
		out.writeString(mPreWord);
		out.writeString(mPreWordParts);
		out.writeString(mSpeakPreWord2nd);
		out.writeString(mPreWord2nd);
		out.writeString(mPreWordParts2nd);
		out.writeString(mSpeakTitle);
		out.writeString(mSpeakSummary);
		out.writeLong(mTimestamp);
		out.writeInt(mUserInterest);
		out.writeString(mSpeakInterest);
		out.writeInt(mWordType);
		out.writeInt(mMyElementCategory);
		out.writeString(mProvider);
		out.writeString(mShortTitle);
		out.writeString(mRelatedNewsId);
		out.writeInt(mWordPopularity);
	}
}
