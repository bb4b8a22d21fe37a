package audio;

import android.content.Context;
import android.media.AudioManager;
import android.os.UserManager;

import java.util.concurrent.TimeUnit;

import app.device.AudioUtility;

/**
 * Audio and device modes that change what the character may do: a call in progress, manner
 * mode, and the store demo (the device runs as a retail demo user), in which the active trigger
 * comes more often.
 */
public abstract class AudioModeChecker {
    private static final long DEMO_TRIGGER_DELAY = TimeUnit.MINUTES.toMillis(1);

    /** A call is ringing, in progress, or a voice/video chat holds the audio. */
    public static boolean isInCallMode(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int mode = am.getMode();
        return mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION
                || mode == AudioManager.MODE_RINGTONE;
    }

    public static boolean isCallMode(Context context) {
        return isInCallMode(context);
    }

    public static boolean isSilentMode(Context context) {
        return AudioUtility.isSilentMode(context);
    }

    /** The device runs as a store demo. */
    public static boolean isStoreDemo(Context context) {
        UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
        return um != null && um.isDemoUser();
    }

    public static boolean isActive(Context context) {
        return isStoreDemo(context);
    }

    /** The active trigger's period during the store demo. */
    public static long getDelayMillis() {
        return DEMO_TRIGGER_DELAY;
    }
}
