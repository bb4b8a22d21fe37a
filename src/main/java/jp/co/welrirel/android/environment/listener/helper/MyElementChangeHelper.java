/*
 * Maps the "MyElement" change to an EnabledListener. handleChange reads the boolean
 * "myelement_changed", which is false when the key is missing, and passes it to onEnabledChanged.
 */
package jp.co.welrirel.android.environment.listener.helper;

import app.environment.listener.EnabledListener;
import app.environment.listener.EnvListener;

import app.environment.helper.BaseChangeHelper;

import android.os.Bundle;

public class MyElementChangeHelper extends BaseChangeHelper {
    @Override
    public String getChangeName() {
        return "MyElement";
    }

    @Override
    public void handleChange(EnvListener l, Bundle bundle) {
        ((EnabledListener) l).onEnabledChanged(bundle.getBoolean("myelement_changed"));
    }
}
