/*
 * Builds a two-button layout showing the next alarm; each voice button either gets its click
 * intent with its disabled twin hidden, or is hidden itself when the intent is null.
 */
package widget;

import android.app.PendingIntent;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import java.util.HashMap;
import java.util.Map;

import jp.co.welrirel.android.emopar.R;

public class TwoButtonViewsBuilder extends ViewsBuilder {

    // button -> view hidden while the button has a click action
    private static final Map viewPairs = new HashMap() {
        {
            put(R.id.gadget_voice_call, R.id.gadget_voice_call_disabled);
            put(R.id.gadget_voice_memo, R.id.gadget_voice_memo_disabled);
        }
    };

    public TwoButtonViewsBuilder(Context context) {
        super(context);
    }

    private void bindClickable(RemoteViews views, int btn,
            PendingIntent memoIntent) {
        if (memoIntent == null) {
            views.setViewVisibility(btn, View.INVISIBLE);
        } else {
            // btn must be one of the two map keys: an unlisted id makes get return null, and
            // unboxing it throws a NullPointerException.
            views.setViewVisibility(
                    (Integer) viewPairs.get(btn),
                    View.INVISIBLE);
            views.setOnClickPendingIntent(btn, memoIntent);
        }
    }

    @Override
    protected RemoteViews createLayout() {
        return new RemoteViews(context.getPackageName(),
                R.layout.layout_nav_two_buttons);
    }

    @Override
    public RemoteViews buildViews(
            RemoteViews gadgetView,
            PendingIntent voiceMemoIntent,
            PendingIntent voiceCallIntent,
            int gadgetNum) {

        // Replaces the base build entirely: gadgetView and gadgetNum are ignored, no prev, next or
        // container views are set, and the result is never null.
        RemoteViews views = createLayout();
        bindNextAlarm(context, views);
        bindClickActions(views, voiceMemoIntent, voiceCallIntent);

        return views;
    }

    @Override
    protected void bindClickActions(RemoteViews views,
            PendingIntent voiceMemoIntent,
            PendingIntent voiceCallIntent) {
        // The memo and call buttons are handled independently, so either can be live while the
        // other is hidden.
        bindClickable(views,
                R.id.gadget_voice_memo,
                voiceMemoIntent);
        bindClickable(views,
                R.id.gadget_voice_call,
                voiceCallIntent);
    }
}
