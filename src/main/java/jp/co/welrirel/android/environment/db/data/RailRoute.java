/*
 * Gathers the strings and URIs shared between a content provider and its callers for rail routes
 * and line sections: MIME types, table names, a listener tag, content URIs, column names and
 * status codes. The class has no methods or state.
 */
package jp.co.welrirel.android.environment.db.data;

import android.net.Uri;

public class RailRoute {
	// Public static constants.
	public static final String CONTENT_TYPE_ROUTE = "vnd.android.cursor.dir/vnd.emopar.rail_route";
	public static final String CONTENT_TYPE_LINE_SECTION = "vnd.android.cursor.dir/vnd.emopar.rail_line_section";

	public static final String TABLE_NAME_LINE_SECTION = "rail_line_section";
	public static final String TABLE_NAME_ROUTE = "rail_route";
	
	/**
	 * This value equals the class's simple name, and SyviVex follows the same pattern.
	 */
	public static final String LISTENER_TYPE = "RailRoute";

	/**
	 * Both URIs share the authority used by SyviVex, and each ends in the matching TABLE_NAME_
	 * constant.
	 */
	public static final Uri URI_ROUTE = Uri.parse("content://jp.co.welrirel.android.emopar.provider.vehicle/rail_route");
	public static final Uri URI_LINE_SECTION = Uri.parse("content://jp.co.welrirel.android.emopar.provider.vehicle/rail_line_section");

	// Column names.
	public static final String CL_LINE_IDS = "line_ids";
	public static final String CL_STATUS = "status";
	public static final String CL_TIMESTAMP = "timestamp";
	public static final String CL_RIDE_STATION_CODE = "ride_station_code";
	public static final String CL_RIDE_STATION_ID = "ride_station_id";
	public static final String CL_LINE_NAME = "line_name";
	public static final String CL_LINE_COLOR = "line_color";
	public static final String CL_READ_NAME = "read_name";
	public static final String CL_GET_OFF_STATION_CODE = "get_off_station_code";
	public static final String CL_GET_OFF_STATION_ID = "get_off_station_id";
	public static final String CL_RESCUE_CODE = "rescue_code";
	public static final String CL_RESCUE_NAME = "rescue_name";

	// Status values.
	public static final int ST_TO_NOTIFY = 1;
	public static final int ST_NOTIFIED = 2;
	public static final int ST_MANUAL = 3;
	public static final int ST_CHANGED = 4;
	public static final int ST_DELETED = 5;
}
