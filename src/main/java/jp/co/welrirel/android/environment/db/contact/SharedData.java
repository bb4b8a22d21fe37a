package jp.co.welrirel.android.environment.db.contact;

import android.net.Uri;

/**
 * 共通データのIF情報を保持します。
 * 
 */
public class SharedData {
	// authority
	/**
	 * authority
	 */
	protected static final String AUTHORITY = 
		"jp.co.welrirel.android.emopar.environment."
			+ "provider.shareddata";
	/**
	 * MIMEType
	 */
	public static final String CONTENT_TYPE = "vnd.android."
			+ "cursor.dir/vnd.environment.shareddata";

	/**
	 * テーブル名
	 */
	public static final String TABLE_NAME = "shareddata";

	/**
	 * URI
	 */
	public static final Uri URI = Uri.parse("content://" + AUTHORITY + "."
			+ TABLE_NAME + "/");
	
	/**
	 * 音声モード（振っている間だけ音声をONにするかどうか）
	 */
	public static final String PREF_KEY_OSCILLATION 
		= "default_speak_by_oscillation";
	
	/**
	 * 設定値のデフォルトのためのカラム名
	 */
	public static final String PREFIX_DEFAULT = "default_";
	
	
	// column
	/**
	 * 共有データカラム ID
	 */
	public static final String COLUMN_ID = "_ID";
	
	/**
	 * 共有データカラム 整数カラム
	 */
	public static final String COLUMN_INTEGER = "VALUE_INTEGER";
	
	/**
	 * 共有データカラム 実数カラム
	 */
	public static final String COLUMN_REAL = "VALUE_REAL";
	
	/**
	 * 共有データカラム 文字列カラム
	 */
	public static final String COLUMN_TEXT = "VALUE_TEXT";
	
	/**
	 * 共有データカラム キーカラム
	 */
	public static final String COLUMN_KEY = "KEY";
	
	// constants
	/**
	 * 共有データ 真値
	 */
	public static final long TRUE = 1;

	/**
	 * 共有データ 偽値
	 */
	public static final long FALSE = 0;

	/**
	 * コンストラクタ
	 */
	private SharedData() {
		// ユーティリティクラスであるため、 インスタンス化禁止。
	}
}
