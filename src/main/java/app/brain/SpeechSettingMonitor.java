package app.brain;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import app.util.EventLogger;

/**
 * The user's speech settings in the default preferences: whether the character talks in manner
 * mode and whether it lowers its voice when the room is quiet. While monitoring, each change of
 * them is written to the event log.
 */
public class SpeechSettingMonitor {

    private static final String KEY_TALK_EVEN_IN_MANNER_MODE = "preference_talk_even_in_manner_mode";
    private static final String KEY_TALK_EVEN_IN_SOFT_VOICE = "preference_talk_even_in_soft_voice";

    private final Context context;
    private boolean monitoring = false;
    private final SharedPreferences.OnSharedPreferenceChangeListener listener = (preferences, key) -> {
        if (KEY_TALK_EVEN_IN_MANNER_MODE.equals(key) || KEY_TALK_EVEN_IN_SOFT_VOICE.equals(key)) {
            EventLogger.logMessage("[Setting] " + key + " " + preferences.getBoolean(key, false));
        }
    };

    public SpeechSettingMonitor(Context context) {
        this.context = context;
    }

    /** Talk in manner mode; off unless the user turned it on, as VoiceEngine reads it. */
    public static boolean isTalkEvenInMannerMode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_TALK_EVEN_IN_MANNER_MODE, false);
    }

    /** Lower the voice when the room is quiet; off unless the user turned it on. */
    public static boolean isTalkEvenInSoftVoice(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_TALK_EVEN_IN_SOFT_VOICE, false);
    }

    /** A second call while monitoring does nothing. */
    public void startMonitoring() {
        if (!monitoring) {
            PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(listener);
            monitoring = true;
        }
    }

    public void stopMonitoring() {
        if (monitoring) {
            PreferenceManager.getDefaultSharedPreferences(context).unregisterOnSharedPreferenceChangeListener(listener);
            monitoring = false;
        }
    }
}
