package jp.co.welrirel.android.environment.db.contact;

import android.net.Uri;

/**
 * アラーム用.
 *
 */
public class Alarm {
	/** KEY_TRIGGER. */
    public static final String KEY_TRIGGER = "ALARM_KEY_TRIGGER";
    /** トリガスタート. */
    public static final int TRIGGER_START = 0;
    /** トリガストップ. */
    public static final int TRIGGER_STOP = 1;

    /** リスナータイプ. */
    public static final String LISTENER_TYPE = "Alarm";
    
    /** AlarmHistory. */
	public static final Uri URI_ALARM_HISTORY =
    		Uri.parse("content://jp.co.welrirel.android.emopar.provider.environment/" + Alarm.TABLE_ALARM_HISTORY);

	/** TABLE_ALARM_HISTORY. */
    public static final String TABLE_ALARM_HISTORY = "AlarmHistory";

    /** id. */
    public static final String COLUMN_ID = "_id";

	/** タイムスタンプ */
	public static final String COLUMN_HISTORY_TIMESTAMP = "TIMESTAMP";
	/** 設定時刻 */
	public static final String COLUMN_HISTORY_SET_TIME = "SET_TIME";

}
