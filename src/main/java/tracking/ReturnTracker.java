package tracking;

import android.location.Location;

/**
 * Follows the user's distance from a place left behind (the station got off at, the parked car):
 * LEAVING while the distance grows, RETURNING once the user has come back at least
 * RETURN_METERS from the farthest point reached, FAR beyond FAR_METERS, where a return on foot is
 * no longer followed.
 */
public class ReturnTracker {
    public enum State {
        LEAVING,
        RETURNING,
        FAR
    }

    private static final float FAR_METERS = 2000f;
    private static final float RETURN_METERS = 50f;

    private final Location target;
    private float farthest = 0f;
    private float[] distances;
    private State state = State.LEAVING;

    public ReturnTracker(Location target) {
        this.target = target;
    }

    /** Distance, initial and final bearing from the given location to the place, as Location.distanceBetween gives them. */
    public void update(Location location) {
        if (location == null || target == null) {
            return;
        }
        float[] results = new float[3];
        Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                target.getLatitude(), target.getLongitude(), results);
        distances = results;
        float distance = results[0];
        if (distance > FAR_METERS) {
            state = State.FAR;
        } else if (farthest - distance >= RETURN_METERS) {
            state = State.RETURNING;
        } else {
            state = State.LEAVING;
        }
        farthest = Math.max(farthest, distance);
    }

    public State getState() {
        return state;
    }

    /** The last [distance, initial bearing, final bearing], or null before the first update. */
    public float[] getDistances() {
        return distances;
    }
}
