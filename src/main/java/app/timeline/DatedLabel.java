/*
 * Holds one titled, timestamped entry with a count and pinned and starred flags.
 */
package app.timeline;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class DatedLabel {
    private long id;
    private long count;

    public boolean isStarred() {
        return starred;
    }

    private boolean starred;

    public long getCount() {
        return count;
    }

    private boolean flagged;
    private long timestamp;
    private String title;

    public boolean isPinned() {
        return flagged;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getTitle() {
        return title;
    }

    /**
     * balance is stored as count, and pinned as the flagged field read by isPinned.
     */
    public DatedLabel(long id, String title, long timestamp, long balance, boolean pinned, boolean starred) {
        this.id = id;
        this.title = title;
        this.timestamp = timestamp;
        this.count = balance;
        this.flagged = pinned;
        this.starred = starred;
    }

    @Override
    public String toString() {
        // Formats the timestamp as epoch milliseconds in the default locale and appends it to the
        // title with no separator.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());

        return title + sdf.format(timestamp);
    }
}
