package jp.co.welrirel.android.environment.db.contact;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * 初回起動時間を保持するテーブルのカラム名定義
 */
public class InitialBootTimeColumns implements BaseColumns{

    /*** Uri:authority */
    public static final String  AUTHORITY                           = "jp.co.welrirel.android.emopar.provider.initialboottime";
    
    /*** Method for backup files */
    public static final String METHOD_BACKUP = "backupFiles";
    
    
    /*** Method for restore files */
    public static final String METHOD_RESTORE = "restoreFiles";

    /*** INITIAL_BOOT_TIME file name */
    public static final String INITIAL_BOOT_TIME_FILE_NAME = "InitialBootTime.dat";
    
    
    /*** URI:/content://jp.co.welrirel.android.emopar.provider.initialboottime */
    public static final Uri     CONTENT_URI                         = Uri.parse("content://" + AUTHORITY);
    
    /*** PATH:/durable/shenvlib/InitialBootTime.dat */
    public static final String INITIAL_BOOT_TIME_PATH = "/durable/shenvlib/" + INITIAL_BOOT_TIME_FILE_NAME;
}
