/*
 * Forwards the "SpeakablePlace" change to a SwitchListener as the boolean
 * "KeyIsSpeakablePlaceInout".
 */
package jp.co.welrirel.android.environment.listener.helper;

import app.environment.listener.SwitchListener;
import app.environment.listener.EnvListener;

import app.environment.helper.BaseChangeHelper;

import android.os.Bundle;

public class SpeakablePlaceChangeHelper extends BaseChangeHelper {
    @Override
    public String getChangeName() {
        return "SpeakablePlace";
    }

    @Override
    public void handleChange(EnvListener l, Bundle bundle) {
        // The false default covers a null bundle, so the listener is still called when no bundle
        // arrives.
        boolean result = false;
        if (bundle != null) {
            // getBoolean also yields false when the key is missing.
            result = bundle.getBoolean("KeyIsSpeakablePlaceInout");
        }
        ((SwitchListener) l).onSwitchChanged(result);
    }
}
