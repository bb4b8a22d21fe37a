package app.sound;

import android.content.Context;
import android.media.ToneGenerator;

/**
 * The short sounds that mark the start and the end of voice input, played as tones on the
 * stream that the caller names. Every language gets the same two tones.
 */
public class SoundPlayer {

    private static final int TONE_MS = 150;

    private ToneGenerator generator;
    private int generatorStream = -1;

    public SoundPlayer(Context context, String language) {
    }

    public int getStartSound() {
        return ToneGenerator.TONE_PROP_BEEP;
    }

    public int getEndSound() {
        return ToneGenerator.TONE_PROP_ACK;
    }

    /** Plays the tone on the given audio stream; false when the stream can't play tones now. */
    public synchronized boolean play(int streamType, int tone) {
        try {
            if (generator == null || generatorStream != streamType) {
                release();
                generator = new ToneGenerator(streamType, ToneGenerator.MAX_VOLUME);
                generatorStream = streamType;
            }
            return generator.startTone(tone, TONE_MS);
        } catch (RuntimeException e) {
            // ToneGenerator's native set-up fails when the audio system is busy.
            return false;
        }
    }

    public synchronized void release() {
        if (generator != null) {
            generator.release();
            generator = null;
        }
    }
}
