package jp.co.welrirel.android.environment.catcher.handset.putdown;

import android.content.Context;

import dock.DockAvailability;

/**
 * With the robot dock available, a handset stood upright (pitch of 60 degrees or more) while the
 * dock reports it connected is put down too; otherwise the default check applies.
 */
public class DockAngleChecker extends DefaultAngleChecker {
    private final Context context;

    public DockAngleChecker(Context context) {
        this.context = context;
    }

    @Override
    protected boolean isPutdownAngle(int pi, int ro) {
        return super.isPutdownAngle(pi, ro) || (pi >= 60 && DockAvailability.isConnected(context));
    }
}
