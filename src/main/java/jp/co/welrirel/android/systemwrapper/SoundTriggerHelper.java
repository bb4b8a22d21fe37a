package jp.co.welrirel.android.systemwrapper;

import android.content.Context;
import android.hardware.soundtrigger.SoundTrigger;

import java.util.ArrayList;

/**
 * Tells whether the phone has a voice-trigger (sound trigger) module, the one that SVAManager
 * attaches the wake-up word model to. A platform without the hidden API, or one that refuses the
 * call, has none.
 */
public abstract class SoundTriggerHelper {

    public static boolean isVoiceTriggerAvailable(Context context) {
        ArrayList<SoundTrigger.ModuleProperties> modules = new ArrayList<>();
        try {
            return SoundTrigger.listModules(modules) == SoundTrigger.STATUS_OK && !modules.isEmpty();
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }
}
