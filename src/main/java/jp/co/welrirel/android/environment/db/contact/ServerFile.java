package jp.co.welrirel.android.environment.db.contact;

/**
 * サーバーファイルデータを保持します。
 * 
 */
public final class ServerFile {

	/**
	 * ダウンロード対象キャラクタスロットのキー
	 */
	public static final String KEY_ACTIVE_CHARACTER = "ActiveCharacter";
	
	/**
	 * 登録タイプキー
	 */
	public static final String KEY_FILE_TYPE = "register-type";

	/**
	 * 即時チェックを行うか
	 */
	public static final String KEY_CHECK_IMMEDIATELY = "CheckImmediately";
	
	/**
	 * サーバーファイルリストキー
	 */
	public static final String KEY_SERVER_FILE_LIST = "ServerFileList";
	
	
	/**
	 * ファイルリストキー
	 */
	public static final String KEY_FILE_LIST = "data_list";
	
	/**
	 * シナリオダウンロードバージョンキー
	 */
	public static final String KEY_SCENARIO_VERSION = "ScenarioVersion";
	
	/**
	 * ファイルダウンロードリストのバージョン
	 */
	public static final String KEY_FILE_VERSION = "version";
	
	/**
	 * ダウンロード強制実行のフラグ
	 */
	public static final String KEY_FORCE_DOWNLOAD = "ForceDownload";
	
	/**
	 * ファイルURLキー
	 */
	public static final String KEY_FILE_URL = "url";
	
	/**
	 * ファイルサイズキー
	 */
	public static final String KEY_FILE_SIZE = "size";
	
	/**
	 * ファイルハッシュキー
	 */
	public static final String KEY_FILE_HASH = "hash";
	
	/**
	 * サーバーファイルを取得するためのリスナ種別
	 */
	public static final String LISTENER_TYPE = "ServerFile";
    
    /**
     * コンストラクタ
     */
    private ServerFile() {
        // ユーティリティクラスであるため、 インスタンス化禁止。
    }   
}
