/*
 * Reports whether the device's edge lighting effect may run for a given trigger, and tracks its
 * progress from broadcasts. isEffectAllowed reads the edge-effect settings afresh on every call.
 * After registerReceiver, EffectReceiver updates the volatile start and end fields on the main
 * thread, while a caller on another thread polls them through waitForStartState and
 * waitForEndState. The wait methods sleep in a loop, so calling them on the main thread would keep
 * the receiver from running until they return. unregisterReceiver stops the updates; the fields
 * keep their last values until a wait call resets stale ones.
 */
package app.speech2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.util.DebugLog;
import jp.co.welrirel.android.systemwrapper.SettingsWrapper;

/**
 * ベゼルエフェクトの状態を確認。
 */

public class BezelEffectState {
    /**
     * Non-null exactly while registered; register and unregister are both synchronized on this
     * object, so repeated calls add or remove at most one registration.
     */
    private EffectReceiver receiver = null;
    /**
     * Start and end fields are volatile because EffectReceiver writes them on the main thread
     * while the wait methods read them on the calling thread.
     */
    private volatile StartState startState = StartState.NOT_STARTED;
    /**
     * A time of -1 means no event yet; since -1 plus 10000 is far in the past, the first wait call
     * resets the matching state.
     */
    private volatile long startTime = -1;
    private volatile long endTime = -1;
    private volatile EndState endState = EndState.NOT_ENDED;
    private Context context;

    /**
     * エフェクトの契機
     */
    public static enum EffectTrigger {
        LCD_ON,
        CHARGE
    }
    
    /**
     * エフェクト終了状態
     */
    public static enum EndState {
        /**
         * MOTIF_ANIMATION and LONG_ANIMATION come from the two callback values, CANCELED from the
         * cancel action, and NOT_ENDED is the initial value and the value after a start or a
         * stale-state reset.
         */
        MOTIF_ANIMATION,
        LONG_ANIMATION,
        NOT_ENDED,
        CANCELED
    }
    
    /**
     * STARTED is set only by a start broadcast carrying effect id 1 or 8; a motif end, a cancel,
     * or the 10 second reset returns it to NOT_STARTED.
     */
    public static enum StartState {
        STARTED,
        NOT_STARTED
    }

    BezelEffectState(Context ctx) {
        context = ctx;
    }

    /**
     * ベゼルエフェクト.充電設定を取得
     */
    private boolean isChargeEffectEnabled() {
        // Only the string "1" counts as on; if the settings wrapper class can't be loaded at run
        // time, the error is swallowed and the effect counts as off.
        try {
            return SettingsWrapper.getStringSetting(context.getContentResolver(), "display_edge_effect_charge").equals("1");
        } catch (NoClassDefFoundError error) {
        }
        return false;
    }

    /**
     * ベゼルエフェクト.設定を取得
     */
    private boolean isEffectEnabled() {
        // Master switch, read the same way: only "1" means on, and a missing wrapper class means
        // off.
        try {
            return SettingsWrapper.getStringSetting(context.getContentResolver(), "display_edge_effect").equals("1");
        } catch (NoClassDefFoundError error) {
        }
        return false;
    }

    /**
     * ベゼルエフェクト.パターンを取得
     */
    private boolean isEdgePatternAllowed() {
        try {
            // Every pattern value except "3" is allowed; a missing wrapper class still yields
            // false.
            if (SettingsWrapper.getStringSetting(context.getContentResolver(), "display_edge_effect_pattern").equals("3")) {
                return false;
            }
            return true;
        } catch (NoClassDefFoundError error) {
        }
        return false;
    }

    /**
     * エフェクトが有効かどうかをチェックする
     */
    boolean isEffectAllowed(EffectTrigger effectTrigger) {
        // The master setting is checked first, so when it is off neither trigger passes. LCD_ON
        // then depends on the pattern setting and CHARGE on the charge setting; a null trigger
        // falls through to false.
        if (!isEffectEnabled()) {
            return false;
        }
        if (effectTrigger == EffectTrigger.LCD_ON) {
            if (isEdgePatternAllowed()) {
                return true;
            }
        } else if (effectTrigger == EffectTrigger.CHARGE && isChargeEffectEnabled()) {
            return true;
        }
        return false;
    }

    /**
     * ベゼルエフェクト通知の受信を開始
     */
    synchronized void registerReceiver() {
        // Registers only when not already registered. The application context keeps the
        // registration from being tied to the context passed in, and RECEIVER_EXPORTED lets
        // broadcasts sent from other apps reach it.
        if (receiver == null) {
            DebugLog.logInfo("DisneyEffectState", "DisneyEffect registerStart");
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("jp.co.welrirel.android.view.BezelEffect.START_EFFECT");
            intentFilter.addAction("jp.co.welrirel.android.view.BezelEffect.CALLBACK_EFFECT");
            intentFilter.addAction("jp.co.welrirel.android.view.BezelEffect.CANCEL_EFFECT");
            receiver = new EffectReceiver();
            context.getApplicationContext().registerReceiver(receiver, intentFilter, Context.RECEIVER_EXPORTED);
        }
    }

