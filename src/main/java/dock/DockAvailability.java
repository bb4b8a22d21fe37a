/*
 * Reports whether the dock is present, enabled, connected and initialized, and each check requires
 * the one before it. isAvailable scans the installed packages once and caches the answer in a
 * static field. isDockingEnabled then requires a string setting equal to "1". isConnected and
 * isInitialized read an integer column from the first row of the dock service's content provider
 * and map 1 to true. A failed earlier check, a missing cursor or an empty row set all give false.
 */
package dock;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.function.Function;

import jp.co.welrirel.android.systemwrapper.EditionUtility;
import jp.co.welrirel.android.systemwrapper.SettingsWrapper;

public abstract class DockAvailability {
	/**
	 * Shared by all callers for the life of the process and only written while UNKNOWN, so once
	 * resolved it never changes and a dock package installed or removed later is not seen.
	 */
	private static Availability availability = Availability.UNKNOWN;

	/**
	 * Returns defaultValue when the query gives no cursor or no rows; otherwise the converter maps
	 * the first row's integer to the flag, and the cursor is closed on both of those paths.
	 */
	private static boolean queryDockFlag(Context context, String column, boolean defaultValue, Function converter) {
		Uri targetUri = Uri.parse("content://jp.co.welrirel.android.shrobodockservice/shrobodocktable/1");
		boolean flag = defaultValue;
		Cursor c = context.getContentResolver().query(targetUri, null, null, null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				int index = c.getColumnIndex(column);
				int val = c.getInt(index);
				flag = (boolean) converter.apply(val);
			}
			c.close();
		}
		return flag;
	}

	public static boolean isConnected(Context context) {
		if (!isDockingEnabled(context)) return false;
		return queryDockFlag(context, "SHROBODOCKCONNECTSTATE", false,
				(Function<Integer, Boolean>) DockAvailability::isConnectedValue);
	}

	public static boolean isInitialized(Context context) {
		if (!isDockingEnabled(context)) return false;
		EditionUtility.getVersion();
		return queryDockFlag(context, "SHROBODOCKINITIALSTATE", false,
				(Function<Integer, Boolean>) DockAvailability::isInitialValue);
	}

	public static boolean isDockingEnabled(Context context) {
		if (!isAvailable(context)) return false;
		String action = SettingsWrapper.getStringSetting(
				context.getContentResolver(), "robo_docking_action");
		return action != null && action.equals("1");
	}

	public static boolean isAvailable(Context context) {
		if (availability == Availability.UNKNOWN) {
			availability = hasDockService(context) ? Availability.AVAILABLE : Availability.UNAVAILABLE;
		}
		return availability == Availability.AVAILABLE;
	}

	private static boolean hasDockService(Context context) {
        PackageManager pm = context.getPackageManager();
        for (ApplicationInfo application : pm.getInstalledApplications(0)) {
            if (TextUtils.equals("jp.co.welrirel.android.shrobodockservice", application.packageName)) {
                return true;
            }
        }
        return false;
	}

	private static Boolean isConnectedValue(Integer i) {
		return i == 1;
	}

	private static Boolean isInitialValue(Integer i) {
		return i == 1;
	}

	private enum Availability {
		AVAILABLE, UNAVAILABLE, UNKNOWN
	}
}
