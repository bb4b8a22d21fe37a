package app.gadget;

/**
 * One row of the gadget operation log kept by ActionLogger. The upload reads it as name, time,
 * text and type; the debug screen as source, timestamp, kind and detail.
 */
public class GadgetHistoryRecord {
    private final String name;
    private final long time;
    private final String text;
    private final String type;

    public GadgetHistoryRecord(String name, long time, String text, String type) {
        this.name = name;
        this.time = time;
        this.text = text;
        this.type = type;
    }

    public String getName() {
        return this.name;
    }

    public long getTime() {
        return this.time;
    }

    public String getText() {
        return this.text;
    }

    public String getType() {
        return this.type;
    }

    public String getSource() {
        return this.name;
    }

    public long getTimestamp() {
        return this.time;
    }

    public String getKind() {
        return this.type;
    }

    public String getDetail() {
        return this.text;
    }
}
