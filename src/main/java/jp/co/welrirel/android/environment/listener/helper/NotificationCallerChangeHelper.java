/*
 * Passes the whole bundle of a "NotificationCaller" change to a BundleListener without reading it.
 * A listener of another type makes the cast throw ClassCastException.
 */
package jp.co.welrirel.android.environment.listener.helper;

import app.environment.listener.BundleListener;
import app.environment.listener.EnvListener;

import app.environment.helper.BaseChangeHelper;

import android.os.Bundle;

public class NotificationCallerChangeHelper extends BaseChangeHelper {
    @Override
    public String getChangeName() {
        return "NotificationCaller";
    }

    @Override
    public void handleChange(EnvListener l, Bundle bundle) {
        ((BundleListener) l).onBundleReceived(bundle);
    }
}
