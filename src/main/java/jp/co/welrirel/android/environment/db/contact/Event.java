/*
 * Defines constants for the provider that exposes read status learned through the missed-event
 * feature: its authority, the eventinfo table name with the URI built from them, and the id,
 * status and timestamp column names.
 */
package jp.co.welrirel.android.environment.db.contact;

import android.net.Uri;

/**
 * 「見逃しEVENT」機能を通してわかった既読情報を提供するProviderの定数を表す.<br>
 */
public final class Event {
    /** Content Provider の Authorityコード名. */
    public static final String AUTHORITY = "jp.co.welrirel.android.emopar.provider.alreadyread";

    //状態を保持するためのコンテントプロバイダURIリスト
    /** Event */
    public static final String EventInfo_TABLENAME = "eventinfo";

    /** 既読状態を持つテーブルのURI. */
    public static final Uri URI_EVENTINFO = Uri.parse("content://" + AUTHORITY + "/" + EventInfo_TABLENAME);

    /** 対象IDを定義. */
    public static final String COLUMN_ID = "_id";

    /** 既読状態を定義. */
    public static final String COLUMN_STATUS = "STATUS";

    /** 最終更新日時を定義. */
    public static final String COLUMN_TIMESTAMP = "TIMESTAMP";

    /**
     * Private constructor so the class is only a constant holder.
     */
    private Event() {
    }
}
