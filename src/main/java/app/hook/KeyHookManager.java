/*
 * Connects key hooking to a system service obtained through SystemServiceManager. The constructor
 * builds one stub whose callbacks forward each action and key code to whichever KeyHookListener is
 * stored at that moment. startHook stores the listener, turns the KeyEvent list into two parallel
 * string lists of actions and key codes, and registers the stub through one of two service calls
 * chosen by the service's API version. stopHook unregisters through the matching call and clears
 * the listener. The stub is created once and reused, so the object registered and the object
 * unregistered are the same.
 */
package app.hook;

import android.content.Context;
import android.content.res.Resources;
import android.os.RemoteException;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.emopa.systemservice.IEmopaSystemService;
import jp.co.welrirel.android.emopa.systemservice.KeyHookListenerWrapper;
import jp.co.welrirel.android.systemwrapper.SystemServiceManager;

public class KeyHookManager {

    /**
     * Fetched again on every startHook and stopHook call, and set to null when one of those calls
     * fails.
     */
    private IEmopaSystemService service = null;
    private KeyHookListener listener;
    /**
     * Stays null if construction fails; a later wrapper.hashCode() then throws
     * NullPointerException, which startHook and stopHook catch.
     */
    private KeyHookListenerWrapper wrapper = null;
    /**
     * Becomes true only when the constructor reaches the end of its try block without an
     * exception.
     */
    private boolean enabled = false;

    public KeyHookManager(Context context) {
        try {
            if (SystemServiceManager.isLibraryAvailable()) {
                service = SystemServiceManager.getService();
                service.newKeyHookManagerWrapper();
                wrapper = new KeyHookListenerWrapper.KeyHookListenerStub() {

                    // Reads listener at callback time, so events that arrive after stopHook has
                    // cleared it are dropped.
                    @Override public void onHookKey(int action, int keyCode) {
                        if (listener != null) {
                            listener.onHookKey(action, keyCode);
                        }
                    }
                };
                enabled = true;
            }
        } catch (RemoteException | NullPointerException | Resources.NotFoundException | NoClassDefFoundError | SecurityException e) {
            // Any of the listed failures, including a library class that cannot be loaded, leaves
            // the manager disabled instead of propagating.
            e.printStackTrace();
            enabled = false;
        }
    }

    /**
     * Returns the flag fixed at construction, which no later call changes.
     */
    public boolean isAvailable(Context context) {
        return enabled;
    }

    public void startHook(
            List keyEventList,
            KeyHookListener keyHookListener) {

        // Stored before registration so that a callback arriving during registration already finds
        // it; it stays stored even if registration fails.
        listener = keyHookListener;

        List<String> strListAction = new ArrayList<String>();
        List<String> strListKeyCode = new ArrayList<String>();

        try {
            service = SystemServiceManager.getService();
            if (service != null && keyEventList != null) {
                // Position i of both lists describes the same event, e.g. ACTION_DOWN of
                // KEYCODE_BACK becomes "0" and "4". An element that is not a KeyEvent throws
                // ClassCastException, which the catch clause does not list.
                for (KeyEvent keyEvent : (List<KeyEvent>) keyEventList) {
                    strListAction.add(String.valueOf(keyEvent.getAction()));
                    strListKeyCode.add(String.valueOf(keyEvent.getKeyCode()));
                }

                // From version 3 the stub's hashCode is passed as an extra key, and stopHook
                // passes the same hashCode to unregister.
                if (service.getApiVersion() >= 3) {
                    service.setOnKeyHookListener(
                            strListAction,
                            strListKeyCode,
                            wrapper,
                            wrapper.hashCode());
                } else {
                    service.setKeyHookManagerOnKeyHookManagerWrapper(
                            strListAction,
                            strListKeyCode,
                            wrapper);
                }
            }
        } catch (RemoteException | NullPointerException | NoClassDefFoundError | SecurityException e) {
            // The failure is not reported to the caller; only service is cleared.
            service = null;
        }
    }

    public void stopHook(KeyHookListener keyHookListener) {
        // HookManagerの処理.
        try {
            service = SystemServiceManager.getService();
            if (service != null) {
                if (service.getApiVersion() >= 3) {
                    // Uses the stub's hashCode, the same key that startHook's version 3 path
                    // registered.
                    service.unsetOnKeyHookListener(wrapper.hashCode());
                } else {
                    service.unsetKeyHookManagerOnKeyHookManagerWrapper(wrapper);
                }
            }
        } catch (RemoteException | NullPointerException | Resources.NotFoundException | NoClassDefFoundError | SecurityException e) {
            service = null;
        }

        // Cleared even when unregistering fails, so the stub stops forwarding events either way.
        listener = null;
    }
}
