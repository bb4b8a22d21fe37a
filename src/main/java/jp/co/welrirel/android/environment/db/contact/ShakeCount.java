package jp.co.welrirel.android.environment.db.contact;

import android.net.Uri;

/**
 * エモパからの情報を提供するデータの為の定数を保持します。
 * 
 */
public class ShakeCount {

	// authority
	/**
	 * authority
	 */
	protected static final String AUTHORITY = "jp.co.welrirel.android.emopar."
			+ "provider";

	/**
	 * MIMEType
	 */
	public static final String CONTENT_TYPE = "vnd.android."
			+ "cursor.dir/vnd.emopar.shakecount";

	/**
	 * テーブル名
	 */
	public static final String TABLE_NAME = "shakecount";

	/**
	 * URI
	 */
	public static final Uri URI = Uri.parse("content://" + AUTHORITY + "."
			+ TABLE_NAME + "/");

	// column
	/**
	 * 連続回数保存カラム _idカラム
	 */
	public static final String COLUMN_ID = "_id";

	/**
	 * 連続回数保存カラム 連続回数カラム
	 */
	public static final String COLUMN_COUNT = "COUNT";

	/**
	 * 連続回数保存カラム 時間カラム
	 */
	public static final String COLUMN_TIMESTAMP = "TIMESTAMP";

	// const value
	/**
	 * ID固定値
	 */
	public static final int CONST_ID = 1;

	/**
	 * コンストラクタ
	 */
	private ShakeCount() {
		// ユーティリティクラスであるため、 インスタンス化禁止。
	}
}
