package music.count;

/**
 * One row of the musiccount table: a track by artist and title and how often it was played.
 */
public class MusicCount {
    private final long id;
    private final String artist;
    private final String title;
    private final int count;

    public MusicCount(long id, String artist, String title, int count) {
        this.id = id;
        this.artist = artist;
        this.title = title;
        this.count = count;
    }

    public long getId() {
        return id;
    }

    public int getCount() {
        return count;
    }
}
