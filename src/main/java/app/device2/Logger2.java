/*
 * Wraps android.util.Log behind one enabled flag that starts false: debug, info, verbose, warn and
 * infoWithThrowable write only while it is set, and showToast shows a toast only then. error,
 * errorWithTrace and record write regardless of the flag. Reads and writes of the flag take the
 * class lock, so a setEnabled call on one thread is seen by loggers on others.
 */
package app.device2;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public abstract class Logger2 {

    /**
     * Shared by every gated method; while false, those calls write nothing.
     */
    private static boolean enabled = false;

    public static synchronized void debug(String tag, String message) {
        synchronized (Logger2.class) {
            if (enabled) {
                Log.d(tag, message);
            }
        }
    }

    public static void error(String tag, String message)
    {
        Log.e(tag, message);
    }

    /**
     * Writes the message and then one error line per stack frame of t; causes and suppressed
     * exceptions are not printed.
     */
    public static void errorWithTrace(String tag, String message, Throwable t)
    {
        Log.e(tag, message);

        for (StackTraceElement e : t.getStackTrace()) {
            Log.e(tag, e.toString());
        }
    }

    public static synchronized boolean isEnabled() {
        boolean isEnabled;
        synchronized (Logger2.class) {
            isEnabled = enabled;
        }
        return isEnabled;
    }

    public static synchronized void info(String tag, String message)
    {
        synchronized (Logger2.class) {
            if (enabled) {
                Log.i(tag, message);
            }
        }
    }

    public static synchronized void infoWithThrowable(String tag, String message, Throwable tr)
    {
        synchronized (Logger2.class) {
            if (enabled) {
                Log.i(tag, message, tr);
            }
        }
    }

    public static synchronized void setEnabled(boolean isEnabled)
    {
        synchronized (Logger2.class) {
            enabled = isEnabled;
        }
    }

    public static synchronized void verbose(String tag, String message)
    {
        synchronized (Logger2.class) {
            if (enabled) {
                Log.v(tag, message);
            }
        }
    }

    public static synchronized void warn(String tag, String message)
    {
        synchronized (Logger2.class) {
            if (enabled) {
                Log.w(tag, message);
            }
        }
    }

    /**
     * Records a lifecycle event of a service; written like error output, whether or not logging is
     * enabled.
     */
    public static void record(Context context, String message, int level)
    {
        // Tagged with the simple class name of the given context, at info level.
        Log.i(context.getClass().getSimpleName(), message);
    }

    /**
     * A debug toast: shown only while logging is enabled.
     */
    public static void showToast(Context context, String text, int duration)
    {
        // Toast.makeText needs a thread with a Looper, usually the main thread.
        if (isEnabled()) {
            Toast.makeText(context, text, duration).show();
        }
    }
}
