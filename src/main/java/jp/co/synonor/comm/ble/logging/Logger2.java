package jp.co.synonor.comm.ble.logging;

import android.util.Log;

/**
 * Log output of the BLE library, all under one tag. A throwable passed in is logged with its
 * stack trace.
 */
public final class Logger2 {

    private static final String TAG = "TNTBLE";

    private Logger2() {
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void log(Throwable throwable, String message) {
        Log.w(TAG, message, throwable);
    }

    public static void error(Throwable throwable, String message) {
        Log.e(TAG, message, throwable);
    }

    /**
     * Each byte as two uppercase hex digits, separated by a space when spaced is true. Null data
     * gives null.
     */
    public static String formatBytes(byte[] data, boolean spaced) {
        if (data == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            if (spaced && sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
