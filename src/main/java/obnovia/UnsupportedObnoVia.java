/*
 * Fallback handler: the pose is always -4, and registration reports 0 but registers nothing.
 */
package obnovia;

public class UnsupportedObnoVia extends ObnoViaHandler {

    @Override
    public int getPose() {
        return -4;
    }

    @Override
    public int registerListener(ServoCallback listener) {
        return 0;
    }

    @Override
    public void unregisterListener(ServoCallback listener) {
        // do nothing
    }

}
