/*
 * Widget-based gadget viewer that adds long-click and scale handling on top of
 * AppWidgetGadgetViewer. onShowGadget stores the contents, index and reason it was given; later
 * broadcasts reuse them to switch between a two-button control layout and the gadget layout, or to
 * start and finish an elevated (scaled) state through GadgetOnlyViewsBuilder. A successful
 * elevation schedules a message 1150 ms later that broadcasts deselect and scale-off. Before the
 * first onShowGadget, the stored contents come from the short constructor with all nulls.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget;

import app.util.DebugLog;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import java.util.List;

import app.format.RemoteViewsProvider;

import widget.GadgetOnlyViewsBuilder;
import widget.TwoButtonViewsBuilder;
import widget.ViewsBuilder;

public class LiveUxWidgetGadgetViewer extends AppWidgetGadgetViewer {
    private GadgetOnlyViewsBuilder liveUxHelper;
    private Handler scaleHandler;
    /**
     * True after each onShowGadget; a long-click then turns it false and shows the control layout,
     * and the next long-click shows the gadget again.
     */
    private boolean alternateView;
    private int viewIndex;
    private GadgetViewer.ShowReason showReason;
    private GadgetContents contents;

    public LiveUxWidgetGadgetViewer(Context context) {
        super(context);
        // Placeholder so that broadcasts arriving before the first onShowGadget read null views
        // and intents instead of dereferencing a null contents.
        this.contents = new GadgetContents(null, null, null, null, null, null, null, null);
        this.liveUxHelper = new GadgetOnlyViewsBuilder(context);
        // Handles any message the same way; only what 0 is sent and removed in this class.
        this.scaleHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                sendSelectBroadcast(context, false);
                Intent scaleIntent = new Intent("jp.co.welrirel.android.emopar.intent.gadget.ACTION_GADGET_SCALE");
                // false is the value that the scale branch of handleAction handles by calling
                // finishElevate.
                scaleIntent.putExtra("EXTRA_SCALE", false);
                context.sendBroadcast(scaleIntent);
            }
        };
    }

    protected ViewsBuilder createGadgetBuilder() {
        return this.liveUxHelper;
    }

    protected List getGadgetActions() {
        // Extends the parent's list in place with the long-click and scale actions, so
        // handleAction can receive both.
        List actions = super.getGadgetActions();
        actions.add("jp.co.welrirel.android.keyguard.WIDGET_LONG_CLICK_ACTION");
        actions.add("jp.co.welrirel.android.emopar.intent.gadget.ACTION_GADGET_SCALE");
        return actions;
    }

    protected void handleAction(Context context, Intent intent) {
        super.handleAction(context, intent);
        String action = intent.getAction();
        if ("jp.co.welrirel.android.keyguard.WIDGET_LONG_CLICK_ACTION".equals(action)) {
            DebugLog.debugLog("LiveUxWidgetGadgetViewer", "onReceiveGadgetIntent(" + action + ")");
            // When true, the control layout is built from the stored contents and the current
            // level.
            if (this.alternateView) {
                this.alternateView = false;
                DebugLog.debugLog("LiveUxWidgetGadgetViewer", "change control view");
                TwoButtonViewsBuilder builder = new TwoButtonViewsBuilder(context);
                this.updateAppWidget(builder.buildViews(this.contents.getMainView(),
                        this.contents.getTapIntent(), this.contents.getActionIntent(), this.getLevel()));
            } else {
                this.alternateView = true;
                DebugLog.debugLog("LiveUxWidgetGadgetViewer", "change gadet view");
                // Re-runs the show path with the stored index and reason. Before any show, that
                // reason is null, which is not REQUEST_GADGET, so the reset branch runs.
                this.onShowGadget(this.viewIndex, this.contents, this.showReason, "AppWidgetGadgetViewer");
            }
        } else if ("jp.co.welrirel.android.emopar.intent.gadget.ACTION_GADGET_SCALE"
                .equals(action)) {
            DebugLog.debugLog("LiveUxWidgetGadgetViewer", "onReceiveGadgetIntent(" + action + ")");
            boolean isElevated = false;
            if (intent.getBooleanExtra("EXTRA_SCALE", false)) {
                // The helper decides whether elevation starts; its result controls both the
                // delayed scale-down and the rebuild below.
                isElevated = this.liveUxHelper.startElevate();
                if (isElevated) {
                    if (intent.getBooleanExtra("EXTRA_SCALE", false)) {
                        this.scaleHandler.removeMessages(0);
                        // Restarts the 1150 ms countdown so only the latest elevation triggers
                        // scale-down.
                        this.scaleHandler.sendEmptyMessageDelayed(0, 1150);
                    }

                    if (this.contents.getTapIntent() != null) {
                        this.sendSelectBroadcast(context, true);
                    }
                } else if (this.contents.getTapIntent() != null) {
                    try {
                        this.contents.getTapIntent().send();
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // With EXTRA_SCALE false or missing, the view is rebuilt only if finishElevate
                // reports true.
                isElevated = this.liveUxHelper.finishElevate();
            }

            if (isElevated) {
                // The main view is converted through RemoteViewsProvider before the helper builds
                // the elevated layout; the control-layout path passes it unconverted.
                this.updateAppWidget(this.liveUxHelper.buildViews(
                        RemoteViewsProvider.convertViews(context, this.contents.getMainView()),
                        this.contents.getTapIntent(), this.contents.getActionIntent(), this.getLevel()));
            }
        }

    }

    protected void sendSelectBroadcast(Context context, boolean highlight) {
        Intent select = new Intent("jp.co.welrirel.android.emopar.intent.gadget.ACTION_GADGET_SELECT");
        // true highlights the gadget; false comes from the scale-down handler and from
        // non-REQUEST_GADGET shows.
        select.putExtra("EXTRA_SELECTED", highlight);
        context.sendBroadcast(select);
    }

    public void onShowGadget(int action, GadgetContents contents, GadgetViewer.ShowReason reason, String reasonDetail) {
        DebugLog.debugLog("LiveUxWidgetGadgetViewer", "start gadget view");
        this.contents = contents;
        // REQUEST_GADGET keeps any elevation and pending scale-down; every other reason cancels
        // them and broadcasts deselect.
        if (reason != ShowReason.REQUEST_GADGET) {
            this.scaleHandler.removeMessages(0);
            this.liveUxHelper.reset();
            this.sendSelectBroadcast(this.context, false);
        }

        this.viewIndex = action;
        this.showReason = reason;
        // Each show starts from the gadget layout, so the next long-click switches to controls.
        this.alternateView = true;
        super.onShowGadget(action, contents, reason, reasonDetail);
    }
}
