package app.bgm;

/**
 * Entry in BGM pattern.
 */
public class PlaybackEntry {
    /**
     * Both values are fixed at construction; BgmManager narrows delay to int before use.
     */
    private final String file;
    private final long delay;

    /**
     * Constructs an entry.
     *
     * @param file  Filename to be played.
     * @param delay Delay before playing. Plays immediately if 0 or less.
     */
    public PlaybackEntry(String file, long delay) {
        this.file = file;
        this.delay = delay;
    }

    public long getDelay() {
        return this.delay;
    }

    public String getFile() {
        return this.file;
    }
}
