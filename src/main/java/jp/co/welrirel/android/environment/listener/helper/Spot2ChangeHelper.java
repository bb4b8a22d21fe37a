/*
 * Notifies a ReadyListener through onReady when a "Spot2" change arrives. The bundle's contents
 * are not read.
 */
package jp.co.welrirel.android.environment.listener.helper;

import app.environment.listener.ReadyListener;
import app.environment.listener.EnvListener;

import app.environment.helper.BaseChangeHelper;

import android.os.Bundle;

/**
 * Spot2監視のChangeHelper
 */
public final class Spot2ChangeHelper extends BaseChangeHelper {
    /**
     * Changeの対応する名前を取得する
     *
     * @return 対応するChange Name
     */
    @Override
    public String getChangeName() {
        return "Spot2";
    }

    /**
     * Changeを受信した時の処理を行う
     *
     * @param l
     * @param bundle
     */
    @Override
    public void handleChange(EnvListener l, Bundle bundle) {
        // The instanceof check lets listeners of other types receive this change without effect,
        // where an unchecked cast would throw ClassCastException.
        if (l instanceof ReadyListener) {
            ((ReadyListener) l).onReady();
        }
    }
}
