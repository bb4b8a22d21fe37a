/*
 * Forwards a "ValvaVioManipulation" change to an IndexedBundleListener as an index and a nested
 * bundle.
 */
package jp.co.welrirel.android.environment.listener.helper;

import app.environment.listener.IndexedBundleListener;
import app.environment.listener.EnvListener;

import app.environment.helper.BaseChangeHelper;

import android.os.Bundle;

public class ValvaVioManipulationChangeHelper extends BaseChangeHelper {
    @Override
    public String getChangeName() {
        return "ValvaVioManipulation";
    }

    @Override
    public void handleChange(EnvListener l, Bundle bundle) {
        // -1 is passed when "CONNECTED" is absent. The ValvaVioState helper reads the same key as
        // a boolean.
        int index = bundle.getInt("CONNECTED", -1);
        // This is null when "FACE_DETECT" is absent.
        Bundle additional = bundle.getParcelable("FACE_DETECT");
        ((IndexedBundleListener) l).onIndexedBundle(index, additional);
    }
}
