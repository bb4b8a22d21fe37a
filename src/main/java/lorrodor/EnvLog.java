package lorrodor;

import android.util.Log;

/**
 * Every tag is prefixed with "LorroDor:". Debug output depends on the enabled flag, but errors
 * are always logged.
 */
public abstract class EnvLog {
    public static void debug(String com, String msg) {
        if (enabled) {
            Log.d("LorroDor:" + com, msg);
        }
    }

    public static void debugWithTrace(String com, String msg, Throwable e) {
        if (enabled) {
            Log.d("LorroDor:" + com, msg);
            Log.d("LorroDor:" + com, e.toString());
            // Each stack frame goes out as its own debug line, after the message and the exception
            // text.
            for (StackTraceElement trace : e.getStackTrace()) {
                Log.d("LorroDor:" + com, trace.toString());
            }
        }
    }

    public static void error(String com, String msg) {
        Log.e("LorroDor:" + com, msg);
    }

    private static boolean enabled = true;
}
