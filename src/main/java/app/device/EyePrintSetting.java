/*
 * Tracks two integer settings read from another app's content provider and reports whether the
 * eye-print feature counts as enabled. The constructor first checks that the provider's package is
 * installed, and if it is not, every public method returns early or returns false. Otherwise it
 * reads both values once through refresh. After register(), a single ContentObserver re-reads them
 * on every change notification until unregister(). Both values start at -1 and fall back to -1
 * whenever a query yields no row or column.
 */
package app.device;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import app.util.DebugLog;

public class EyePrintSetting {
    public EyePrintSetting(Context context) {
        // unavailable is final and set before anything else; resolver stays null in that case,
        // which is why isEnabled, register and unregister all test the flag first.
        this.unavailable = !isEyePrintInstalled(context);
        if (this.unavailable) return;

        resolver = context.getApplicationContext().getContentResolver();
        // The initial read makes isEnabled correct before any observer is registered.
        this.refresh();
    }

    private final Uri enrollmentUri = Uri.parse("content://jp.co.welrirel.android.eyeprintcontrolapp/is_enrollment");
    private final Uri authenticationUri = Uri.parse("content://jp.co.welrirel.android.eyeprintcontrolapp/authentication_timing");
    /**
     * -1 means unknown: it is the starting value and the default queryInt returns when the
     * provider gives no usable row.
     */
    private int isEnrolled = -1;
    private int authenticationTiming = -1;
    private ContentResolver resolver = null;
    private final boolean unavailable;

    /**
     * Field initializers run before the constructor body, so this Handler is created even when the
     * package is absent; it binds to the constructing thread's Looper, which is also where
     * onChange is delivered.
     */
    private ContentObserver observer =
            new ContentObserver(new Handler()) {
                @Override
                public boolean deliverSelfNotifications() {
                    return super.deliverSelfNotifications();
                }

                @Override
                public void onChange(boolean selfChange) {
                    super.onChange(selfChange);
                    // Both values are re-read whichever of the two URIs fired.
                    refresh();
                }
            };

    private static boolean isEyePrintInstalled(Context context) {
        // GET_PROVIDERS only adds provider details to the result; the call matters just for
        // whether it throws NameNotFoundException.
        int installFlag = PackageManager.GET_PROVIDERS;
        String packageName = "jp.co.welrirel.android.eyeprintcontrolapp";
        final PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packageName, installFlag);
        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.debugLog("EyePrintSetting", "eyeprintcontrollapp is not exist.");
            return false;
        }
        return true;
    }

    /**
     * Returns the int in the named column of the first row, or defaultValue when the cursor is
     * null, empty or lacks the column; the cursor is closed on both paths.
     */
    private int queryInt(Uri uri, String field, int defaultValue) {
        Cursor cursor = resolver.query(uri, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            int column = cursor.getColumnIndex(field);
            if (column >= 0) {
                defaultValue = cursor.getInt(column);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return defaultValue;
    }

    private void refresh() {
        isEnrolled = queryInt(enrollmentUri, "is_enrollment", -1);
        authenticationTiming = queryInt(authenticationUri, "authentication_timing", -1);
        DebugLog.debugLog("EyePrintSetting", "update EyePrintSetting " + isEnrolled + "/" + authenticationTiming);
    }

    public boolean isEnabled() {
        if (this.unavailable) return false;
        // Only the exact pair enrolled 1 and timing 0 counts; for example 1/1 or -1/0 returns
        // false.
        if (isEnrolled == 1 && authenticationTiming == 0) {
            return true;
        } else {
            return false;
        }
    }

    public void register() {
        if (this.unavailable) return;

        // notifyForDescendants is true, so changes under either URI's subpaths also trigger
        // refresh; both registrations share one observer, so one unregister call below removes
        // both.
        resolver.registerContentObserver(enrollmentUri, true, observer);
        resolver.registerContentObserver(authenticationUri, true, observer);
    }

    public void unregister() {
        if (this.unavailable) return;

        resolver.unregisterContentObserver(observer);
    }
}
