package helper;

import app.environment.listener.EnvListener;

import android.content.Context;
import android.os.Bundle;

/**
 * Turns one named environment change into the callback of the listener type that it serves.
 * ListenerKeys creates one helper per change name that a listener takes, attaches the context
 * and hands each change to notifyListener.
 */
public abstract class ListenerChangeHelper {

    private Context context;

    /**
     * 変更を通知するヘルパーの種類を返す
     */
    public abstract String getName();

    /**
     * 変更をリスナーに通知する
     */
    public abstract void notifyListener(EnvListener listener, Bundle data);

    public void attach(Context context) {
        this.context = context;
    }

    protected Context getContext() {
        return context;
    }
}
