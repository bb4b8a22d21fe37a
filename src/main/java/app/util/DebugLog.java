/*
 * Routes log output through android.util.Log. Debug, info and verbose messages are written only
 * while a static flag is on, and error messages are always written. The flag and the conditional
 * methods are synchronized on the class, and EmopaLogFile also reads the flag to decide whether a
 * permission failure throws.
 */
package app.util;

import android.util.Log;

/**
 * デバッグ用クラス
 * 
 */
public abstract class DebugLog {
	
    /**
     * Off by default, so debug, info and verbose output is dropped until setEnabled(true) is
     * called.
     */
    private static boolean enabled = false;
	
	/**
	 * enabledがtrueの場合ログを表示する
	 */
	public synchronized static void debugLog(final String tag,
			final String message) {
		if(enabled) Log.d(tag, message);
	}

	/** debugLog under the short name that its callers use. */
	public static void d(final String tag, final String message) {
		// The call goes through debugLog, so it is gated by the same flag and the same class lock.
		debugLog(tag, message);
	}
	
	/**
	 * 問題が発生したことを記録する.
	 */
	public static void logError(final String tag,
			final String message) {
		// Error output ignores the flag.
		Log.e(tag, message);
	}
	
	/**
	 * 問題が発生したことを記録する.
	 * Throwableのスタックトレースもログに表示する.
	 */
	public static void logErrorWithStack(
			final String tag,
			final String message,
			final Throwable throwable) {
		Log.e(tag, message);
		// Each stack frame is written as its own error line. Only this throwable's own frames are
		// printed; its message and any causes are not.
		StackTraceElement[] stes = throwable.getStackTrace();
		for (StackTraceElement ste : stes) Log.e(tag, ste.toString());
	}

    /***
     * getter
     */
    public static synchronized boolean isEnabled() {
        return enabled;
    }

	/**
	 * enabledがtrueの場合ログを表示する(info)
	 */
	public synchronized static void logInfo(final String tag,
                                                final String message) {
        if(enabled) Log.i(tag, message);
    }

	/***
     * setter
     */
    public static synchronized void setEnabled(boolean is) {
		// This switch also makes EmopaLogFile throw InternalError when it fails to set file
		// permissions.
		DebugLog.enabled = is;
	}

	/**
	 * enabledがtrueの場合ログを表示する(verbose)
	 */
	public synchronized static void logVerbose(final String tag,
			final String message) {
		if(enabled) Log.v(tag, message);
	}
}
