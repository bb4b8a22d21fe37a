/*
 * Pushes clock or gadget views to the keyguard app widget. changeBuilder sets one of three states
 * from the enabled flag and the level. Disabled gives the clock with only the clock receiver.
 * Enabled at level 0 gives the clock with both receivers. Any other level gives the gadget builder
 * with only the gadget receiver. The gadget receiver turns local screen events and prev/next
 * actions into calls to postNotifyFinished, postNotifyRequest or postShow, and the clock receiver
 * redraws. Redraws here go through updateWidget, which uses the current builder and does nothing
 * when hasAppWidget returns false.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.util.DebugLog;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.welrirel.android.emopar.gripsupporter.widget.GripSupporterAppWidgetProviderKeyguard;

import widget.WidgetClockViewsBuilder;
import widget.ViewsBuilder;

public class AppWidgetGadgetViewer extends GadgetViewer {
    private static final String ACTION_NEXT_GADGET = "jp.co.welrirel.android.gripsupporeter.intent.action.request_next_gadget";
    private static final String ACTION_PREV_GADGET = "jp.co.welrirel.android.gripsupporeter.intent.action.request_prev_gadget";
    private AppWidgetManager appWidgetManager;
    private ClockReceiver clockReceiver = new ClockReceiver();
    protected Context context;
    /**
     * Stays false until enableAppWidget(true). While false, changeBuilder keeps the clock builder
     * and drops the gadget receiver at any level.
     */
    private boolean enabled = false;
    private GadgetReceiver gadgetReceiver = new GadgetReceiver();
    private Handler handler = new Handler();
    /**
     * Replaced on each changeBuilder call. It is null until onAttach, onLevelChanged or
     * enableAppWidget first runs.
     */
    private ViewsBuilder viewBuilder;

    public AppWidgetGadgetViewer(Context context) {
        this.context = context;
        this.appWidgetManager = AppWidgetManager.getInstance(context);
    }

    @Override
    public String getViewName() {
        return "AppWidgetGadgetViewer";
    }

    @Override
    public void onAttach() {
        changeBuilder();
    }

    @Override
    public void onDetach() {
        // Each unregister checks its own registered flag, so detaching twice, or before attaching,
        // does nothing more.
        this.gadgetReceiver.unregister();
        this.clockReceiver.unregister();
    }

    @Override
    public void onShowGadget(int level, GadgetContents viewList, GadgetViewer.ShowReason showReason, String comment) {
        // level, showReason and comment are ignored. The current viewBuilder decides how the views
        // are wrapped.
        updateWidget(viewList.getMainView(), viewList.getTapIntent(), viewList.getActionIntent());
    }

    @Override
    public void onLevelChanged(int level, boolean reset) {
        DebugLog.debugLog("AppWidgetGadgetViewer", "onUpdateGadgetSize(" + level + ")");
        changeBuilder();
    }

    /**
     * Subclasses can override these lists. GadgetReceiver.register sends these actions to
     * LocalBroadcastManager and the getGadgetActions ones to the context.
     */
    protected List getScreenEventActions() {
        List<String> filter = new ArrayList<>();
        filter.add("jp.co.welrirel.android.emopa.action.local.SCREEN_ON");
        filter.add("jp.co.welrirel.android.emopa.action.local.SCREEN_OFF");
        filter.add("jp.co.welrirel.android.emopa.action.local.USER_PRESENT");
        return filter;
    }

    protected List getGadgetActions() {
        List<String> filter = new ArrayList<>();
        filter.add(ACTION_PREV_GADGET);
        filter.add(ACTION_NEXT_GADGET);
        return filter;
    }

    protected void handleAction(Context context, Intent intent) {
        String action = intent.getAction();
        // SCREEN_ON maps to postNotifyFinished, and SCREEN_OFF or USER_PRESENT map to
        // postNotifyRequest. PREV passes -2 and NEXT passes -1 to postShow as USER_ACTION. Any
        // other action is ignored.
        if ("jp.co.welrirel.android.emopa.action.local.SCREEN_ON".equals(action)) {
            postNotifyFinished();
        } else if ("jp.co.welrirel.android.emopa.action.local.SCREEN_OFF".equals(action) || "jp.co.welrirel.android.emopa.action.local.USER_PRESENT".equals(action)) {
            postNotifyRequest();
        } else if (ACTION_PREV_GADGET.equals(action)) {
            postShow(-2, GadgetViewer.ShowReason.USER_ACTION);
        } else if (ACTION_NEXT_GADGET.equals(action)) {
            postShow(-1, GadgetViewer.ShowReason.USER_ACTION);
        }
    }

    protected void updateAppWidget(RemoteViews views) {
        // A null view falls back to a new clock build with no gadget views, no intents and level
        // 0.
        if (views == null) {
            views = createClockBuilder().buildViews(null, null, null, 0);
        }
        // Updating by component name replaces the views of every instance of the keyguard provider
        // at once.
        this.appWidgetManager.updateAppWidget(new ComponentName(this.context, GripSupporterAppWidgetProviderKeyguard.class), views);
    }

    /**
     * Redraws the clock on the system SCREEN_ON and ALARM_CHANGED broadcasts. The registered flag
     * makes register and unregister idempotent, so changeBuilder can call them in any state.
     */
    private class ClockReceiver extends BroadcastReceiver {
        private boolean registered = false;

        public void register() {
            if (!this.registered) {
                IntentFilter filter = new IntentFilter();
                filter.addAction("android.intent.action.SCREEN_ON");
                filter.addAction("android.intent.action.ALARM_CHANGED");
                AppWidgetGadgetViewer.this.context.registerReceiver(AppWidgetGadgetViewer.this.clockReceiver, filter, Context.RECEIVER_EXPORTED);
                this.registered = true;
            }
        }

        public void unregister() {
            if (this.registered) {
                AppWidgetGadgetViewer.this.context.unregisterReceiver(AppWidgetGadgetViewer.this.clockReceiver);
                this.registered = false;
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("android.intent.action.ALARM_CHANGED".equals(intent.getAction())) {
                // ALARM_CHANGED redraws 500 ms later on the handler, not at once.
                AppWidgetGadgetViewer.this.handler.postDelayed(() -> refresh(), 500);
            } else {
                // All nulls make the builder draw with no gadget views or intents.
                AppWidgetGadgetViewer.this.updateWidget(null, null, null);
            }
        }

        private void refresh() {
            AppWidgetGadgetViewer.this.updateWidget(null, null, null);
        }
    }

    private class GadgetReceiver extends BroadcastReceiver {
        private boolean registered = false;

        public void register() {
            if (!this.registered) {
                IntentFilter gadgetFilter = new IntentFilter();
                for (String action : (List<String>) AppWidgetGadgetViewer.this.getGadgetActions()) {
                    gadgetFilter.addAction(action);
                }
                // Gadget actions come through the context, and the screen events through
                // LocalBroadcastManager. unregister removes both, matching this method.
                AppWidgetGadgetViewer.this.context.registerReceiver(AppWidgetGadgetViewer.this.gadgetReceiver, gadgetFilter, Context.RECEIVER_EXPORTED);
                IntentFilter screenFilter = new IntentFilter();
                for (String action : (List<String>) AppWidgetGadgetViewer.this.getScreenEventActions()) {
                    screenFilter.addAction(action);
                }
                LocalBroadcastManager.getInstance(AppWidgetGadgetViewer.this.context).registerReceiver(AppWidgetGadgetViewer.this.gadgetReceiver, screenFilter);
                this.registered = true;
            }
        }

        public void unregister() {
            if (this.registered) {
                AppWidgetGadgetViewer.this.context.unregisterReceiver(AppWidgetGadgetViewer.this.gadgetReceiver);
                LocalBroadcastManager.getInstance(AppWidgetGadgetViewer.this.context).unregisterReceiver(AppWidgetGadgetViewer.this.gadgetReceiver);
                this.registered = false;
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            AppWidgetGadgetViewer.this.handleAction(context, intent);
        }
    }

    private void updateWidget(RemoteViews gadgetRemoteViews, PendingIntent tapIntent, PendingIntent actionIntent) {
        if (hasAppWidget(this.context)) {
            // The current level is passed through, so with the gadget builder a level change
            // followed by a redraw is enough to update the layout.
            updateAppWidget(this.viewBuilder.buildViews(gadgetRemoteViews, tapIntent, actionIntent, getLevel()));
        }
    }

    /**
     * Returns true when at least one keyguard widget id exists. For one hard-coded Build.MODEL it
     * also returns true with no ids.
     */
    public static boolean hasAppWidget(Context context) {
        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, GripSupporterAppWidgetProviderKeyguard.class));
        if (ids != null && ids.length != 0) {
            DebugLog.debugLog("AppWidgetGadgetViewer", "AppWidget ids " + Arrays.toString(ids));
            return true;
        } else if (!"SH-04G".equals(Build.MODEL)) {
            DebugLog.debugLog("AppWidgetGadgetViewer", "AppWidget ids none");
            return false;
        } else {
            DebugLog.debugLog("AppWidgetGadgetViewer", "AppWidget ids none");
            DebugLog.debugLog("AppWidgetGadgetViewer", "but expect app widget");
            return true;
        }
    }

    /**
     * Example: with enabled true and level 2, it registers the gadget receiver, unregisters the
     * clock receiver and switches to createGadgetBuilder. A later enableAppWidget(false)
     * unregisters the gadget receiver, registers the clock receiver and returns to the clock
     * builder.
     */
    private void changeBuilder() {
        if (!this.enabled) {
            this.gadgetReceiver.unregister();
            this.clockReceiver.register();
            this.viewBuilder = createClockBuilder();
            DebugLog.debugLog("AppWidgetGadgetViewer", "changeBuilder to Clock");
        } else if (getLevel() == 0) {
            this.gadgetReceiver.register();
            this.clockReceiver.register();
            this.viewBuilder = createClockBuilder();
            DebugLog.debugLog("AppWidgetGadgetViewer", "changeBuilder to Clock");
        } else {
            this.gadgetReceiver.register();
            this.clockReceiver.unregister();
            this.viewBuilder = createGadgetBuilder();
            DebugLog.debugLog("AppWidgetGadgetViewer", "changeBuilder to Gadget");
        }
    }

    /**
     * Only swaps the builder and receivers without redrawing. The new builder is used at the next
     * updateWidget.
     */
    public void enableAppWidget(boolean enabled) {
        DebugLog.debugLog("AppWidgetGadgetViewer", "enableAppWidget(" + enabled + ")");
        this.enabled = enabled;
        changeBuilder();
    }

    /**
     * A new clock builder is made on each call, including the null fallback in updateAppWidget.
     */
    protected ViewsBuilder createClockBuilder() {
        return new WidgetClockViewsBuilder(this.context);
    }

    protected ViewsBuilder createGadgetBuilder() {
        return new ViewsBuilder(this.context);
    }
}
