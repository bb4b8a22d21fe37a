/*
 * Forwards the "OperatingTime" change to a TimeListener as the long "StartTime" from the bundle,
 * which reads as 0 when the key is missing.
 */
package jp.co.welrirel.android.environment.listener.helper;

import app.environment.listener.TimeListener;
import app.environment.listener.EnvListener;

import app.environment.helper.BaseChangeHelper;

import android.os.Bundle;

public class OperatingTimeChangeHelper extends BaseChangeHelper {
    @Override
    public String getChangeName() {
        return "OperatingTime";
    }

    @Override
    public void handleChange(EnvListener l, Bundle bundle) {
        ((TimeListener) l).onTimeChanged(
                bundle.getLong("StartTime")
        );
    }
}
