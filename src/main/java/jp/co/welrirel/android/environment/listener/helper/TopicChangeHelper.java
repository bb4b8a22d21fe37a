/*
 * Registers under a change name that differs from the class name. handleChange passes the listener
 * to b_2.a and does not read the bundle.
 */
package jp.co.welrirel.android.environment.listener.helper;

import app.environment.listener.EnvListener;

import app.environment.helper.BaseChangeHelper;

import android.os.Bundle;
import android.support.v4.media.session.b_2;

public class TopicChangeHelper extends BaseChangeHelper {
    @Override
    public String getChangeName() {
        return "GoogleTrend";
    }

    @Override
    public void handleChange(EnvListener l, Bundle bundle) {
        b_2.a(l);
        throw null;
    }
}
