/*
 * Forwards a "ValvaVioManipulationStateChange" change to a NamedFlagListener as a state int, a
 * reason string and a result flag.
 */
package jp.co.welrirel.android.environment.listener.helper;

import app.environment.listener.NamedFlagListener;
import app.environment.listener.EnvListener;

import app.environment.helper.BaseChangeHelper;

import android.os.Bundle;

public class ValvaVioManipulationStateChangeHelper extends BaseChangeHelper {
    @Override
    public String getChangeName() {
        return "ValvaVioManipulationStateChange";
    }

    @Override
    public void handleChange(EnvListener l, Bundle bundle) {
        // The state reads as 0 when absent. Unlike the reason and result below, no default is
        // given explicitly.
        int autoConnect = bundle.getInt("ValvaVioManipulationState");
        // The reason is null when the key is missing.
        String name = bundle.getString("ValvaVioManipulationStateReason", null);
        boolean boolFlag = bundle.getBoolean("ValvaVioManipulationStateResult", false);
        ((NamedFlagListener) l).onNamedFlag(autoConnect, name, boolFlag);
    }
}
