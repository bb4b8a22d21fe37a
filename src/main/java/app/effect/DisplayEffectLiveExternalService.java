/*
 * Forwards start and stop requests as messages to a shared gadget viewer connection, each with a
 * Bundle of parameters. Start, stop and immediate stop use message codes 40, 41 and 42, and every
 * message carries the mode's numeric value as its type. The three methods are synchronized on the
 * instance, so calls from different threads send whole messages one at a time.
 */
package app.effect;

import app.device.GadgetViewerConnection;
import app.device.LockScreenState;
import app.device2.BuildCheck;
import app.deck4.DeckManager;
import app.character.ScenarioConfig;

import app.util.DebugLog;

import emo.percent.EmoPercentCalculator;

import jp.co.welrirel.android.emopar.brain.character.CharacterRepositoryProvider;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class DisplayEffectLiveExternalService implements DisplayEffectBackend {

    // CONST
    private final Context context;
    private final GadgetViewerConnection service;
    private final DisplayEffectController.EffectType mode;

    public DisplayEffectLiveExternalService(Context c, DisplayEffectController.EffectType type) {
        this.service = GadgetViewerConnection.getInstance(c);
        this.mode = type;
        this.context = c;
    }

    @Override
    public synchronized void stopEffectImmediately(boolean b) {
        DebugLog.debugLog("DisplayEffectLiveExternalService", "stopEffectImmediately");
        Bundle bundle = new Bundle();
        bundle.putBoolean("PARAM_SYNC", b);
        bundle.putInt("PARAM_TYPE", mode.getValue());
        // The message has no target handler; the bundle travels as its obj for the connection to
        // deliver.
        service.sendMessage(Message.obtain((Handler) null, 42, bundle));
    }

    @Override
    public synchronized void startEffect(int i, String s, boolean b) {
        // Sends nothing while BuildCheck.isDisabled() is true.
        if (!BuildCheck.isDisabled()) {
            // A type-1 request is dropped while isLockScreenInactive reports true; other types
            // pass whatever the lock state.
            if (i != 1 || !LockScreenState.isLockScreenInactive(context)) {
                DebugLog.debugLog("DisplayEffectLiveExternalService", "startEffect");
                Bundle bundle = new Bundle();
                bundle.putInt("PARAM_EFFECTTYPE", i);

                // A null name becomes "general" before the deck lookup, so a null request is sent
                // as the deck's alternate for "general" when one exists.
                String effectName = s != null ? s : "general";
                String resolved = DeckManager.getInstance(context).getActiveDeck().getAlternate(effectName);
                // The deck's name replaces the requested one unless it is null or the requested
                // name contains "valvavio".
                effectName = resolved != null && !effectName.contains("valvavio")
                        ? resolved
                        : effectName;

                bundle.putString("PARAM_EFFECTNAME", effectName);
                bundle.putBoolean("PARAM_INSETTING", b);
                bundle.putInt("PARAM_TYPE", mode.getValue());
                ScenarioConfig current = CharacterRepositoryProvider.getInstance(context).getCurrentCharacter();
                // The character name is null when no current character is set.
                bundle.putString("PARAM_CHARNAME", current != null ? current.getName() : null);
                // Type-1 requests carry no emotion percent; other types compute it for the current
                // time.
                if (i != 1) {
                    EmoPercentCalculator calc = new EmoPercentCalculator(context);
                    int percent = calc.getPercent(System.currentTimeMillis());
                    bundle.putInt("PARAM_EMOPERCENT", percent);
                }
                service.sendMessage(Message.obtain((Handler) null, 40, bundle));
            } else {
                DebugLog.debugLog("DisplayEffectLiveExternalService", "disabling Gadget Effect (by setting)");
            }
        } else {
            DebugLog.debugLog("DisplayEffectLiveExternalService", "disabling Effect");
        }
    }

    @Override
    public synchronized void stopEffect() {
        DebugLog.debugLog("DisplayEffectLiveExternalService", "stopEffect");
        Bundle bundle = new Bundle();
        bundle.putInt("PARAM_TYPE", mode.getValue());
        service.sendMessage(Message.obtain((Handler) null, 41, bundle));
    }
}
