/*
 * Gathers constants for the drop sensor judgment history provider: its authority and content URI,
 * the provider method names for backup and restore, the database file name and a fixed file path.
 */
package jp.co.welrirel.android.environment.db.contact;

import android.net.Uri;

/**
 * 落下センサ判定情報保存DBクラス.
 */
public final class DropColumns {

    /**
     * Fixed absolute path, kept private and exposed only through getDropHistoryPath.
     */
    private static final String DROP_HISTORY_PATH = "/durable/shenvlib/drop_history";

    /**
     * プロバイダにアクセスするためのAUTHORITY名
     */
    public static final String AUTHORITY = "jp.co.welrirel.android.emopar.provider.drop";

    /** データアクセス用URI */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    /** プロバイダのバックアップメソッド名 */
    public static final String BACKUP_DROP_HISTORY = "backupDropHistory";

    /** プロバイダのリストアメソッド名 */
    public static final String RESTORE_DROP_HISTORY = "restoreDropHistory";

    /** DBファイル名 */
    public static final String DROP_HISTORY_FILE_NAME = "drop_history";

    /** DBファイルパス */
    public static String getDropHistoryPath() {
        // Returns the same constant path on every call.
        return DROP_HISTORY_PATH;
    }

    /**
     * Private constructor so the class serves only as a constant holder.
     */
    private DropColumns() {

    }
}