    /**
     * ベゼルエフェクト通知の受信を終了
     */
    synchronized void unregisterReceiver() {
        if (receiver != null) {
            // Unregisters from the same application context used for registration; nulling the
            // field lets a later registerReceiver register again.
            context.getApplicationContext().unregisterReceiver(receiver);
            receiver = null;
        }

    }

    /**
     * 終了状態を最大maxmsミリ秒待って返す。10秒より前の終了状態はリセットする
     */
    EndState waitForEndState(long maxms) {
        // An end older than 10 seconds is forgotten before waiting, so a result left from an
        // earlier effect isn't returned; while endTime is still -1 this reset always happens.
        if (System.currentTimeMillis() > endTime + 10000L) {
            endState = EndState.NOT_ENDED;
        }
        // A zero wait returns the possibly reset state at once; a negative one also returns at
        // once, because the loop condition fails.
        if (maxms == 0L) {
            return endState;
        } else {
            long starttimes = System.currentTimeMillis();

            // Polls every 300 ms until a MOTIF_ANIMATION or LONG_ANIMATION end or the deadline;
            // CANCELED doesn't stop the loop. With maxms 1000 the checks fall near 0, 300, 600 and
            // 900 ms, and the call returns around 1200 ms.
            while (System.currentTimeMillis() < starttimes + maxms
                    && endState != EndState.MOTIF_ANIMATION && endState != EndState.LONG_ANIMATION) {
                try {
                    Thread.sleep(300L);
                } catch (InterruptedException interruptedexception) {
                    // An interrupt ends the wait early and returns whatever state is current.
                    break;
                }
            }

            return endState;
        }
    }

    /**
     * 開始状態を最大maxmsミリ秒待って返す。10秒より前の開始状態はリセットする
     */
    StartState waitForStartState(long maxms) {
        // Same 10 second staleness rule as for the end state, applied to the last start.
        if (System.currentTimeMillis() > startTime + 10000L) {
            startState = StartState.NOT_STARTED;
        }
        if (maxms == 0L) {
            return startState;
        } else {
            long starttimes = System.currentTimeMillis();
            // Polls every 300 ms until STARTED or the deadline, so the result can be NOT_STARTED
            // after a timeout.
            while (System.currentTimeMillis() < starttimes + maxms
                    && startState != StartState.STARTED) {
                try {
                    Thread.sleep(300L);
                } catch (InterruptedException interruptedexception) {
                    break;
                }
            }

            return startState;
        }
    }

    /**
     * Registered by registerReceiver; maps the three effect actions onto the shared state fields.
     */
    class EffectReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            //エフェクトが開始された後
            if (action.equals("jp.co.welrirel.android.view.BezelEffect.START_EFFECT")) {
                int effectId = intent.getIntExtra("effect_id", -1);
                // Other effect ids are ignored. A new start clears any previous end result, so a
                // later waitForEndState waits for this effect's own end.
                if (effectId == 1 || effectId == 8) {
                    DebugLog.debugLog("DisneyEffectState", "startDisneyEffect");
                    startState = StartState.STARTED;
                    endState = EndState.NOT_ENDED;
                    startTime = System.currentTimeMillis();
                }
            //エフェクトが終了された後
            } else if (action.equals("jp.co.welrirel.android.view.BezelEffect.CALLBACK_EFFECT")) {
                String callback = intent.getStringExtra("effect_callback");
                // A "motif_end" callback ends the effect and clears the start flag; "end" records
                // the long ending but leaves startState as it is. Other callback values change
                // nothing.
                if ("motif_end".equals(callback)) {
                    DebugLog.debugLog("DisneyEffectState", "endShortDisneyEffect");
                    endState = EndState.MOTIF_ANIMATION;
                    startState = StartState.NOT_STARTED;
                    endTime = System.currentTimeMillis();
                } else if ("end".equals(callback)) {
                    DebugLog.debugLog("DisneyEffectState", "endLongDisneyEffect");
                    endState = EndState.LONG_ANIMATION;
                    endTime = System.currentTimeMillis();
                }
            } else if (action.equals("jp.co.welrirel.android.view.BezelEffect.CANCEL_EFFECT")) {
                DebugLog.debugLog("DisneyEffectState", "endLongDisneyEffect");
                // Cancel sets both states and the end time, so the 10 second reset applies to it
                // as well.
                endState = EndState.CANCELED;
                startState = StartState.NOT_STARTED;
                endTime = System.currentTimeMillis();
            }
        }
    }
}
