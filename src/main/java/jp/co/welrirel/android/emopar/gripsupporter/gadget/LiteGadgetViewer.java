/*
 * Shows spoken content in an on-screen gadget view and dismisses it on a timer once speech stops.
 * onShowGadget stores the content for SPEAK requests only; onStartSpeak cancels pending timers,
 * starts the view and pushes that content; onStopSpeak pauses the view and arms an 8-second
 * dismiss message. The dismiss handler, a broadcast receiver for the screen-off action and for
 * user-present, and the view's listeners all clear or refresh the view and post a stop-display
 * request. A tap intent from an elevated click is held until the user-present broadcast arrives.
 * Changing the live effect preference rebuilds the view as a wide or lite variant.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget;

import app.util.DebugLog;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Handler;
import android.os.Message;
import android.widget.RemoteViews;

import app.brain.SpeakDisplayConnector;

import app.settings.PreferenceStore;

import jp.co.welrirel.android.systemwrapper.EditionUtility;
import jp.co.welrirel.android.systemwrapper.ScreenOffAction;

import app.gadget.Gadget;
import app.gadget.GadgetView;
import app.gadget.LiteGadgetView;
import app.gadget.WideGadgetView;

public class LiteGadgetViewer extends GadgetViewer implements OnSharedPreferenceChangeListener {
    /**
     * Static, so every instance shares one dismiss delay: 8000 ms after speech stops, restarted by
     * extendDismissTimer.
     */
    private static long dismissDelayMs = 8000;
    private final PreferenceStore prefs;
    private final String gadgetAction;
    private Context context;
    private Gadget view;
    private Handler dismissHandler;
    private RemoteViews remoteViews;
    private BroadcastReceiver screenReceiver;
    private SpeakDisplayConnector speaker;
    private PendingIntent pendingIntent;
    private StringAnimationBuilder.StringAnimationType animationType;
    /**
     * Set by an elevated click and cleared when the held intent is sent or new content arrives;
     * pendingIntent is fired only while this is true.
     */
    private boolean awaitingUnlock;

    public LiteGadgetViewer(Context context, SpeakDisplayConnector speaker) {
        // This Handler is created with no Looper argument, so it binds to the constructing
        // thread's Looper.
        dismissHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                // 0: apply the pending animation first, then clear; 1: dismiss timeout
                switch (msg.what) {
                    case 0:
                        // If no animation type is pending or the view refuses it, there is no
                        // break, so execution falls into case 1 and clears the view at once.
                        if (animationType != null && view.setAnimationType(animationType)) {
                            animationType = null;
                            // Example: a pending type is applied, cleared to null, and message 0
                            // returns 800 ms later; now the type is null, so that second pass
                            // falls through to clear and post a request.
                            this.sendEmptyMessageDelayed(0, 800L);
                            return;
                        }
                    case 1:
                        view.clear();
                        postNotifyRequest();
                        break;
                    default:
                        DebugLog.debugLog("LiteGadgetViewer", "received unknown message");
                }
            }
        };
        screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // The screen-off action only refreshes the view; any other action received, which
                // with this filter means user-present, clears it.
                if (gadgetAction.equals(action)) {
                    view.requestUpdate();
                } else {
                    view.clear();
                }

                // The stop-display request is posted for both actions, before any held tap intent
                // is sent.
                postNotifyRequest();
                if (awaitingUnlock && Intent.ACTION_USER_PRESENT.equals(action) && pendingIntent != null) {
                    awaitingUnlock = false;

                    try {
                        pendingIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        DebugLog.logError("LiteGadgetViewer", e.toString());
                    }
                }

            }
        };
        // Set after the anonymous handler and receiver are created, which is fine because the
        // receiver reads it only when a broadcast arrives.
        gadgetAction = ScreenOffAction.getScreenOffAction(context);
        this.context = context;
        this.speaker = speaker;
        prefs = new PreferenceStore(context);
        this.rebuildView();
    }

    private void rebuildView() {
        // The current view is asked to update even when it is about to be replaced.
        if (view != null) {
            view.requestUpdate();
        }

        // Mode 0 selects the wide view, and any other value selects the lite view; in each branch
        // an existing view with the matching name is kept and no new one is built.
        if (prefs.getLiveEffectMode() == 0) {
            if (view != null && "VividGadgetViewInternal".equals(view.getName())) {
                return;
            }

            view = new WideGadgetView(context, EditionUtility.isLiteEdition(context) ? 1 : 2, new GadgetView.Listener() {
                public void onHide() {
                    DebugLog.debugLog("LiteGadgetViewer", "onFinishView");
                    speaker.dispatch(SpeakDisplayConnector.Channel.Display, "requestStopSpeak", null);
                }

                public void onSelect(int command) {
                    // Maps commands to priorities: 2 gives -2 and 1 gives -1, both as USER_ACTION;
                    // any other value gives 0 with SCREEN_ON.
                    if (command == 2) {
                        postShow(-2, ShowReason.USER_ACTION);
                    } else if (command == 1) {
                        postShow(-1, ShowReason.USER_ACTION);
                    } else {
                        postShow(0, ShowReason.SCREEN_ON);
                    }

                }
            });
        } else {
            if (view != null && "LiteGadgetView".equals(view.getName())) {
                return;
            }

            view = new LiteGadgetView(context, new LiteGadgetView.GadgetListener() {
                public void onDismiss() {
                    DebugLog.debugLog("LiteGadgetViewer", "onFinishView");
                    speaker.dispatch(SpeakDisplayConnector.Channel.Display, "requestStopSpeak", null);
                }

                public void onExpand() {
                    DebugLog.debugLog("LiteGadgetViewer", "onLocgClick");
                    // Only restarts a dismiss timer that is already pending; it never starts a new
                    // one.
                    extendDismissTimer();
                }

                public void onElevatedClick(PendingIntent pendingIntent) {
                    // The intent is not sent now; the receiver sends it on the next user-present
                    // broadcast.
                    LiteGadgetViewer.this.pendingIntent = pendingIntent;
                    awaitingUnlock = true;
                }
            });
        }
    }

    private void extendDismissTimer() {
        // Removing and re-sending moves the dismiss to a full dismissDelayMs from now; with no
        // pending message nothing is scheduled.
        if (dismissHandler.hasMessages(1)) {
            DebugLog.debugLog("LiteGadgetViewer", "Extend dismiss timer.");
            dismissHandler.removeMessages(1);
            dismissHandler.sendEmptyMessageDelayed(1, dismissDelayMs);
        }

    }

    private void registerScreenReceiver() {
        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(gadgetAction);
        screenFilter.addAction(Intent.ACTION_USER_PRESENT);
        context.registerReceiver(screenReceiver, screenFilter, Context.RECEIVER_EXPORTED);
    }

    private void unregisterScreenReceiver() {
        context.unregisterReceiver(screenReceiver);
    }

    // ---- GadgetViewer overrides -----------------------------------------------

    public String getViewName() {
        return "LiteGadgetViewer";
    }

    protected void onAttach() {
        super.onAttach();
        // Paired with onDetach, which undoes the two registrations in reverse order; unregistering
        // without a prior register makes unregisterReceiver throw.
        this.registerScreenReceiver();
        prefs.getPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    protected void onDetach() {
        prefs.getPreferences().unregisterOnSharedPreferenceChangeListener(this);
        this.unregisterScreenReceiver();
        super.onDetach();
    }

    public void onShowGadget(int action, GadgetContents contents, ShowReason reason, String reasonDetail) {
        DebugLog.debugLog("LiteGadgetViewer", "onShowGadget(" + action + ")");
        // Other reasons are ignored, so content arrives only through SPEAK requests.
        if (reason != ShowReason.SPEAK) {
            return;
        }

        remoteViews = contents.getMainView();
        pendingIntent = contents.getTapIntent();
        // Resets any earlier elevated click so an old wait for unlock cannot fire against the new
        // content.
        awaitingUnlock = false;
        animationType = contents.getAnimationType();
        view.updateRemoteViews(remoteViews, pendingIntent,
                StringAnimationBuilder.createAnimationList(contents.getAnimationType()), 0, false);
    }

    protected void onStartSpeak() {
        DebugLog.debugLog("LiteGadgetViewer", "onStartSpeak()");
        // Both messages are removed so that a pending dismiss or animation step cannot clear the
        // view while speech plays.
        dismissHandler.removeMessages(0);
        dismissHandler.removeMessages(1);
        view.start();
        // Pushes the content stored by onShowGadget again, with no animation list this time; if
        // onStopSpeak has already nulled remoteViews, null is passed.
        view.updateRemoteViews(remoteViews, pendingIntent, null, 0, false);
        postNotifyFinished();
    }

    protected void onStopSpeak(String label, boolean finished) {
        DebugLog.debugLog("LiteGadgetViewer", "onStopSpeak()");
        remoteViews = null;
        view.pause();
        // Starts the dismiss timer only if none is pending, so repeated stops do not push the
        // dismiss later.
        if (!dismissHandler.hasMessages(1)) {
            dismissHandler.sendEmptyMessageDelayed(1, dismissDelayMs);
        }

    }

    protected void onStopSpeakEffect() {
        DebugLog.debugLog("LiteGadgetViewer", "onStopSpeakEffect()");
        view.pause();
    }

    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Only the live effect mode key causes a rebuild; other keys are ignored.
        if ("preference_live_effect_mode".equals(key)) {
            DebugLog.debugLog("LiteGadgetViewer", "onSharedPreferenceChanged(" + key + ")");
            this.rebuildView();
        }

    }
}
