/*
 * Registers under the change name "OfflineData". handleChange passes the listener to b_2.a and
 * does not read the bundle.
 */
package jp.co.welrirel.android.environment.listener.helper;

import app.environment.listener.EnvListener;

import app.environment.helper.BaseChangeHelper;

import android.os.Bundle;
import android.support.v4.media.session.b_2;

public class OfflineDataChangeHelper extends BaseChangeHelper {
    @Override
    public String getChangeName() {
        return "OfflineData";
    }

    @Override
    public void handleChange(EnvListener l, Bundle bundle) {
        b_2.a(l);
        throw null;
    }
}
