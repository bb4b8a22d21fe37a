package jp.co.welrirel.android.environment.db.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * jsonデータから取得した映画データを保持するクラス。
 *
 */
public class CinemaData implements Parcelable {
	/**
	 * Fields are set only by the constructors. writeToParcel and the Parcel constructor at the end
	 * of the class must list them in the same order.
	 */
	private int mId;
	private int mRank;
	private String mTitle;
	private long mStarttime;
	private String mYomi;
	private String mUrl;
	private int mScreenTime;

	private String mMaincastName;
	private String mDirectorName;

	private boolean mScheduleFlg;

	private String mGerne;

	/**
	 * コンストラクタ。
	 *
	 * @param id
	 *            id.
	 * @param rank
	 *            rank.
	 * @param title
	 *            タイトル.
	 * @param startTime
	 *            開始時間.
	 * @param yomi
	 *            読み.
	 * @param url
	 *            URL.
	 * @param screenTime
	 *            上映時間.
	 * @param mainCast
	 *            主演.
	 * @param director
	 *            監督.
	 * @param scheduleFlg
	 *            予定有無フラグ.
	 * @param gerne
	 *            ジャンル
	 */
	public CinemaData(int id, int rank, String title, long startTime,
			String yomi, String url, int screenTime, String mainCast,
			String director, boolean scheduleFlg, String gerne) {
		this.mId = id;
		this.mRank = rank;
		this.mTitle = title;
		this.mStarttime = startTime;
		this.mYomi = yomi;
		this.mUrl = url;
		this.mScreenTime = screenTime;
		this.mMaincastName = mainCast;
		this.mDirectorName = director;
		this.mScheduleFlg = scheduleFlg;
		this.mGerne = gerne;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order: id, rank, title, start time, reading, URL, screen time, main cast, director,
		// schedule flag, genre. The private Parcel constructor reads in this exact sequence.
		dest.writeInt(mId);
		dest.writeInt(mRank);
		dest.writeString(mTitle);
		dest.writeLong(mStarttime);
		dest.writeString(mYomi);
		dest.writeString(mUrl);
		dest.writeInt(mScreenTime);
		dest.writeString(mMaincastName);
		dest.writeString(mDirectorName);
		// A Parcel has no plain boolean write here, so the flag goes out as byte 1 or 0 and is
		// read back as "not zero".
		dest.writeByte((byte) (mScheduleFlg == true ? 1 : 0));
		dest.writeString(mGerne);
	}

	public static final Creator<CinemaData> CREATOR = new Creator<CinemaData>() {
		@Override
		public CinemaData createFromParcel(Parcel in) {
			return new CinemaData(in);
		}

		@Override
		public CinemaData[] newArray(int size) {
			return new CinemaData[size];
		}
	};

	/**
	 * 監督名を返す。
	 *
	 * @return String
	 */
	public String getDirectorName() {
		return this.mDirectorName;
	}

	/**
	 * ジャンルを返す。
	 *
	 * @return String
	 */
	public String getGerne() {
		return this.mGerne;
	}

	/**
	 * データのidを返す。
	 *
	 * @return int
	 */

	public int getId() {
		return this.mId;
	}

	/**
	 * 主演名を返す。
	 *
	 * @return String
	 */
	public String getMaincastName() {
		return this.mMaincastName;
	}

	/**
	 * rankを返す。
	 *
	 * @return int
	 */

	public int getRank() {
		return this.mRank;
	}

	/**
	 * 予定フラグを返す。
	 *
	 * @return Boolean
	 */
	public Boolean getScheduleFlg() {
		// Autoboxes the primitive field, so the result is never null.
		return this.mScheduleFlg;
	}

	/**
	 * 上映時間を返す。
	 *
	 * @return int
	 */
	public int getScreenTime() {
		return this.mScreenTime;
	}

	/**
	 * 開始時間を返す。
	 *
	 * @return long.
	 */

	public long getStarttime() {
		return this.mStarttime;
	}

	/**
	 * タイトルを返す。
	 *
	 * @return String
	 */
	public String getTitle() {
		return this.mTitle;
	}

	/**
	 * URLを返す。
	 *
	 * @return String
	 */
	public String getUrl() {
		return this.mUrl;
	}

	/**
	 * 読みを返す。
	 *
	 * @return String
	 */
	public String getYomi() {
		return this.mYomi;
	}

	/**
	 * Must mirror writeToParcel one to one. A missing or swapped read shifts every later field,
	 * for example the genre would be read from the flag's slot.
	 */
	private CinemaData(Parcel in) {
		mId = in.readInt();
		mRank = in.readInt();
		mTitle = in.readString();
		mStarttime = in.readLong();
		mYomi = in.readString();
		mUrl = in.readString();
		mScreenTime = in.readInt();
		mMaincastName = in.readString();
		mDirectorName = in.readString();
		// Any non-zero byte counts as true, matching the 1 written for a set flag.
		mScheduleFlg = in.readByte() != 0;
		mGerne = in.readString();
	}
}
