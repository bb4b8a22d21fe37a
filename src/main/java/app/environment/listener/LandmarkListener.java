/*
 * EnvListener callback for a landmark visit, carrying LandmarkData, an integer visit state, the
 * system time and the last arrival time as longs.
 */
package app.environment.listener;

import jp.co.welrirel.android.environment.db.data.LandmarkData;

public interface LandmarkListener extends EnvListener {
    void onLandmarkVisit(LandmarkData landmarkdata,
                                  int visit_state,
                                  long system_time,
                                  long last_arrived_time);
}
