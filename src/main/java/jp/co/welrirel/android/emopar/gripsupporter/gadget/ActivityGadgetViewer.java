/*
 * Displays gadget content in GadgetActivity while a speech runs, then closes it. onStartSpeak
 * cancels any old close alarm, registers the receiver, starts a key hook and opens the activity if
 * the screen is interactive. onShowGadget then relaunches it with the gadget's views and intents
 * as extras. onStopSpeak either sets a 10-second alarm or closes at once. Closing relaunches
 * GadgetActivity with ExtraFinishActivity and calls postNotifyRequest. The receiver, the side-key
 * restart and the speech callbacks all change activityIntent and screenOn while holding this
 * object's monitor.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget;

import app.util.DebugLog;

import app.device2.LorroDorManager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.KeyEvent;

import app.brain.SpeakDisplayConnector;

import app.hook.KeyHookListener;
import app.hook.KeyHookManager;

import java.util.Arrays;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import jp.co.welrirel.android.emopar.gripsupporter.overlay.GadgetActivity;

/**
 * Shows gadgets by starting GadgetActivity while speech runs. screenOn records whether the
 * activity was started, so the finish intent is sent only to an activity that exists. The receiver
 * is registered in onStartSpeak and removed by every close path.
 */
public class ActivityGadgetViewer extends GadgetViewer implements KeyHookListener {
    /**
     * Action of the close alarm's broadcast. getAlarmPendingIntent builds the intent for it, and
     * onStartSpeak adds it to the receiver's filter.
     */
    private static final String ACTION_ALARM = "jp.co.welrirel.android.intent.action.ActivityGadgetViewer.ACTION_ALARM";
    /**
     * On this action the receiver cancels the close alarm and unregisters itself. If screenOn is
     * set, it also asks the speech controller to stop.
     */
    private static final String ACTION_FINISHED_ACTIVITY = "jp.co.welrirel.android.intent.action.ActivityGadgetViewer.ACTION_FINISHED_ACTIVITY";
    private final AlarmManager alarmManager;
    /**
     * The GadgetActivity intent built most recently: a bare, show or finish intent. The SCREEN_ON
     * branch of the receiver replays it. It is null until onShowGadget or onStartSpeak first runs.
     */
    private Intent activityIntent = null;
    private final Context context;
    private Handler handler = new Handler();
    /**
     * A new KeyHookManager is made on each onStartSpeak. It stays null before the first speech,
     * which is why the stop calls check for null.
     */
    private KeyHookManager keyHook;
    private final PowerManager powerManager;
    /**
     * One receiver is registered twice, with the context for the alarm and finish actions and with
     * LocalBroadcastManager for SCREEN_ON. Every teardown removes both registrations inside one
     * try that ignores IllegalArgumentException.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Locks the same monitor as the viewer's synchronized methods, so a broadcast cannot
            // run in the middle of onShowGadget, onStopSpeak or the key restart.
            synchronized (ActivityGadgetViewer.this) {
                String action = intent.getAction();
                // 65535 is the largest char value and matches no case below, so an action that is
                // not listed does nothing.
                char c = 65535;
                // Dispatch in two steps: hashCode picks a candidate action and equals confirms it,
                // so a different string with the same hash is not mistaken for it.
                switch (action.hashCode()) {
                    case -1981063030:
                        if (action.equals("jp.co.welrirel.android.emopa.action.local.SCREEN_ON")) {
                            c = 0;
                            break;
                        }
                        break;
                    case -1327901594:
                        if (action.equals(ActivityGadgetViewer.ACTION_ALARM)) {
                            c = 2;
                            break;
                        }
                        break;
                    case -496341263:
                        if (action.equals(ActivityGadgetViewer.ACTION_FINISHED_ACTIVITY)) {
                            c = 1;
                            break;
                        }
                        break;
                }
                switch (c) {
                    case 0:
                        DebugLog.debugLog("ActivityGadgetViewer", "screen on");
                        // screenOn is set even when no intent exists yet. A later close then still
                        // sends the finish intent.
                        ActivityGadgetViewer.this.screenOn = true;
                        if (ActivityGadgetViewer.this.activityIntent != null) {
                            DebugLog.debugLog("ActivityGadgetViewer", "screen on startActivity");
                            ActivityGadgetViewer.this.context.startActivity(ActivityGadgetViewer.this.activityIntent);
                            break;
                        }
                        break;
                    case 1:
                        DebugLog.debugLog("ActivityGadgetViewer", "finished activity");
                        // The activity has ended on its own, so the pending close alarm is
                        // cancelled and will not fire finishActivity later.
                        ActivityGadgetViewer.this.alarmManager.cancel(ActivityGadgetViewer.this.getAlarmPendingIntent());
                        try {
                            ActivityGadgetViewer.this.context.unregisterReceiver(ActivityGadgetViewer.this.receiver);
                            LocalBroadcastManager.getInstance(ActivityGadgetViewer.this.context).unregisterReceiver(ActivityGadgetViewer.this.receiver);
                        } catch (IllegalArgumentException unused) {
                        }
                        // requestStopSpeak is sent only when screenOn shows that the activity had
                        // been started.
                        if (ActivityGadgetViewer.this.screenOn) {
                            ActivityGadgetViewer.this.speechController.dispatch(SpeakDisplayConnector.Channel.Display, "requestStopSpeak", null);
                        }
                        ActivityGadgetViewer.this.screenOn = false;
                        ActivityGadgetViewer.this.postNotifyRequest();
                        break;
                    case 2:
                        DebugLog.debugLog("ActivityGadgetViewer", "off alarm");
                        ActivityGadgetViewer.this.finishActivity();
                        break;
                }
            }
        }
    };
    private final LorroDorManager settings;
    private final SpeakDisplayConnector speechController;
    private boolean screenOn;

    public ActivityGadgetViewer(Context context, SpeakDisplayConnector speechController, LorroDorManager settings) {
        this.context = context;
        this.speechController = speechController;
        // These literals equal Context.ALARM_SERVICE and Context.POWER_SERVICE.
        this.alarmManager = (AlarmManager) context.getSystemService("alarm");
        this.powerManager = (PowerManager) context.getSystemService("power");
        this.settings = settings;
    }

    @Override
    public String getViewName() {
        return "ActivityGadgetViewer";
    }

    @Override
    protected synchronized void onDetach() {
        this.alarmManager.cancel(getAlarmPendingIntent());
        try {
            this.context.unregisterReceiver(this.receiver);
            LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this.receiver);
        } catch (IllegalArgumentException unused) {
        }
        KeyHookManager keyHookManager = this.keyHook;
        if (keyHookManager != null) {
            keyHookManager.stopHook(this);
        }
        super.onDetach();
    }

    @Override
    protected synchronized void onShowGadget(int level, GadgetContents views, GadgetViewer.ShowReason showReason, String comment) {
        // Only SPEAK shows reach the activity. Any other reason returns and leaves activityIntent
        // as it was.
        if (showReason == GadgetViewer.ShowReason.SPEAK) {
            DebugLog.debugLog("ActivityGadgetViewer", "onShowGadget(" + level + ")");
            this.activityIntent = new Intent();
            this.activityIntent.setClass(this.context, GadgetActivity.class);
            this.activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The gadget's main view, tap intent, action intent and animation type reach
            // GadgetActivity as extras under these keys.
            this.activityIntent.putExtra("ExtraGadgetView", views.getMainView());
            this.activityIntent.putExtra("ExtraInfoIntent", views.getTapIntent());
            this.activityIntent.putExtra("ExtraSettingIntent", views.getActionIntent());
            this.activityIntent.putExtra("ExtraStringAnimation", views.getAnimationType());
            // Once screenOn is true it stays true for the speech. Example: the screen is off at
            // the start, so screenOn is false and nothing launches. A SCREEN_ON broadcast then
            // sets it and replays the intent. The next show launches directly, even if
            // isInteractive has since become false.
            if (this.screenOn || isScreenInteractive()) {
                this.screenOn = true;
                DebugLog.debugLog("ActivityGadgetViewer", "onShowGadget startActivity");
                this.context.startActivity(this.activityIntent);
            }
        }
    }

    @Override
    protected synchronized void onStartSpeak() {
        DebugLog.debugLog("ActivityGadgetViewer", "onStartSpeak()");
        // Cancels an alarm left over from the last speech's natural end, so that alarm cannot
        // close the new activity.
        this.alarmManager.cancel(getAlarmPendingIntent());
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_FINISHED_ACTIVITY);
        filter.addAction(ACTION_ALARM);
        this.context.registerReceiver(this.receiver, filter, Context.RECEIVER_EXPORTED);
        LocalBroadcastManager.getInstance(this.context).registerReceiver(this.receiver, new IntentFilter("jp.co.welrirel.android.emopa.action.local.SCREEN_ON"));
        this.keyHook = new KeyHookManager(this.context);
        // Hooks key-up events (action 1) for key codes 27 and 139. onHookKey receives them.
        this.keyHook.startHook(Arrays.asList(new KeyEvent[]{new KeyEvent(1, 27), new KeyEvent(1, 139)}), this);
        postNotifyFinished();
        // Opens the activity without gadget extras. A later onShowGadget with SPEAK sends them.
        this.activityIntent = new Intent();
        this.activityIntent.setClass(this.context, GadgetActivity.class);
        this.activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (this.screenOn || isScreenInteractive()) {
            this.screenOn = true;
            DebugLog.debugLog("ActivityGadgetViewer", "onStartSpeak startActivity");
            this.context.startActivity(this.activityIntent);
        } else {
            // With the screen off nothing is launched. screenOn is cleared, so closing this speech
            // sends no finish intent unless a SCREEN_ON broadcast comes first.
            this.screenOn = false;
        }
    }

    @Override
    protected synchronized void onStopSpeak(String requestId, boolean isCanceled) {
        DebugLog.debugLog("ActivityGadgetViewer", "onStopSpeak()");
        KeyHookManager keyHookManager = this.keyHook;
        if (keyHookManager != null) {
            keyHookManager.stopHook(this);
        }
        // Only a natural end ("StopSpeakFinished") keeps the activity up. The alarm fires
        // ACTION_ALARM into the receiver, which calls finishActivity. Any other id closes at once.
        if ("StopSpeakFinished".equals(requestId)) {
            // Close the activity 10 seconds after the speech has finished
            this.alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 10000, getAlarmPendingIntent());
        } else {
            finishActivity();
        }
    }

    /**
     * Callers hold the lock: onStopSpeak and the receiver's alarm branch. The method unregisters
     * the receiver first, then builds the finish intent. It starts that intent only if screenOn
     * says an activity was launched, then clears screenOn and notifies.
     */
    private void finishActivity() {
        try {
            this.context.unregisterReceiver(this.receiver);
            LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this.receiver);
        } catch (IllegalArgumentException unused) {
        }
        this.activityIntent = new Intent();
        this.activityIntent.setClass(this.context, GadgetActivity.class);
        this.activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.activityIntent.putExtra("ExtraFinishActivity", true);
        if (this.screenOn) {
            DebugLog.debugLog("ActivityGadgetViewer", "finishDisplay startActivity");
            this.context.startActivity(this.activityIntent);
        }
        this.screenOn = false;
        postNotifyRequest();
    }

    @Override
    public synchronized void onHookKey(int keyCode, int action) {
        if (action == 1 && this.settings.getInt("KeyClamState", 0) == 1) {
            DebugLog.debugLog("ActivityGadgetViewer", "Side key is pushed");
            // Runs later on the thread that created handler, outside this method's lock.
            this.handler.post(() -> restartGadgetOnHookKey());
        }
    }

    /**
     * Does the same teardown as finishActivity, plus cancelling the alarm. It also sends
     * requestStopSpeak whatever screenOn is, so a side-key press ends the speech as well as the
     * activity.
     */
    private synchronized void restartGadgetOnHookKey() {
        this.alarmManager.cancel(getAlarmPendingIntent());
        try {
            this.context.unregisterReceiver(this.receiver);
            LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this.receiver);
        } catch (IllegalArgumentException unused) {
        }
        this.speechController.dispatch(SpeakDisplayConnector.Channel.Display, "requestStopSpeak", null);
        this.activityIntent = new Intent();
        this.activityIntent.setClass(this.context, GadgetActivity.class);
        this.activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.activityIntent.putExtra("ExtraFinishActivity", true);
        if (this.screenOn) {
            DebugLog.debugLog("ActivityGadgetViewer", "onHookKey startActivity");
            this.context.startActivity(this.activityIntent);
        }
        this.screenOn = false;
        postNotifyRequest();
    }

    private PendingIntent getAlarmPendingIntent() {
        // Request code 0 and the same action give an equal PendingIntent on every call, so
        // cancel() matches the one set in onStopSpeak.
        return PendingIntent.getBroadcast(this.context, 0, new Intent(ACTION_ALARM), PendingIntent.FLAG_IMMUTABLE);
    }

    private boolean isScreenInteractive() {
        return this.powerManager.isInteractive();
    }
}
