/*
 * Collects the fixed keys for a rail delay table: its content URI, MIME type, table name, column
 * names, two extra key strings and a listener tag. The class holds no state.
 */
package jp.co.welrirel.android.environment.db.data;

import android.net.Uri;

public class SyviVex {
	/**
	 * The path segment equals TABLE_NAME, and the authority is the same one RailRoute's URIs use.
	 */
	public static final Uri URI_DELAY = Uri.parse("content://jp.co.welrirel.android.emopar.provider.vehicle/rail_delay");
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.emopar.rail_delay";
	public static final String CL_CAUSE = "cause";
	public static final String CL_CATEGORY = "category";
	public static final String CL_FLAG = "flag";
	public static final String CL_FN_TIMESTAMP = "fn_timestamp";
	public static final String CL_FOLLOWUP_ID = "followup_id";
	public static final String CL_INFO_ID = "info_id";
	public static final String CL_LINE_ID = "line_id";
	public static final String CL_LINE_NAME = "line_name";
	public static final String CL_OCCURRENCE_TIME = "occurrence_time";
	public static final String CL_PUBLISH_TIME = "publish_time";
	public static final String CL_SITUATION = "situation";
	public static final String TABLE_NAME = "rail_delay";
	public static final String KEY_RAILLIST = "KeyRailList";
	public static final String KEY_CALLBACK = "KeyCallback";
	/**
	 * This value equals the class's simple name, as RailRoute's LISTENER_TYPE does.
	 */
	public static final String LISTENER_TYPE = "SyviVex";
}
