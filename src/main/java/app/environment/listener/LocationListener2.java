/*
 * EnvListener callback that delivers an Android Location with a long timestamp.
 */
package app.environment.listener;

import android.location.Location;

public interface LocationListener2 extends EnvListener {
    void onLocation(Location location, long timeStamp);
}
