package jp.co.welrirel.android.environment.db.contact;

/**
 * 歩数計で使用する歩数目標に関する情報を保持します。
 * 
 */
public final class PedometerGoal {

	/**
	 * シナリオ実行要求キー
	 */
	public static final String SCENARIO_KEY = "PedometerGoal";
	
	/**
	 * 歩数目標アイコンを取得するためのリスナ種別
	 */
	public static final String LISTENER_TYPE = "PedometerGoal";
	
	/**
	 * コンストラクタ
	 */
	private PedometerGoal() {
		// ユーティリティクラスであるため、 インスタンス化禁止。
	}
}
