package jp.co.welrirel.android.environment.db.contact;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * システム自己診断機能で使用されるデータテーブルの属性情報を保持します。
 * システム自己診断機能は、使用する情報をデータファイルに保持します。
 * このクラスはデータファイルのバックアップ/リストア要求に使用するURI等を定義します。
 */
public class SelfCheckDataColumns implements BaseColumns {

	/**
	 * authority
	 */
	public static final String AUTHORITY =
		"jp.co.welrirel.android.emopar.provider." + "selfcheck";

	/**
	 * URI
	 */
	public static final Uri SELFCHECK_XML_URI 
		= Uri.parse("content://" + AUTHORITY + "/selfcheck.xml");

	/**
	 * 自己診断データのファイル名です。
	 */
	public static final String SELFCHECK_XML_FILE = "selfcheck.xml";

	/**
	 * Backup メソッド名
	 */
	public static final String METHOD_BACKUP = "backupFiles";

	/**
	 * Restore メソッド名
	 */
	public static final String METHOD_RESTORE = "restoreFiles";
}
