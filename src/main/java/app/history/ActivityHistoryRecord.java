package app.history;

/**
 * One row of activity_history: when the activity was seen and its type.
 */
public class ActivityHistoryRecord {
    private final long id;
    private final long time;
    private final int type;

    public ActivityHistoryRecord(long id, long time, int type) {
        this.id = id;
        this.time = time;
        this.type = type;
    }

    public long getTime() {
        return time;
    }

    public int getType() {
        return type;
    }
}
