package app.db;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Calendar;

import jp.co.welrirel.android.environment.db.contact.InitialBootTimeColumns;

/**
 * Utility class for retrieving the initial boot time from its content provider
 */
public abstract class InitialBootTimeUtil {

    /**
     * Parse timestamp string into milliseconds since epoch
     * Handles both 14-digit format (yyyyMMddHHmmss) and plain numeric timestamps
     */
    private static long parseBootTime(String timeStr) {
        // A 14-character value is split as yyyyMMddHHmmss and read in the default time zone. Any
        // other length is parsed as a plain millisecond count. A null or non-numeric value throws
        // NumberFormatException, which getInitialBootTime turns into 0.
        if (timeStr != null && timeStr.length() == 14) {
            int year = Integer.parseInt(timeStr.substring(0, 4));
            int month = Integer.parseInt(timeStr.substring(4, 6));
            int day = Integer.parseInt(timeStr.substring(6, 8));
            int hour = Integer.parseInt(timeStr.substring(8, 10));
            int minute = Integer.parseInt(timeStr.substring(10, 12));
            int second = Integer.parseInt(timeStr.substring(12, 14));

            Calendar cal = Calendar.getInstance();
            // Clears the millisecond field, which Calendar.set leaves untouched, so the result is
            // in whole seconds.
            cal.setTimeInMillis(0L);
            // Calendar months are zero-based, hence month - 1.
            cal.set(year, month - 1, day, hour, minute, second);
            return cal.getTimeInMillis();
        }
        return Long.parseLong(timeStr);
    }

    /**
     * Check if system initial settings activity is installed
     */
    public static boolean isSettingsAppInstalled(Context context) {
        try {
            ComponentName cn = new ComponentName(
                "jp.co.welrirel.android.rb.settings",
                "jp.co.welrirel.android.rb.settings.initialsettings.InitialSettingsActivity"
            );
            context.getPackageManager().getActivityInfo(cn, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Check if system performed initial boot configuration
     */
    public static boolean isInitialSettingsDone(Context context) {
        long bootTime = getInitialBootTime(context);
        // 0 and -1 are the error results of getInitialBootTime, not real times.
        return bootTime != 0 && bootTime != -1 && isSettingsAppInstalled(context);
    }

    /**
     * Retrieve system initial boot timestamp from content provider
     * Returns: boot time (ms since epoch), -1 if the provider has no data, or 0 on other errors
     */
    public static long getInitialBootTime(Context context) {
        InputStream in = null;
        DataInputStream din = null;

        try {
            // A missing provider entry surfaces as FileNotFoundException and returns -1. Any other
            // failure returns 0.
            ContentResolver resolver = context.getContentResolver();
            in = resolver.openInputStream(InitialBootTimeColumns.CONTENT_URI);
            din = new DataInputStream(in);

            // The stream is read in chunks until end of stream. The string
            // is decoded with the platform default charset.
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            int n;
            while ((n = din.read(buffer)) != -1) {
                bout.write(buffer, 0, n);
            }
            String timeStr = new String(bout.toByteArray());
            return parseBootTime(timeStr);

        } catch (FileNotFoundException e) {
            // No boot time available
            return -1;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            try {
                if (din != null) {
                    din.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
