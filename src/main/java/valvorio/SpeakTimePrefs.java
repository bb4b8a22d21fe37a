package valvorio;

import android.content.Context;

import androidx.preference.PreferenceManager;

/**
 * When the user last spoke to the character, used the listening feature (kikipa) and registered a
 * memo, in epoch milliseconds in the default preferences; 0 when never.
 */
public abstract class SpeakTimePrefs {
    private static final String KEY_USER_SPEAK = "LAST_USER_SPEAK_TIME";
    private static final String KEY_KIKIPA_SPEAK = "LAST_KIKIPA_SPEAK_TIME";
    private static final String KEY_EMOMEMO_REGISTER = "LAST_EMOMEMO_REGISTER_TIME";

    private static long get(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(key, 0L);
    }

    public static long getLastSpeakTime(Context context) {
        return get(context, KEY_USER_SPEAK);
    }

    public static void setLastSpeakTime(Context context, long time) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(KEY_USER_SPEAK, time).apply();
    }

    public static long getLastKikipaSpeakTime(Context context) {
        return get(context, KEY_KIKIPA_SPEAK);
    }

    public static long getLastEmomemoRegisterTime(Context context) {
        return get(context, KEY_EMOMEMO_REGISTER);
    }
}
