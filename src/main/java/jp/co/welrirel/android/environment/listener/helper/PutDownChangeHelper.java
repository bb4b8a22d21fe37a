/*
 * Forwards the "PutDown" change to a StatusListener as the int "KeyPutDownMode". That value reads
 * as 0 when absent, so a missing value looks the same as mode 0.
 */
package jp.co.welrirel.android.environment.listener.helper;

import app.environment.listener.StatusListener;
import app.environment.listener.EnvListener;

import app.environment.helper.BaseChangeHelper;

import android.os.Bundle;

public class PutDownChangeHelper extends BaseChangeHelper {
    @Override
    public String getChangeName() {
        return "PutDown";
    }

    @Override
    public void handleChange(EnvListener l, Bundle bundle) {
        ((StatusListener) l).onStatusChanged(
                bundle.getInt("KeyPutDownMode")
        );
    }
}
