/*
 * Base class for gadget viewers: subclasses supply a view name and override lifecycle and speech
 * hooks, and this class reports back to an outside IGadgetViewerCallback. Every report is posted
 * as a Runnable to the Handler given in setCallback, never called directly, so callbacks run on
 * that handler's thread. setCallback must come before any post; while the callback is null, posts
 * are silently dropped. One delayed stop-display request can be pending at a time through a shared
 * Runnable, and cancelNotifyRequest or detachCallback removes it.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget;

import android.content.Intent;
import android.os.Handler;

public abstract class GadgetViewer {
    /**
     * Set only together with callback in setCallback; the post helpers check callback, not this
     * field.
     */
    private Handler handler;
    private IGadgetViewerCallback callback;

    /**
     * Changed through setLevel, which notifies onLevelChanged; subclasses can also write it
     * directly without that notification.
     */
    protected int level = 0;

    /**
     * Compares the action with a fixed string constant, so a null action gives false, but a null
     * intent throws NullPointerException.
     */
    public static boolean isStartBrowserIntent(Intent intent) {
        return "jp.co.welrirel.android.environment.catcher.weather.ACTION_START_BROWSER"
                .equals(intent.getAction());
    }

    // ---- inner types ----------------------------------------------------------

    public interface IGadgetViewerCallback {
        void showGadget(String viewName, int priority, ShowReason reason);
        void startDisplay(String viewName);
        void stopDisplay(String viewName);
    }

    public enum ShowReason {
        PRIORITY_CHANGE,
        USER_ACTION,
        SPEAK,
        REQUEST_GADGET,
        SCREEN_ON,
        PREPARING,
        PREPARING_ON_DOCK,
        REQUEST_WALLPAPER_CHANGE,
    }

    // ---- callback dispatch ----------------------------------------------------

    private void dispatchShow(int priority, ShowReason reason) {
        callback.showGadget(getViewName(), priority, reason);
    }

    private void notifyFinished() {
        // Despite the name, this reports startDisplay; postNotifyFinished is called when speech
        // starts.
        callback.startDisplay(getViewName());
    }

    private void notifyRequest() {
        // Reports stopDisplay; both the immediate and delayed request paths end here.
        callback.stopDisplay(getViewName());
    }

    private void notifyRequestDelayed() {
        callback.stopDisplay(getViewName());
    }

    // ---- protected helpers ----------------------------------------------------

    protected void postShow(int priority, ShowReason reason) {
        if (callback != null) {
            // priority and reason are captured now, but getViewName() is read only when the
            // handler runs the Runnable.
            handler.post(() -> dispatchShow(priority, reason));
        }
    }

    protected int getLevel() {
        return level;
    }

    // ---- abstract -------------------------------------------------------------

    public abstract String getViewName();

    // ---- override hooks -------------------------------------------------------

    protected void onAttach()          { }
    protected void onDetach()          { }
    protected void onPrepare()         { }
    protected void onRelease()         { }
    protected void onStartSpeak()         { }
    protected void onText(String text) { }
    protected abstract void onShowGadget(int priority, GadgetContents contents, ShowReason reason, String reasonDetail);
    protected void onStopSpeak(String label, boolean finished) { }
    protected void onStopSpeakEffect()                         { }
    protected void onLevelChanged(int newLevel, boolean animate) { }

    // ---- lifecycle ------------------------------------------------------------

    public void setCallback(IGadgetViewerCallback cb, Handler h) {
        callback = cb;
        handler  = h;
    }

    /** Posts a finish notification to the handler. */
    protected void postNotifyFinished() {
        if (callback != null) {
            handler.post(() -> notifyFinished());
        }
    }

    /** Posts a request notification to the handler. */
    protected void postNotifyRequest() {
        if (callback != null) {
            handler.post(() -> notifyRequest());
        }
    }

    /** Posts a request notification to the handler after a delay. */
    private final Runnable delayedRequest = () -> notifyRequestDelayed();

    protected void postNotifyRequestDelayed(long delayMs) {
        if (callback != null) {
            // Each call queues one more run; earlier pending runs stay queued unless
            // cancelNotifyRequest is called.
            handler.postDelayed(delayedRequest, delayMs);
        }
    }

    /** Drops a request that postNotifyRequestDelayed has not delivered yet. */
    protected void cancelNotifyRequest() {
        // Guards against a call made before setCallback has supplied a handler.
        if (handler != null) {
            handler.removeCallbacks(delayedRequest);
        }
    }

    public void detachCallback() {
        // The pending delayed request is removed first, so it cannot fire later against a callback
        // that has already been cleared.
        cancelNotifyRequest();
        callback = null;
    }

    protected void setLevel(int newLevel) {
        // Setting the same value does nothing; each real change calls the hook with animate always
        // true.
        if (level != newLevel) {
            level = newLevel;
            onLevelChanged(level, true);
        }
    }
}
