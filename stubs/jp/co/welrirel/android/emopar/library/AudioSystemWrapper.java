package jp.co.welrirel.android.emopar.library;

/**
 * Stand-in for the audio-system class of the phone maker's framework library, which this device
 * does not have. Like the absent library class, each call raises NoClassDefFoundError, so the
 * callers take the path they have for such a device.
 */
public class AudioSystemWrapper {
    public static boolean isStreamActive(int streamType, int inPastMs) {
        throw new NoClassDefFoundError(AudioSystemWrapper.class.getName());
    }
}
