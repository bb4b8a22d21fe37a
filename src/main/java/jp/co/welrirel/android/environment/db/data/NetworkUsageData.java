package jp.co.welrirel.android.environment.db.data;

/**
 * Plain value holder for a traffic amount and its timestamp. Both are set once in the constructor,
 * and there are no setters.
 */
public class NetworkUsageData {
	private long mTraffic;
	private long mTimestamp;

	/**
	 * <div lang="ja">
	 * コンストラクタ
	 * </div>
	 *
	 * @param traffic
	 *            <div lang="ja">
	 *            通信量
	 *            </div>
	 * @param timestap
	 *            <div lang="ja">
	 *            タイムスタンプ
	 *            </div>
	 */
	public NetworkUsageData(long traffic, long timestap) {
		mTraffic = traffic;
		mTimestamp = timestap;
	}

	/**
	 * <div lang="ja">
	 * タイムスタンプを取得
	 * </div>
	 *
	 * @return <div lang="ja">
	 *         タイムスタンプ
	 *         </div>
	 */
	public long getTimestamp() {
		return mTimestamp;
	}

	/**
	 * <div lang="ja">
	 * 通信量を取得
	 * </div>
	 *
	 * @return <div lang="ja">
	 *         通信量
	 *         </div>
	 */
	public long getTraffic() {
		return mTraffic;
	}

}
