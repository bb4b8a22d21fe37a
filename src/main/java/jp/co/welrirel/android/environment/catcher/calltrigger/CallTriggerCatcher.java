/*
 * Forwards telephony call-state changes as "CallTrigger" events. A PhoneStateListener, attached by
 * startListening and detached by stopListening, puts each new state into a Bundle and dispatches
 * it. Both steps do nothing when the READ_PHONE_STATE permission is missing or no TelephonyManager
 * is available. onCommand lets a caller request registration again after start.
 */
package jp.co.welrirel.android.environment.catcher.calltrigger;

import app.device2.Logger2;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import jp.co.welrirel.android.environment.catcher.AbstractCatcher;

public class CallTriggerCatcher extends AbstractCatcher {
    private static final String EVENT_NAME = "CallTrigger";

    public static String getCatcherName() {
        return EVENT_NAME;
    }
    
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber)
        {
            Logger2.debug("CallTriggerCatcher", "onCallStateChanged: state=" + state);

            String callName = null;
            final Context context = getContext();

            // 電話データ
            final Bundle bundle = new Bundle();
            bundle.putInt("callState", state);

            // callName is never assigned, so every event carries a null name beside the state.
            bundle.putString("callName", callName);
            dispatchEvent(EVENT_NAME, bundle);
        }
    };
    
    private void startListening()
    {
        // Without the permission the listener is not attached and no error is reported, so the
        // catcher starts but sends nothing.
        if(androidx.core.content.ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
        {
            final TelephonyManager manager = (TelephonyManager)getContext().getSystemService(Context.TELEPHONY_SERVICE);

            if(manager != null)
            {
                // Calling listen again with the same listener replaces its event mask, so repeated
                // starts leave a single registration.
                manager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        }
    }

    private void stopListening()
    {
        if(androidx.core.content.ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
        {
            final TelephonyManager manager = (TelephonyManager)getContext().getSystemService(Context.TELEPHONY_SERVICE);

            if(manager != null)
            {
                // If the permission is no longer granted when stopping, this check skips the
                // detach.
                manager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
        }
    }
    
    @Override
    public int onCatcherStart()
    {
        startListening();

        return 0;
    }

    @Override
    public int onCatcherStop()
    {
        stopListening();

        return 0;
    }
    
    @Override
    public int onCommand(final String action, final Bundle bundle)
    {
        // bundle must be non-null, since toString is called on it before any check.
        Logger2.debug("CallTriggerCatcher", "setParameter:" + action + ", " + bundle.toString());

        if(bundle.containsKey("paramRequest")){
            final int param = bundle.getInt("paramRequest");

            // Only a paramRequest of 1 is handled here, returning 0; any other value, or a missing
            // key, falls through to the superclass.
            if(param == 1){
                startListening();

                return 0;
            }
        }

        return super.onCommand(action, bundle);
    }
}
