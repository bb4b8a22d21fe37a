/*
 * Forwards the "WeightScaleManualTrigger" change's int "InputPath" to an IntEventListener.
 */
package jp.co.welrirel.android.environment.listener.helper;

import app.environment.listener.IntEventListener;
import app.environment.listener.EnvListener;

import app.environment.helper.BaseChangeHelper;

import android.os.Bundle;

public class WeightScaleManualTriggerListenerHelper extends BaseChangeHelper {
    @Override
    public String getChangeName() {
        return "WeightScaleManualTrigger";
    }

    @Override
    public void handleChange(EnvListener l, Bundle bundle) {
        // Listeners of other types are skipped instead of failing the cast.
        if (l instanceof IntEventListener) {
            // Without "InputPath" no call is made, rather than reporting getInt's 0; a null bundle
            // still throws NullPointerException here.
            if (bundle.containsKey("InputPath")) {
                ((IntEventListener) l).onIntEvent(bundle.getInt("InputPath"));
            }
        }
    }
}
