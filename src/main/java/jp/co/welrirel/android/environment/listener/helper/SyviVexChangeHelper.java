/*
 * Passes the whole bundle of a "SyviVex" change unchanged to a DataListener through
 * onDataReceived. Any parsing is left to the listener.
 */
package jp.co.welrirel.android.environment.listener.helper;

import app.environment.listener.DataListener;
import app.environment.listener.EnvListener;

import app.environment.helper.BaseChangeHelper;

import android.os.Bundle;

public class SyviVexChangeHelper extends BaseChangeHelper {
    @Override
    public String getChangeName() {
        return "SyviVex";
    }

    @Override
    public void handleChange(EnvListener l, Bundle bundle) {
        ((DataListener) l).onDataReceived(bundle);
    }
}
