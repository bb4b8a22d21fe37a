/*
 * Forwards the "News" change to a CountListener as the int "NEWSCOUNT". When the key is absent, -1
 * is passed instead of getInt's usual 0.
 */
package jp.co.welrirel.android.environment.listener.helper;

import app.environment.listener.CountListener;
import app.environment.listener.EnvListener;

import app.environment.helper.BaseChangeHelper;

import android.os.Bundle;

public class NewsChangeHelper extends BaseChangeHelper {
    @Override
    public String getChangeName() {
        return "News";
    }

    @Override
    public void handleChange(EnvListener l, Bundle bundle) {
        ((CountListener) l).onCountChanged(
                bundle.getInt("NEWSCOUNT", -1)
        );
    }
}
