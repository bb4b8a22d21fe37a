/*
 * Picks a widget layout from a four-step elevate state and makes the whole gadget container one
 * click target. startElevate and finishElevate move the state only from 0 and from 2 and report
 * whether they did; each createLayout, run inside super.buildViews, advances 1 to 2 and 3 to 0,
 * and reset returns the state to 0.
 */
package widget;

import app.util.DebugLog;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import jp.co.welrirel.android.emopar.R;

/**
 * elevateState goes 0 -> 1 on startElevate, 1 -> 2 on the next createLayout, 2 -> 3 on
 * finishElevate, and 3 -> 0 on the next createLayout. So expand01 and shrink are each shown for
 * exactly one build.
 */
public class GadgetOnlyViewsBuilder extends ViewsBuilder {

    public GadgetOnlyViewsBuilder(Context context) {
        super(context);
    }

    private static final String TAG = "GadgetOnlyViewsBuilder";

    // 0: normal, 1: elevate requested, 2: elevated, 3: finish requested
    private int elevateState = 0;

    @Override
    protected RemoteViews createLayout() {
        int layoutResId = 0;

        // The default branch covers state 0 and any unexpected value, both giving the plain hidden
        // layout.
        switch (elevateState) {
            default:
                layoutResId = R.layout.layout_nav_hidden;
                break;

            case 1:
                layoutResId = R.layout.layout_nav_hidden_expand01;
                elevateState = 2;
                break;

            case 2:
                layoutResId = R.layout.layout_nav_hidden_expand02;
                break;

            case 3:
                layoutResId = R.layout.layout_nav_hidden_shrink;
                // 次回処理でもとに戻す
                elevateState = 0;
                break;
        }

        return new RemoteViews(context.getPackageName(), layoutResId);
    }

    @Override
    public RemoteViews buildViews(
            RemoteViews gadgetView,
            PendingIntent voiceMemoIntent,
            PendingIntent voiceCallIntent,
            int gadgetNum) {

        RemoteViews views = super.buildViews(
                gadgetView,
                voiceMemoIntent,
                voiceCallIntent,
                gadgetNum);

        if (views == null) {
            return null;
        }

        // add for elevation
        if (elevateState == 0) {
            // Checked after super.buildViews has run createLayout, so the state is already
            // advanced: the build that shows shrink sees 0 and binds the scale broadcast, while
            // the build that shows expand01 sees 2 and keeps the caller's voice memo intent.
            Intent intent = new Intent(
                    "jp.co.welrirel.android.emopar.intent.gadget.ACTION_GADGET_SCALE");
            intent.putExtra(
                    "EXTRA_SCALE", true);
            voiceMemoIntent = PendingIntent.getBroadcast(
                    context,
                    0,
                    intent,
                    PendingIntent.FLAG_IMMUTABLE);
        }

        views.setOnClickPendingIntent(
                R.id.gadget_container,
                voiceMemoIntent);

        return views;
    }

    /**
     * Empty, so the base buildViews, which calls this, binds no button clicks; the container click
     * set in buildViews is the only one.
     */
    @Override
    protected void bindClickActions(
            RemoteViews views,
            PendingIntent voiceMemoIntent,
            PendingIntent voiceCallIntent) {
        // NOP
    }

    public void reset() {
        // initialize elevate stats
        elevateState = 0;
    }

    public boolean finishElevate() {
        if (elevateState == 2) {
            elevateState = 3;
            DebugLog.debugLog(TAG, "finishElevate()");

            return true;
        } else {
            DebugLog.debugLog(TAG, "finishElevate() but was not elevated.");
            return false;
        }
    }

    /**
     * Returns false and leaves the state unchanged unless it is 0; finishElevate does the same
     * unless it is 2.
     */
    public boolean startElevate() {
        if (elevateState == 0) {
            elevateState = 1;
            DebugLog.debugLog(TAG, "startElevate()");

            return true;
        } else {
            DebugLog.debugLog(TAG, "startElevate() but was already elevated.");
            return false;
        }
    }
}
