package jp.co.welrirel.android.emopar.library;

import android.content.Context;

import jp.co.welrirel.android.service.keyguard.KeyguardWidgetManager;

/**
 * Stand-in for the lock-screen gadget wrapper of the phone maker's framework library, which this
 * device does not have. It offers the calls of the framework's manager (stubs/.../service/keyguard),
 * and like the absent library class its construction raises NoClassDefFoundError, so the callers
 * take the path they have for such a device.
 */
public class KeyguardWidgetManagerWrapper extends KeyguardWidgetManager {
    public KeyguardWidgetManagerWrapper(Context context) {
        super(context);
    }
}
