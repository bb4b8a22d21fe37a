package valvorio;

import android.content.Context;

import androidx.preference.PreferenceManager;

/**
 * When the character last spoke about the phone being dropped, in epoch milliseconds in the
 * default preferences; 0 when never.
 */
public abstract class LastDropPrefs {
    private static final String KEY_LAST_DROP_SPEAK = "LAST_DROP_SPEAK_TIME";

    public static long getLastDropTimestamp(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(KEY_LAST_DROP_SPEAK, 0L);
    }
}
