package jp.co.welrirel.android.environment.db.contact;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * アプリインストールからの日数情報.<br>
 */
public class ElapsedTimeColumns implements BaseColumns {

    /**
     * プロバイダメソッド名
     */
    public static final String METHOD_BACKUP = "backupFiles";
    /**
     * Pairs with METHOD_BACKUP; both strings name provider methods, not tables or files.
     */
    public static final String METHOD_RESTORE = "restoreFiles";

    /**
     * Content Provider の Authorityコード名.<br>
     */
    public static final String AUTHORITY = "jp.co.welrirel.android.emopar.provider.elapsedtime";

    /**
     * スイッチ打ち切り仕様変更前のアプリインストールからの日数保存ファイル
     */
    public static final String LAST_ELAPSED_TIME_FILE = "last_elapsed_time";

    /**
     * スイッチ打ち切り仕様変更後のアプリインストールからの日数保存ファイル
     */
    public static final String TOTAL_ELAPSED_TIME_FILE = "total_elapsed_time";

    /**
     * スイッチ打ち切り仕様変更前のアプリインストールからの日数保存ファイルURI
     */
    public static final Uri LAST_ELAPSED_TIME_URI = Uri.parse("content://" + AUTHORITY
                    + "/" + LAST_ELAPSED_TIME_FILE);

    /**
     * スイッチ打ち切り仕様変更後のアプリインストールからの日数保存ファイルURI
     */
    public static final Uri TOTAL_ELAPSED_TIME_URI = Uri.parse("content://" + AUTHORITY
                    + "/" + TOTAL_ELAPSED_TIME_FILE);
}
