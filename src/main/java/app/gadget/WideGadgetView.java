/*
 * A wide-layout variant of VividGadgetView in which the fade-in, animation-stopping and
 * wide-content-clearing hooks do nothing, and scale animations run on the loop panel. Touches,
 * other clicks and sent details all count as user action. Content is redrawn by applying a clone
 * of the stored RemoteViews to the loop panel.
 */
package app.gadget;

import app.util.DebugLog;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.ScaleAnimation;

import jp.co.welrirel.android.emopar.gripsupporter.R;

public class WideGadgetView extends VividGadgetView {

    public WideGadgetView(Context context, int appWidgetId, GadgetView.Listener listener) {
        super(context, appWidgetId, listener);
    }

    @Override
    protected void showHint() {
        // With no pending intent, a configuration hint is shown in a FadingToast for 1000 ms
        // instead of the parent's hint.
        if (getPendingIntent() != null) {
            super.showHint();
        } else {
            new FadingToast(getContext()).showFor(getContext().getString(R.string.hint_configuration), 1000L);
        }
    }

    @Override
    protected void startFadeIn() {
        // do nothing
    }

    @Override
    protected void stopAnimations() {
        // do nothing
    }

    @Override
    protected void startElevateAnimation() {
        getLoopPanel().startAnimation(createElevateAnimation());
    }

    @Override
    protected void startAnimation(ScaleAnimation animation) {
        getLoopPanel().startAnimation(animation);
    }

    @Override
    protected void clearWideContent() {
        // do nothing
    }

    @Override
    protected void onInfoHidden() {
        DebugLog.debugLog("VividGadgetViewWideOnly", "finish by click on elevated");
        // The listener receives onHide before clearInternal runs.
        if (getListener() != null) {
            getListener().onHide();
        }
        clearInternal();
    }

    private long lastTouchTime;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The parent's result is ignored, and this method always returns false.
        super.onTouch(v, event);
        if (v.getId() == R.id.wide_loop_item) {
            // on the loop item, only a touch held longer than 500 ms counts as user action
            if (event.getAction() != MotionEvent.ACTION_DOWN) {
                // For example, DOWN at 0 ms and UP at 700 ms counts, but UP at 300 ms does not.
                // Move events are checked the same way.
                if ((System.currentTimeMillis() - lastTouchTime) > 500) {
                    onUserAction();
                }
            } else {
                lastTouchTime = System.currentTimeMillis();
            }
        } else {
            onUserAction();
        }
        return false;
    }

    @Override
    protected void onOtherClick(View v) {
        onUserAction();
    }

    @Override
    protected void refreshContent() {
        // Cloning leaves the stored RemoteViews untouched, and apply with a null parent builds a
        // fresh view tree each time.
        getLoopPanel().addGadgetView(getRemoteViews().clone().apply(getContext(), null), true);
    }

    @Override
    protected void onDetailSent() {
        onUserAction();
    }

    @Override
    protected void redrawStatic() {
        getLoopPanel().addGadgetView(getRemoteViews().clone().apply(getContext(), null), true);
    }

    @Override
    protected boolean canElevate() {
        DebugLog.debugLog("VividGadgetViewWideOnly", "onClick gadget is not empty to Clear");
        // With content on the loop panel, the listener gets onHide, the view is cleared and true
        // is returned. An empty panel returns false.
        if (getLoopPanel().hasContent()) {
            if (getListener() != null) { getListener().onHide(); }
            clearInternal();
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onElevate() {
        startElevateAnimation();
    }
}
