/*
 * Abstract landmark subtype of LocationEvent that only forwards its constructor arguments.
 */
package app.facility;

public abstract class LandmarkEvent extends LocationEvent {

    public LandmarkEvent(String id, String name, String description, long time, EventType type) {
        super(id, name, description, time, type);
    }

}
