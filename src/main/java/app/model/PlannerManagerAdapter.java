/*
 * Wraps a PlannerManager for a caller that implements Callback, forwarding calls down and turning
 * listener events into callback calls. The constructor registers one SpeechEventListener. Each
 * event goes to the callback at once on the firing thread when no handler is set. Otherwise it is
 * posted to the handler under a partial wake lock held until the task runs or the timeout ends.
 * finalizeOutput is fixed at construction and decides whether each setOutputted call finalizes
 * output.
 */
package app.model;

import app.util.TimeoutConfig;

import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;

import java.util.List;
import java.util.Map;

public abstract class PlannerManagerAdapter {
    private PlannerManager manager;
    private Callback callback;
    /**
     * Passed as the possibility argument of every setOutputted call; true makes each report
     * finalize at once.
     */
    private final boolean finalizeOutput;
    /**
     * Null means callbacks run on whatever thread fires the listener event.
     */
    private Handler handler;

    // プランナーマネージャからのコールバックメソッドを定義
    public static interface Callback {
        /**
         * Receives only progress types 1 and 2, as filtered in the listener below.
         */
        void onStateChanged(String name, int type);


        void onShowPlanner(String name);

        void onPlanUpdate(boolean special);

    }

    private PowerManager powerManager;

    /**
     * A new wake lock is made for each event, so posts that overlap each hold their own.
     */
    private PowerManager.WakeLock newWakeLock() {
        return powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PlannerManagerAdapter");
    }

    public PlannerManagerAdapter(Context context, PlannerManager manager, boolean finalizeOutput) {
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        this.manager = manager;
        manager.addListener(new SpeechEventListener() {

            @Override
            public void onSpeechProgress(String name, int type) {
                if (callback != null && (type == 1 || type == 2)) {
                    if (handler == null) {
                        callback.onStateChanged(name, type);
                        return;
                    }

                    PowerManager.WakeLock wakeLock = newWakeLock();
                    // The timeout bounds how long the lock is held if the posted task never runs.
                    wakeLock.acquire(TimeoutConfig.timeout);
                    handler.post(() -> {
                        // The callback is read again when the task runs, so one cleared or
                        // replaced after posting is honored.
                        Callback current = callback;
                        if (current != null) {
                            current.onStateChanged(name, type);
                        }
                        // The lock may already have timed out; releasing an unheld wake lock
                        // throws, hence the check.
                        if (wakeLock.isHeld()) {
                            wakeLock.release();
                        }
                    });
                }
            }


            @Override
            public void onSpeechText(String name) {
                if (callback != null) {
                    if (handler == null) {
                        callback.onShowPlanner(name);
                        return;
                    }
                    PowerManager.WakeLock wakeLock = newWakeLock();
                    wakeLock.acquire(TimeoutConfig.timeout);
                    handler.post(() -> {
                        Callback current = callback;
                        if (current != null) {
                            current.onShowPlanner(name);
                        }
                        if (wakeLock.isHeld()) {
                            wakeLock.release();
                        }
                    });
                }
            }

            @Override
            public void onSpeechResult(boolean special, Map priorities) {
                if (callback != null) {
                    if (handler == null) {
                        callback.onPlanUpdate(special);
                        return;
                    }
                    PowerManager.WakeLock wakeLock = newWakeLock();
                    wakeLock.acquire(TimeoutConfig.timeout);
                    handler.post(() -> {
                        Callback current = callback;
                        if (current != null) {
                            current.onPlanUpdate(special);
                        }
                        if (wakeLock.isHeld()) {
                            wakeLock.release();
                        }
                    });
                }
            }
        });
        this.finalizeOutput = finalizeOutput;
    }

    protected Map getPriorities() {
        return manager.getPriorities();
    }


    protected PlannerManager getManager() {
        return manager;
    }

    public void setOutputted(OutputType type, List names) {
        manager.setOutputted(type, names, finalizeOutput);
    }

    public void setOutputError(String name, int type) {
        manager.setOutputError(name, type);
    }

    public void showPlanner(TextHolder token, String name) {
        manager.showPlannerInSpecialPriority(token, name);
    }

    public void dispatch(DialogueEvent evt, String data, List topics) {
        manager.sendMessage(evt, data, topics);
    }

    public void resetPlanner(String name) {
        manager.resetPlanner(name);
    }

    public void resetPlanners() {
        manager.resetPlanners();
    }

    public void setSpecialPriority(TextHolder token, List topics, boolean special) {
        manager.setSpecialPriority(token, topics, special);
    }

    public void clearSpecialPriority(TextHolder token) {
        manager.clearSpecialPriority(token);
    }

    public void lockSpecialPriority(TextHolder token) {
        manager.lockSpecialPriority(token);
    }

    public void unlockSpecialPriority(TextHolder token) {
        manager.unlockSpecialPriority(token);
    }

    /**
     * Clearing the handler makes later events call the callback synchronously on the firing
     * thread.
     */
    public void setCallback(Callback callback) {
        this.handler = null;
        this.callback = callback;
    }

    /**
     * Tasks already posted still run on the previous handler but call whichever callback is set
     * when they run.
     */
    public void setCallback(Callback callback, Handler handler) {
        this.handler = handler;
        this.callback = callback;
    }
}
