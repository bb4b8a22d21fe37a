/*
 * Wraps android.util.Log so that debug, info and verbose output appear only while one shared
 * static flag is on, while errors and exception traces always print. Changing the flag also passes
 * the new setting to the system service when that service reports API version 4 or later.
 */
package jp.co.welrirel.android.systemwrapper;

import android.os.RemoteException;
import android.util.Log;

import jp.co.welrirel.android.emopa.systemservice.IEmopaSystemService;

public abstract class DebugLog {
    /**
     * Starts false, and only setDebugLogEnabled changes it; the synchronized methods read it under
     * the class lock.
     */
    private static boolean debugEnabled = false;
    public static synchronized void logDebug(String tag, String message) {
        if (debugEnabled) {
            Log.d(tag, message);
        }
    }
    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }
    public static void logException(String tag, String message, Throwable e) {
        Log.e(tag, message);
        // Each stack frame goes out as its own error line under the same tag, after the message;
        // causes of the throwable are not printed.
        for (StackTraceElement s: e.getStackTrace()) {
            Log.e(tag, s.toString());
        }
    }
    public static synchronized void logInfo(String tag, String message) {
        if (debugEnabled) {
            Log.i(tag, message);
        }
    }
    public static synchronized void setDebugLogEnabled(boolean enabled) {
        // The local flag is set before the remote call, so it still takes effect when the service
        // is null or the call throws.
        debugEnabled = enabled;
        try {
            IEmopaSystemService service = SystemServiceManager.getService();
            if (service != null && service.getApiVersion() >= 4) {
                service.setDebugLogEnable(enabled);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    public static synchronized void logVerbose(String tag, String message) {
        if (debugEnabled) {
            Log.v(tag, message);
        }
    }
}
