package app.device;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * The calendar storage app ("com.android.providers.calendar") that the emo memo writes its events
 * through: whether the user has disabled it, and its name.
 */
public final class CalendarAppUtility {
    private static final String CALENDAR_PACKAGE = "com.android.providers.calendar";

    private CalendarAppUtility() {
    }

    /** False only when the calendar storage is installed and disabled. */
    public static boolean isCalendarAppEnabled(Context context) {
        try {
            return context.getPackageManager().getApplicationInfo(CALENDAR_PACKAGE, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return true;
        }
    }

    /** The calendar storage's label, or its package name when it is not installed. */
    public static String getCalendarAppLabel(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo info = pm.getApplicationInfo(CALENDAR_PACKAGE, 0);
            return pm.getApplicationLabel(info).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return CALENDAR_PACKAGE;
        }
    }
}
