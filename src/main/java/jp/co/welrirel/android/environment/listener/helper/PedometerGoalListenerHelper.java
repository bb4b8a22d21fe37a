/*
 * Signals the "PedometerGoal" change to a CompletionListener by calling onComplete. The bundle is
 * never read, so only the arrival of the change matters.
 */
package jp.co.welrirel.android.environment.listener.helper;

import app.environment.listener.CompletionListener;
import app.environment.listener.EnvListener;

import app.environment.helper.BaseChangeHelper;

import android.os.Bundle;

public class PedometerGoalListenerHelper extends BaseChangeHelper {
    @Override
    public String getChangeName() {
        return "PedometerGoal";
    }

    @Override
    public void handleChange(EnvListener l, Bundle bundle) {
        ((CompletionListener) l).onComplete();
    }
}
