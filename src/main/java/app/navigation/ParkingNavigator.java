package app.navigation;

import android.location.Location;

import tracking.ReturnTracker;

/**
 * Guides the user back to the parked car: a ReturnTracker on the parking spot that starts from
 * where the navigation began.
 */
public class ParkingNavigator extends ReturnTracker {

    public ParkingNavigator(Location parking, Location start) {
        super(parking);
        update(start);
    }
}
