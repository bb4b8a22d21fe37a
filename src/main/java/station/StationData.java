package station;

import android.location.Location;

import java.util.List;

/**
 * The stations near a location, nearest first, as the station planner stores them under
 * "StationDataKey" for the station gadget: the location they were searched from and their
 * LandmarkDistanceData entries.
 */
public class StationData {
    private final Location location;
    private final List landmarks;

    public StationData(Location location, List landmarks) {
        this.location = location;
        this.landmarks = landmarks;
    }

    public Location getLocation() {
        return location;
    }

    public List getLandmarks() {
        return landmarks;
    }
}
