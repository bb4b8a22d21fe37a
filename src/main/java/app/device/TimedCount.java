package app.device;

/**
 * How many times something happened and when it last did (epoch milliseconds).
 */
public class TimedCount {
    private final int count;
    private final long timestamp;

    public TimedCount(int count, long timestamp) {
        this.count = count;
        this.timestamp = timestamp;
    }

    public int getCount() {
        return count;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
