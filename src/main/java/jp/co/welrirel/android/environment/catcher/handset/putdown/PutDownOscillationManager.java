/*
 * Switches a VellaNix oscillation setting on or off from named boolean votes. Callers and the
 * local screen broadcasts write entries into states. Each change recomputes whether the map is
 * non-empty and all true, then applies one of two prebuilt parameter sets. register adds a true
 * "start" vote and starts listening; unregister stops listening, records "start" as false and
 * forces oscillation off.
 */
package jp.co.welrirel.android.environment.catcher.handset.putdown;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.RemoteException;

import app.device2.Logger2;
import app.vellanix.VellaNixFacade;
import app.vellanix.VellaNixParamEx;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 振動制御
 *
 */
class PutDownOscillationManager {

    private final VellaNixParamEx oscillationParamOn;
    private final VellaNixParamEx oscillationParamOff;
    private VellaNixFacade oscillator;
    /**
     * Maps a client name to a Boolean. Entries are overwritten but never removed, so a client that
     * wrote false blocks oscillation until it writes true.
     */
    protected Map states = new HashMap();

    private Context mContext;

    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("jp.co.welrirel.android.emopa.action.local.SCREEN_OFF".equals(action)) {
                // Screen-off votes true and user-present votes false under "screen", so after a
                // USER_PRESENT, oscillation stays off until the next SCREEN_OFF.
                states.put("screen", Boolean.TRUE);
                refreshState();
            } else if ("jp.co.welrirel.android.emopa.action.local.USER_PRESENT".equals(action)) {
                states.put("screen", Boolean.FALSE);
                refreshState();
            }
        }
    };

    PutDownOscillationManager(Context ctx, VellaNixFacade oscillator) {
        this.mContext = ctx;
        this.oscillator = oscillator;
        // Both parameter sets are built once here and differ only in element 1 of their 16 values;
        // applyOscillation just picks one of them.
        oscillationParamOn = new VellaNixParamEx(ctx);
        oscillationParamOn.setType(4);
        int[] paramOn = new int[16];
        paramOn[1] = 2;
        oscillationParamOn.setValues(paramOn);
        oscillationParamOff = new VellaNixParamEx(ctx);
        oscillationParamOff.setType(4);
        int[] paramOff = new int[16];
        paramOff[1] = 0;
        oscillationParamOff.setValues(paramOff);
    }

    private void refreshState() {
        applyOscillation(isAllEnabled());
    }

    public synchronized String describe() {
        StringBuilder sb = new StringBuilder();
        boolean enabled = isAllEnabled();
        // The computed state is printed first, then each vote as "key : value", in HashMap
        // iteration order.
        sb.append("微振動 " + ((enabled) ? "ON" : "OFF") + "\n");
        for (Iterator i = states.entrySet().iterator(); i.hasNext();) {
            Map.Entry s = (Map.Entry) i.next();
            sb.append((String)s.getKey())
                    .append(" : ")
                    .append(s.getValue())
                    .append("\n");
        }
        return sb.toString();
    }

    public boolean isAllEnabled()  {
        synchronized (this) {
            // An empty map counts as disabled, and any single false vote disables. For example,
            // {start=true, screen=false} gives false, while {start=true, screen=true} gives true.
            if (! states.isEmpty()) {
                for (Iterator i = states.values().iterator(); i.hasNext();) {
                    Boolean value = (Boolean)i.next();
                    if (! value) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    synchronized void setClientState(boolean enable, String client) {
        // A null client is ignored, and no refresh happens.
        if (client == null) {
            return;
        }
        states.put(client, enable);
        refreshState();
    }

    synchronized void applyOscillation(boolean enable) {
        try {
            if (enable) {
                Logger2.debug("PutDownOscillationManager", "set oscillation-param");
                oscillator.applyParam(oscillationParamOn);
            } else {
                Logger2.debug("PutDownOscillationManager", "clear oscillation-param");
                oscillator.applyParam(oscillationParamOff);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    synchronized void register() {
        // No refresh is done here, so nothing is applied until the next client or screen update.
        states.put("start", Boolean.TRUE);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("jp.co.welrirel.android.emopa.action.local.SCREEN_OFF");
        intentFilter.addAction("jp.co.welrirel.android.emopa.action.local.USER_PRESENT");
        LocalBroadcastManager.getInstance(mContext).registerReceiver(screenReceiver, intentFilter);
    }

    synchronized void unregister() {
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(screenReceiver);
        states.put("start", Boolean.FALSE);
        // Turning off directly gives the same result refreshState would, because a false "start"
        // vote already fails isAllEnabled.
        applyOscillation(false);
    }

}
