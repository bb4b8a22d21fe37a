/*
 * Shows an image-only gadget. On resume it builds an image-only view that createViews returns. It
 * also builds a second image view, which goes to setViews only when the provider returns one.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.exttrigger;

import android.content.Context;
import android.widget.RemoteViews;

import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget;

import app.format.RemoteViewsProvider;

public final class ExternalTriggerGadget extends SupporterGadget {

    private RemoteViews mViews;
    public ExternalTriggerGadget(Context context) {
        super(context);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mViews = RemoteViewsProvider.createImageOnly(
                getContext(),
                null,
                null,
                null,
                null);

        final RemoteViews views = RemoteViewsProvider.createImage(getContext(), null, null, false);
        // When the provider returns null, setViews is skipped and the earlier views stay in place.
        if (views != null) {
            setViews(views, null, null);
        }
    }

    @Override
    protected RemoteViews createViews() {
        return mViews;
    }

    @Override
    public String getGadgetName() {
        return "ExternalTrigger";
    }

}
