package app.environment.helper;

import app.environment.listener.EnvListener;

import helper.ListenerChangeHelper;

import android.os.Bundle;

/**
 * A ListenerChangeHelper whose subclasses name the change with getChangeName and handle it in
 * handleChange.
 */
public abstract class BaseChangeHelper extends ListenerChangeHelper {

    /**
     * Changeの対応する名前を取得する
     */
    public abstract String getChangeName();

    /**
     * Changeを受信した時の処理を行う
     */
    public abstract void handleChange(EnvListener l, Bundle bundle);

    @Override
    public final String getName() {
        return getChangeName();
    }

    @Override
    public final void notifyListener(EnvListener listener, Bundle data) {
        handleChange(listener, data);
    }
}
