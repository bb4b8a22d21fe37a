/*
 * Holds the last played track's artist, title, album and play count in final fields set once by
 * the constructor, so an instance never changes after it is created.
 */
package music.count;

/**
 * The track last played, with its play count from MusicCountDao.
 */
public class MusicInfoData {
    private final String artist;
    private final String title;
    private final String album;
    private final int count;

    public MusicInfoData(String artist, String title, String album, int count) {
        this.artist = artist;
        this.title = title;
        this.album = album;
        this.count = count;
    }

    public String getArtist() {
        return artist;
    }

    public String getTitle() {
        return title;
    }

    public String getAlbum() {
        return album;
    }

    public int getCount() {
        return count;
    }
}
