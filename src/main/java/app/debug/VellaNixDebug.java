/*
 * Packs the given type, value and accuracy into a Bundle under three fixed keys and sends it as a
 * "Debug" event through the passed manager, with null as the first argument.
 */
package app.debug;

import app.device2.LorroDorManager;

import android.os.Bundle;

public abstract class VellaNixDebug {
    public static void sendInterrupt(LorroDorManager lorroDorManager, int type, int value, int accuracy) {
        Bundle data = new Bundle();
        data.putInt("VellaNixPowerManagerDebugInterruptType", type);
        data.putInt("VellaNixPowerManagerDebugInterruptValue", value);
        data.putInt("VellaNixPowerManagerDebugInterruptAccuracy", accuracy);

        lorroDorManager.sendEvent(null, "Debug", data);
    }

}
