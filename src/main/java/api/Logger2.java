/*
 * Static logging helpers that put a fixed prefix on every tag before writing to android.util.Log.
 * Debug output depends on a process-wide enabled flag, false until setEnabled is called, which is
 * read and written under the class lock. Error and exception logging ignore the flag.
 */
package api;

import android.util.Log;

public abstract class Logger2 {
    private static boolean enabled;

    public static synchronized void debug(String tag, String message) {
        if (enabled) {
            Log.d("SHCDL:" + tag, message);
        }
    }

    public static void error(String tag, String message) {
        Log.e("SHCDL:" + tag, message);
    }

    /**
     * Writes the message, then the throwable's message if any, then one error line per stack
     * frame; throwable must not be null.
     */
    public static void logException(String tag, String message, Throwable throwable) {
        Log.e("SHCDL:" + tag, message);
        if (throwable.getMessage() != null) {
            Log.e("SHCDL:" + tag, throwable.getMessage());
        }
        for (StackTraceElement stackTraceElement : throwable.getStackTrace()) {
            Log.e("SHCDL:" + tag, stackTraceElement.toString());
        }
    }

    public static synchronized boolean isEnabled() {
        return enabled;
    }

    public static synchronized void setEnabled(boolean enabled) {
        Logger2.enabled = enabled;
    }
}
