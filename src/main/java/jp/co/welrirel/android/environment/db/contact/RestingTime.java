package jp.co.welrirel.android.environment.db.contact;

/**
 * 静止時間に関するインテントのキーを保持するクラス
 * 
 */
public final class RestingTime {

	/**
	 * リスナー要求のType
	 */
	public static final String LISTENER_TYPE = "EmopaRestingTime";
	/**
	 * 静止時間保持Bundle用のキー
	 */
	public static final String KEY_RESTING_TIME = "KeyRestingTime";
	
	/**
	 * 静止リセットリクエスト用パラメータ
	 */
	public static final String PARAM_RESET_TIME = "ParamRestingTimeReset";

	/**
	 * コンストラクタ。
	 */
	private RestingTime() {
		// ここでのpublic、protectedなインスタンス化禁止。
	}
}
