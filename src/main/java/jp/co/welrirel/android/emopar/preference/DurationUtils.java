package jp.co.welrirel.android.emopar.preference;

import android.content.Context;

import app.db.OperatingTimeStore;

/**
 * How long the app has been in use, counted from the start time that OperatingTimeStore keeps.
 */
final class DurationUtils {
    private DurationUtils() {
    }

    static long elapsedSeconds(Context context) {
        return (System.currentTimeMillis() - OperatingTimeStore.getStartTime(context)) / 1000;
    }
}
