/*
 * Dispatches an empty HomeKey event each time the Home key goes down. It uses a key hook started
 * in onCatcherStart and stopped with the same listener in onCatcherStop.
 */
package jp.co.welrirel.android.environment.catcher.handset;

import app.device2.Logger2;

import android.os.Bundle;
import android.view.KeyEvent;

import app.hook.KeyHookListener;
import app.hook.KeyHookManager;

import java.util.ArrayList;

import jp.co.welrirel.android.environment.catcher.AbstractCatcher;

public class HomeKeyCatcher extends AbstractCatcher {

    private KeyHookManager keyHook;
    private KeyHookListener keyListener;

    private void onKeyEvent(int keyCode, int action) {
        // Only ACTION_DOWN of Home dispatches, so one press gives one event rather than two.
        if(keyCode == KeyEvent.KEYCODE_HOME && action == KeyEvent.ACTION_DOWN){
            dispatchEvent(getCatcherName(), new Bundle());
        }
    }

    public static String getCatcherName(){
        return "HomeKey";
    }

    @Override
    public int onCatcherStart(){
        keyHook = new KeyHookManager(getContext());
        // Without hook support, start returns 3 and no listener is created.
        if(!keyHook.isAvailable(getContext())){
            return 3;
        }

        ArrayList<KeyEvent> keys = new ArrayList<KeyEvent>();
        keys.add(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME));
        // Kept in a field because stopHook must receive the same listener instance that startHook
        // got.
        keyListener = this::onKeyEvent;
        keyHook.startHook(keys, keyListener);
        Logger2.debug("HomeKeyCatcher", "setKeyHookListener");

        return 0;
    }

    @Override
    public int onCatcherStop(){
        keyHook.stopHook(keyListener);
        return 0;

    }
}
