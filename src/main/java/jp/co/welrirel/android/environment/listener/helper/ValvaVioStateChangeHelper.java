package jp.co.welrirel.android.environment.listener.helper;

import app.environment.listener.FlagListener;
import app.environment.listener.EnvListener;

import app.environment.helper.BaseChangeHelper;

import android.os.Bundle;

public class ValvaVioStateChangeHelper extends BaseChangeHelper {
    @Override
    public String getChangeName() {
        return "ValvaVioState";
    }

    @Override
    public void handleChange(EnvListener l, Bundle bundle) {
        // A missing "CONNECTED" yields false; ValvaVioManipulation reads the same key as an int
        // with default -1.
        boolean flag = bundle.getBoolean("CONNECTED", false);
        ((FlagListener) l).onFlagChanged(flag);
    }
}
