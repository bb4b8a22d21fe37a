/*
 * Maps an integer trigger in the Bundle to begin or end callbacks on a BeginEndListener. getName
 * reports the kind "Alarm".
 */
package jp.co.welrirel.android.environment.listener.helper;

import app.environment.listener.BeginEndListener;
import app.environment.listener.EnvListener;

import helper.ListenerChangeHelper;

import android.os.Bundle;

/**
 * アラームリスナーの変更を通知する
 * <p>
 * AlarmListenerの変更を通知します。
 * </p>
 * 
 *
 */
public class AlarmListenerChangeHelper extends ListenerChangeHelper {

    /**
     * コンストラクタ
     */
    public AlarmListenerChangeHelper() {
    }

    /**
     * 変更を通知するヘルパーの種類を返す
     * @return String 登録された種類
     * 
     */
    @Override
    public String getName() {
        return "Alarm";
    }

    /**
     * 通知の内容に応じてリスナーに通知する
     * 
     * @param listener 更新リスナーオブジェクト
     * @param data 更新データ
     */
    @Override
    public void notifyListener(final EnvListener listener, final Bundle data) {
        // If the trigger key is absent, nothing is delivered.
        if (data.containsKey("ALARM_KEY_TRIGGER")) {
            // Only 0 means end; any other value, for example 1 or -1, calls onBegin.
            if (data.getInt("ALARM_KEY_TRIGGER") == 0) {
                ((BeginEndListener) listener).onEnd();
            } else {
                ((BeginEndListener) listener).onBegin();
            }
        }
    }

}
