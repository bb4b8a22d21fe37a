/*
 * Callback receiving pitch, roll and azimuth in degrees from OrientationSensor.
 */
package jp.co.welrirel.android.systemwrapper;

public interface OrientationListener {
    void onOrientationChanged(double pitch, double roll, double azimuth);
}
