/*
 * Turns an activation flag in the incoming Bundle into start or stop callbacks on a
 * StartStopListener. getName reports the kind "Activate".
 */
package jp.co.welrirel.android.environment.listener.helper;

import app.environment.listener.EnvListener;
import app.environment.listener.StartStopListener;

import helper.ListenerChangeHelper;

import android.os.Bundle;

/**
 * Activate Listenerの変更が通知されるクラスです。
 *
 */
public class ActivateChangeHelper extends ListenerChangeHelper {

    /**
     * 変更を通知するヘルパーの種類を返す
     *
     * @return String 登録された種類
     *
     */
    @Override
    public String getName() {
        return "Activate";
    }

    /**
     * Activate情報の変更を通知します。
     * @param listener リスナー
     * @param bundle 通知するデータ
     *
     */
    @Override
    public void notifyListener(final EnvListener listener, final Bundle bundle) {
        // A Bundle without the key triggers no callback at all, rather than defaulting to a stop.
        if (bundle.containsKey("KeyIsActivate")) {
            if (bundle.getBoolean("KeyIsActivate")) {
                ((StartStopListener) listener).onStart();
            } else {
                ((StartStopListener) listener).onStop();
            }
        }
    }
}
