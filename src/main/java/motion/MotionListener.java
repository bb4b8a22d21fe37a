package motion;

import app.vellanix.VellaNixReading;

/**
 * Receives the sensor hub's one-shot motion readings that BackupRestorer hands to the robot
 * watchers: a motion start, and the stop that follows it.
 */
public interface MotionListener {
    void onMotionDetect(VellaNixReading reading, float[] values);

    void onStopDetect(VellaNixReading reading);
}
