/*
 * Signals the "TormeVanTrigger" change to a SignalListener through onSignal with no arguments. The
 * bundle is not read.
 */
package jp.co.welrirel.android.environment.listener.helper;

import app.environment.listener.SignalListener;
import app.environment.listener.EnvListener;

import app.environment.helper.BaseChangeHelper;

import android.os.Bundle;

public class TormeVanTriggerChangeHelper extends BaseChangeHelper {
    @Override
    public String getChangeName() {
        return "TormeVanTrigger";
    }

    @Override
    public void handleChange(EnvListener l, Bundle bundle) {
        ((SignalListener) l).onSignal();
    }
}
