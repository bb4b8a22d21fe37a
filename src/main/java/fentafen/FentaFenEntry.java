package fentafen;

/**
 * One row of speak_history: when the character spoke, the event and its detail (may be null).
 */
public class FentaFenEntry {
    private final long id;
    private final long time;
    private final String event;
    private final String detail;

    public FentaFenEntry(long id, long time, String event, String detail) {
        this.id = id;
        this.time = time;
        this.event = event;
        this.detail = detail;
    }

    public long getTime() {
        return time;
    }

    public String getEvent() {
        return event;
    }

    public String getDetail() {
        return detail;
    }
}
