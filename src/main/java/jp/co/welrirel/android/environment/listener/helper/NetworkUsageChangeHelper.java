/*
 * Turns a "NetworkUsage" change into one NetworkUsageData built from the bundle's "Traffic" and
 * "TimeStamp" longs and hands it to a NetworkUsageListener. Either key reads as 0 when missing.
 * The bundle is not null-checked, and the listener is cast without a check.
 */
package jp.co.welrirel.android.environment.listener.helper;

import app.environment.listener.NetworkUsageListener;
import app.environment.listener.EnvListener;

import app.environment.helper.BaseChangeHelper;

import android.os.Bundle;

import jp.co.welrirel.android.environment.db.data.NetworkUsageData;

/**
 * NetworkUsageのHelper
 */
public class NetworkUsageChangeHelper extends BaseChangeHelper {
    /**
     * Changeの対応する名前を取得する
     *
     * @return 対応するChange Name
     */
    @Override
    public String getChangeName() {
        return "NetworkUsage";
    }

    /**
     * Changeを受信した時の処理を行う
     *
     * @param l
     * @param bundle
     */
    @Override
    public void handleChange(EnvListener l, Bundle bundle) {
        ((NetworkUsageListener) l).onNetworkUsage(
                new NetworkUsageData(
                        bundle.getLong("Traffic"),
                        bundle.getLong("TimeStamp")
                )
        );
    }
}
