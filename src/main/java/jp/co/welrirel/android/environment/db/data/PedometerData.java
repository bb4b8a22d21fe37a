package jp.co.welrirel.android.environment.db.data;

/**
 * Plain value holder for one pedometer reading: steps, a timestamp, distance and achievement rate.
 * Values are stored unchecked, with no range limits and no setters.
 */
public class PedometerData {
	private int mStep;
	private long mTimeMsec;
	private float mDistance;
	private int mAchievementRate;

	/**
	 * <div lang="ja">
	 * コンストラクタ
	 * </div>
	 *
	 * @param step
	 *            <div lang="ja">
	 *            歩数
	 *            </div>
	 * @param time_msec
	 *            <div lang="ja">
	 *            タイムスタンプ
	 *            </div>
	 * @param distance
	 *            <div lang="ja">
	 *            距離
	 *            </div>
	 * @param achievement_rate
	 *            <div lang="ja">
	 *            達成率
	 *            </div>
	 */
	public PedometerData(int step, long time_msec, float distance, int achievement_rate) {
		mStep = step;
		mTimeMsec = time_msec;
		mDistance = distance;
		mAchievementRate = achievement_rate;
	}

	/**
	 * <div lang="ja">
	 * 達成率を取得
	 * </div>
	 *
	 * @return <div lang="ja">
	 *         達成率
	 *         </div>
	 */
	public int getAchievementRate() {
		return mAchievementRate;
	}

	/**
	 * <div lang="ja">
	 * 距離を取得
	 * </div>
	 *
	 * @return <div lang="ja">
	 *         距離
	 *         </div>
	 */
	public float getDistance() {
		return mDistance;
	}

	/**
	 * <div lang="ja">
	 * 歩数を取得
	 * </div>
	 *
	 * @return <div lang="ja">
	 *         歩数
	 *         </div>
	 */
	public int getStep() {
		return mStep;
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
	public long getTimeMsec() {
		return mTimeMsec;
	}
}
