package app.brain;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import app.util.DebugLog;

/**
 * The user's speech settings in the default preferences: whether the character talks in manner
 * mode and whether it lowers its voice when the room is quiet. While BrainModule runs the services
 * it watches them and logs each change; the readers take the values at each use.
 */
public class SpeechSettingMonitor {

    private static final String KEY_TALK_EVEN_IN_MANNER_MODE = "preference_talk_even_in_manner_mode";
    private static final String KEY_TALK_EVEN_IN_SOFT_VOICE = "preference_talk_even_in_soft_voice";

    private final Context context;

    /**
     * Kept in a field: SharedPreferences holds its listeners weakly.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener listener = (prefs, key) -> {
        if (KEY_TALK_EVEN_IN_MANNER_MODE.equals(key) || KEY_TALK_EVEN_IN_SOFT_VOICE.equals(key)) {
            DebugLog.debugLog("SpeechSettingMonitor", key + ":" + prefs.getBoolean(key, false));
        }
    };

    public SpeechSettingMonitor(Context context) {
        this.context = context;
    }

    public void startMonitoring() {
        PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(listener);
    }

    public void stopMonitoring() {
        PreferenceManager.getDefaultSharedPreferences(context).unregisterOnSharedPreferenceChangeListener(listener);
    }

    /** Talk in manner mode; off unless the user turned it on, as VoiceEngine reads it. */
    public static boolean isTalkEvenInMannerMode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_TALK_EVEN_IN_MANNER_MODE, false);
    }

    /** Lower the voice when the room is quiet; off unless the user turned it on. */
    public static boolean isTalkEvenInSoftVoice(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_TALK_EVEN_IN_SOFT_VOICE, false);
    }
}
