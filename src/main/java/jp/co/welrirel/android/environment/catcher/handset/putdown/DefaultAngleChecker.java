package jp.co.welrirel.android.environment.catcher.handset.putdown;

/**
 * Put down means lying flat, face up or face down: pitch and roll within the margin of 0, or roll
 * within the margin of 180 (degrees).
 */
public class DefaultAngleChecker extends AbstractSensorAngleChecker {
    private final int margin;

    public DefaultAngleChecker() {
        this(15);
    }

    protected DefaultAngleChecker(int margin) {
        this.margin = margin;
    }

    @Override
    protected boolean isPutdownAngle(int pi, int ro) {
        return pi <= margin && (ro <= margin || ro >= 180 - margin);
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }
}
