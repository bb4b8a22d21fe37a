/*
 * Forwards a "WiFi" change to a TimedValueListener as the long "current_millis" and the int
 * "event_type".
 */
package jp.co.welrirel.android.environment.listener.helper;

import app.environment.listener.TimedValueListener;
import app.environment.listener.EnvListener;

import app.environment.helper.BaseChangeHelper;

import android.os.Bundle;

/**
 * WiFi接続通知のハンドリングを行う。
 */
public class WifiConnectHelper extends BaseChangeHelper {
    /**
     * Changeの対応する名前を取得する
     *
     * @return 対応するChange Name
     */
    @Override
    public String getChangeName() {
        return "WiFi";
    }

    @Override
    public void handleChange(EnvListener l, Bundle bundle) {
        // A null bundle skips the listener entirely instead of sending default values.
        if (bundle != null) {
            // A missing key reads as 0 and is still sent.
            long currentMillis = bundle.getLong("current_millis");
            int eventType = bundle.getInt("event_type");
            ((TimedValueListener) l).onTimedValue(currentMillis, eventType);
        }
    }

}
