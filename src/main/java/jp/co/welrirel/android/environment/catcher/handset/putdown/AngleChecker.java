/*
 * Angle rule contract: update judges one orientation sample between onStart and onStop.
 */
package jp.co.welrirel.android.environment.catcher.handset.putdown;

interface AngleChecker {

    public int update(double pitch, double roll, double yaw);

    public void onStart();

    public void onStop();

    public String getName();
}
