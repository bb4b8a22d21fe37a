/*
 * A variant of the widget viewer whose select broadcast only shows a fading toast for one second,
 * and only for speech. Its superclass constructor gets null.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget;

import android.content.Context;

import app.gadget.FadingToast;

public class AppWidgetGadgetViewerLite extends LiveUxWidgetGadgetViewer {
    @Override
    protected void sendSelectBroadcast(Context context, boolean isSpeech) {
        if (isSpeech) {
            new FadingToast(context).showFor(context.getString(2131886911), 1000);
        }
    }

    protected AppWidgetGadgetViewerLite() {
        super(null);
    }
}
