/*
 * Forwards a "Wakeup" change to a RangeListener as the longs "KeyWakeupTime" and "KeySleepTime".
 * Each is 0 when missing, and the pair is passed as read, without any ordering check.
 */
package jp.co.welrirel.android.environment.listener.helper;

import app.environment.listener.RangeListener;
import app.environment.listener.EnvListener;

import app.environment.helper.BaseChangeHelper;

import android.os.Bundle;

public class WakeupChangeListenerHelper extends BaseChangeHelper {
    @Override
    public String getChangeName() {
        return "Wakeup";
    }

    @Override
    public void handleChange(EnvListener l, Bundle bundle) {
        ((RangeListener) l).onRangeUpdate(
                bundle.getLong("KeyWakeupTime"),
                bundle.getLong("KeySleepTime")
        );
    }
}
