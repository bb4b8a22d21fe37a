/*
 * EnvListener callback that receives a LandmarkHomeData object.
 */
package app.environment.listener;

import jp.co.welrirel.android.environment.db.data.LandmarkHomeData;

public interface HomeLandmarkListener extends EnvListener {
    void onHomeLandmark(LandmarkHomeData data);
}
