/*
 * Builds the hidden-nav layout through the base buildViews, then hides the previous and next
 * buttons and the gadget container, so the gadget view the base adds stays invisible.
 */
package widget;

import android.app.PendingIntent;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import jp.co.welrirel.android.emopar.R;

public class NavHiddenViewsBuilder extends ViewsBuilder {

    public NavHiddenViewsBuilder(Context context) {
        super(context);
    }

    @Override
    protected RemoteViews createLayout() {
        return new RemoteViews(context.getPackageName(), R.layout.layout_nav_hidden);
    }

    @Override
    public RemoteViews buildViews(
            RemoteViews gadgetView, PendingIntent voiceMemoIntent,
            PendingIntent voiceCallIntent,
            int gadgetNum) {

        RemoteViews views = super.buildViews(
                gadgetView,
                voiceMemoIntent,
                voiceCallIntent,
                gadgetNum);

        // A null gadget view makes the base return null, which is passed on.
        if (views == null) {
            return null;
        }

        // hide gadget list
        views.setViewVisibility(R.id.btn_gadget_prev, View.INVISIBLE);
        views.setViewVisibility(R.id.btn_gadget_next, View.INVISIBLE);

        // hide gadget container
        views.setViewVisibility(R.id.gadget_container, View.INVISIBLE);

        return views;
    }

    /**
     * Empty, so the base's call binds no voice memo or voice call clicks; both intents go unused.
     */
    @Override
    protected void bindClickActions(RemoteViews views,
            PendingIntent voiceMemoIntent,
            PendingIntent voiceCallIntent) {
        // NOP
    }
}
