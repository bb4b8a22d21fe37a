/*
 * Callback receiving each grip-sensor status value forwarded by GripSensorController.
 */
package app.grip2;

public interface GripSensorListener {

    void onGripSensorChanged(int status);
}
