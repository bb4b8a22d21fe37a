/*
 * Contract for put-down detectors, which PutDownCatcher starts, stops, names and passes
 * oscillation client states to.
 */
package jp.co.welrirel.android.environment.catcher.handset.putdown;

interface PutDownDetector {

    public void start();

    public void stop();

    public String getName();

    public boolean isOscillating();

    public void setClientActive(boolean active, String client);

}
