/*
 * Holds the constants for the network-usage provider: its authority and content URI, MIME types,
 * the timestamp and traffic column names, the listener type and event keys, and a retention period
 * of 365 days. The URI is composed from AUTHORITY and TABLE_NAME, and the private constructor
 * keeps the class from being created.
 */
package jp.co.welrirel.android.environment.db.contact;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * BaseColumns supplies the _ID and _COUNT names alongside the TIMESTAMP and TRAFFIC columns
 * declared here.
 */
public final class NetworkUsage implements BaseColumns {

    /** Contentタイプ. */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.emopar.networkusage";
    /** アイテムタイプ. */
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.emopar.networkusage";
    /**
     * タイムスタンプ.
     */
    public static final String TIMESTAMP = "TIMESTAMP";
    /**
     * ネットワークトラフィック.
     */
    public static final String TRAFFIC = "TRAFFIC";
    /** プラグイン登録種別. */
    public static final String LISTENER_TYPE = "NetworkUsage";
    /** EKWのキー（ネットワーク使用量）. */
    public static final String KEY_TRAFFIC = "Traffic";
    /** EKWのキー（日時）. */
    public static final String KEY_TIMESTAMP = "TimeStamp";
    /** ネットワーク使用量プロバイダのAuthority. */
    public static final String AUTHORITY = "jp.co.welrirel.android.emopar.provider.networkusage";
    /** テーブル名. */
    public static final String TABLE_NAME = "networkusage";
    /** ネットワーク使用量プロバイダのContent:// URI. */
    public static final Uri URI
        = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

    /** 保持日数. */
    public static final int RETAINDAYS = 365;

    /**
     * コンストラクタ.
     */
    private NetworkUsage() {
    }
}
