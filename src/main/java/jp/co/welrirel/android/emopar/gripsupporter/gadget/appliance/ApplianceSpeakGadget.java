/*
 * Reuses ApplianceGadget's behaviour and only reports a different gadget name, "ApplianceSpeak".
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.appliance;

import android.content.Context;

public class ApplianceSpeakGadget extends ApplianceGadget {
    public ApplianceSpeakGadget(Context context) {
        super(context);
    }

    @Override
    public String getGadgetName() {
        return "ApplianceSpeak";
    }
}
