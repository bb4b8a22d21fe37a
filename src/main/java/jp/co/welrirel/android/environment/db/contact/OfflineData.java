package jp.co.welrirel.android.environment.db.contact;

/**
 * オフラインデータにおいて使用する定数等の定義.
 * 
 */
public final class OfflineData {

	/** Incrementpメッセージ(0). */
	public static final String INCREMENTP = "0";

	/** Jtbメッセージ(1). */
	public static final String JTB = "1";

	/** Weathernewsメッセージ(2). */
	public static final String WEATHERNEWS = "2";

	/** App Updateメッセージ(3). */
	public static final String APPUPDATE = "3";

	/**
	 * コンストラクタ.
	 */
	private OfflineData() {
	}

}
