package app.character;

/**
 * The text-to-speech voice of a character: the engine's voice name, and the speed (rate) and
 * pitch in percent (100 is normal).
 */
public class TtsSettings {
    private final String voice;
    private final int speed;
    private final int pitch;

    public TtsSettings(String voice, int speed, int pitch) {
        this.voice = voice;
        this.speed = speed;
        this.pitch = pitch;
    }

    public String getVoice() {
        return this.voice;
    }

    /** The voice name, which the speech engine is set to. */
    public String getText() {
        return this.voice;
    }

    public int getSpeed() {
        return this.speed;
    }

    public int getRate() {
        return this.speed;
    }

    public int getPitch() {
        return this.pitch;
    }
}
