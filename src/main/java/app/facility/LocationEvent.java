/*
 * Immutable base for timeline events: an id, name, description, time and event type set once in
 * the constructor, of which only the id, time and name have getters.
 */
package app.facility;

public abstract class LocationEvent {

    public enum EventType {
        WAKE_UP,
        LEAVE_HOME,
        ARRIVE_OFFICE,
        ARRIVE_HOME,
        SLEEP,
        VISIT
    }

    private final long time;
    private final EventType type;
    private final String name;
    private final String description;
    private final String id;

    public String getId() {
        return id;
    }

    public long getTime() {
        return time;
    }

    public String getName() {
        return name;
    }

    public LocationEvent(String id, String name, String description, long time, EventType type) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.time = time;
        this.type = type;
    }

}
