/*
 * EnvListener callback that delivers an Android Location with a long timestamp.
 */
package app.environment.listener;

import android.location.Location;

public interface TimedLocationListener extends EnvListener {
    void onTimedLocation(Location location, long timeStamp);
}
