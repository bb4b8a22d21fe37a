package jp.co.welrirel.android.environment.catcher.handset.putdown;

import android.content.Context;

/**
 * The special models (EditionUtility.isSpecialModel) also count as put down when stood upright:
 * flat as in the default check, or a pitch of 75 degrees or more.
 */
public class SpecialModelAngleChecker extends DefaultAngleChecker {
    public SpecialModelAngleChecker(Context context) {
        super(15);
    }

    @Override
    protected boolean isPutdownAngle(int pi, int ro) {
        return super.isPutdownAngle(pi, ro) || pi >= 75;
    }
}
