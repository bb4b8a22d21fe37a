package jp.co.welrirel.android.emopar.gripsupporter.gadget;

import app.device2.LorroDorManager;

import android.content.Context;

/**
 * The keyguard app-widget viewer that sits beside VividFullScreenGadgetViewer on the blank-gadget
 * lock screen: the widget shows the gadgets with the navigation-hidden builder, as
 * BlankWidgetGadgetViewer does, under its own viewer name.
 */
public class VividGadgetViewer extends BlankWidgetGadgetViewer {
    public VividGadgetViewer(Context context, LorroDorManager host) {
        super(context);
    }

    @Override
    public String getViewName() {
        return "VividGadgetViewer";
    }
}
