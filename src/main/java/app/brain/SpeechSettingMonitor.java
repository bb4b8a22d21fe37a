package app.brain;

import android.content.Context;

import androidx.preference.PreferenceManager;

/**
 * The user's speech settings in the default preferences: whether the character talks in manner
 * mode and whether it lowers its voice when the room is quiet.
 */
public class SpeechSettingMonitor {

    private static final String KEY_TALK_EVEN_IN_MANNER_MODE = "preference_talk_even_in_manner_mode";
    private static final String KEY_TALK_EVEN_IN_SOFT_VOICE = "preference_talk_even_in_soft_voice";

    /** Talk in manner mode; off unless the user turned it on, as VoiceEngine reads it. */
    public static boolean isTalkEvenInMannerMode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_TALK_EVEN_IN_MANNER_MODE, false);
    }

    /** Lower the voice when the room is quiet; off unless the user turned it on. */
    public static boolean isTalkEvenInSoftVoice(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_TALK_EVEN_IN_SOFT_VOICE, false);
    }
}
