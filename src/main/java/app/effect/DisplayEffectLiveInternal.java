/*
 * Starts and stops the effect by in-process broadcasts through LocalBroadcastManager. Each start
 * records its intent and send time in static fields that all instances share, and either stop
 * resets them to null and -1.
 */
package app.effect;

import app.deck4.DeckManager;

import app.util.DebugLog;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class DisplayEffectLiveInternal implements DisplayEffectBackend {
    // DATA
    private final Context context;

    // STATE
    public static long startTime = -1L;
    /**
     * Shared by all instances: -1 and null mean no effect has been started since the last stop.
     */
    public static Intent lastIntent = null;

    public DisplayEffectLiveInternal(Context c) {
        this.context = c;
    }

    @Override
    public void stopEffectImmediately(boolean b) {
        DebugLog.debugLog("DisplayEffectLiveInternal", "stopEffectImmediately sync:" + b);
        startTime = -1;
        lastIntent = null;
        Intent i = new Intent("DisplayEffectView_action_stop_effect_immediately");
        // The caller's sync flag goes to receivers unchanged.
        i.putExtra("sync", b);
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    @Override
    public void startEffect(int i, String s, boolean b) {
        DebugLog.debugLog("DisplayEffectLiveInternal", "startEffect effectType:" + i + " effectName:" + s + " inSetting:" + b);
        Intent intent = new Intent("DisplayEffectView_action_start_effect");
        intent.putExtra("effect_type", i);

        if (s == null) {
            s = "general";
        }

        String resolved = DeckManager.getInstance(context).getActiveDeck().getAlternate(s);
        // Keeps the requested name when the deck resolves nothing or the name contains "valvavio".
        // This gives the same result as the external backend.
        String effectName = resolved == null || s.contains("valvavio")
            ? s
            : resolved;
        intent.putExtra("effect_name", effectName);

        intent.putExtra("in_setting", b);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        // Recorded after the send; uptime excludes deep sleep, so it measures elapsed running
        // time, not wall-clock time.
        startTime = SystemClock.uptimeMillis();
        lastIntent = intent;
    }

    @Override
    public void stopEffect() {
        DebugLog.debugLog("DisplayEffectLiveInternal", "stopEffect");
        startTime = -1;
        lastIntent = null;
        Intent i = new Intent("DisplayEffectView_action_stop_effect");
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }
}
