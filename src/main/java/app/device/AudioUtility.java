package app.device;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;

/**
 * Sound state of the device and the attributes for playing on a stream.
 */
public abstract class AudioUtility {

    /** Manner mode: the ringer is silent or vibrates. */
    public static boolean isSilentMode(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = am.getRingerMode();
        return ringerMode == AudioManager.RINGER_MODE_SILENT
                || ringerMode == AudioManager.RINGER_MODE_VIBRATE;
    }

    /** Do not disturb: the notification filter lets less than everything through. */
    public static boolean isDoNotDisturbOn(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int filter = nm.getCurrentInterruptionFilter();
        return filter != NotificationManager.INTERRUPTION_FILTER_ALL
                && filter != NotificationManager.INTERRUPTION_FILTER_UNKNOWN;
    }

    /** Attributes that play on the given AudioManager stream type. */
    public static AudioAttributes getAttributesForStream(int streamType) {
        return new AudioAttributes.Builder().setLegacyStreamType(streamType).build();
    }
}
