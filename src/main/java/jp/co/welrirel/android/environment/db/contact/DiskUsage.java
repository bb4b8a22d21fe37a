/*
 * Holds only constants for stored disk usage history: a listener type, update timing codes, six
 * storage measure codes, the provider authority and table URI, the table's column names and a
 * matching set of camel-case keys. The private constructor means everything is read statically.
 */
package jp.co.welrirel.android.environment.db.contact;

import android.net.Uri;

/**
 * 容量情報に関する情報.<br>
 * Listener種別も定義する.
 */
public final class DiskUsage {

    /**
     * Listener type name that marks disk usage information among the other listener types.
     */
    public static final String LISTENER_TYPE = "DiskUsage";

    // 容量アップデート
    public static final long ONE_WEEK_MILLIS = 24 * 60 * 60 * 1000 * 7;

    // 容量アップデートタイミング
    public static final int STORAGE_PERIODIC = 0;
    /**
     * Update timing codes: 0 for a scheduled periodic update, 1 for an update made because storage
     * ran low.
     */
    public static final int STORAGE_LOW = 1;

    /**
     * Measure codes 1 to 6 pair internal and external storage for used amount, increase and
     * remaining amount, so odd values are internal and even values external.
     */
    public static final int TYPE_INTERNAL_USED = 1; //内部ストレージ使用量
    public static final int TYPE_EXTERNAL_USED = 2; //外部ストレージ使用量
    public static final int TYPE_INTERNAL_INCREMENT = 3; //内部ストレージ増加量
    public static final int TYPE_EXTERNAL_INCREMENT = 4;//外部ストレージ増加量
    public static final int TYPE_INTERNAL_REMAIN = 5;//内部ストレージ残量
    public static final int TYPE_EXTERNAL_REMAIN = 6;//外部ストレージ残量

    // テーブル名
    public static final String TABLE_NAME = "diskusagehistory";

    // AUTHORITY名
    public static final String AUTHORITY = "jp.co.welrirel.android.emopar.provider.diskusagehistory";

    // URI
    public static final Uri URI = Uri.parse("content://jp.co.welrirel.android.emopar.provider.diskusagehistory/diskusagehistory");

    // Column
    public static final String INTERNALSD_USED = "INTERNALSD_USED";
    public static final String INTERNALSD_MAX = "INTERNALSD_MAX";
    public static final String EXTERNALSD_USED = "EXTERNALSD_USED";
    public static final String EXTERNALSD_MAX = "EXTERNALSD_MAX";
    public static final String STORAGE_STATUS = "STORAGE_STATUS";
    public static final String TIMESTAMP = "TIMESTAMP";

    /**
     * Camel-case key names, one for each of the six upper-case column names above; the two sets
     * differ in spelling and must not be mixed.
     */
    public static final String KEY_INTERNAL_SD_USED = "InternalSdUsed";
    public static final String KEY_INTERNAL_SD_MAX = "InternalSdMax";
    public static final String KEY_EXTERNAL_SD_USED = "ExternalSdUsed";
    public static final String KEY_EXTERNAL_SD_MAX = "ExternalSdMax";
    public static final String KEY_STORAGE_STATUS = "StorageStatus";
    public static final String KEY_TIMESTAMP = "TimeStamp";

    /**
     * Private constructor keeps this constant holder from being instantiated.
     */
    private DiskUsage() {
    }
}
