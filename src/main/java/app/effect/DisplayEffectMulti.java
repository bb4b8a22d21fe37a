package app.effect;

import android.content.Context;
import android.os.Handler;

import app.util.DebugLog;

/**
 * Alternates one effect sequence between a main and a sub controller. State is 0 before the first
 * show, 1 while main shows, 2 while sub shows, and -1 after stop.
 */
public class DisplayEffectMulti {

    // DATA
    private DisplayEffectController mainEffect;
    private DisplayEffectController subEffect;
    private Handler handler;

    // STATE
    private int state = 0;

    public DisplayEffectMulti(Context context, boolean b, Handler h) {
        this.mainEffect = new DisplayEffectController(context, b, DisplayEffectController.EffectType.MULTI_MAIN);
        this.subEffect = new DisplayEffectController(context, b, DisplayEffectController.EffectType.MULTI_SUB);
        this.handler = h;
    }

    private void startEffectDirect(String s, boolean b) {
        startEffect(s, b);
    }

    private void startEffect(String s, boolean b) {
        DebugLog.debugLog("DisplayEffectMulti", "startEffect() effectName=" + s + ", status=" + state);
        // Without a handler nothing is shown and no stop is scheduled.
        if (handler != null) {

            if (state == 0) {
                mainEffect.showEffectTyped(s, b);
                state = 1;

            } else if (state == 1) {
                subEffect.showEffectTyped(s, b);
                state = 2;

            } else if (state == 2) {
                mainEffect.showEffectTyped(s, b);
                state = 1;
            }

            handler.postDelayed(() -> this.stopDelay(), 200);
        }
    }

    private void stopDelay() {
        DebugLog.debugLog("DisplayEffectMulti", "stopDelay() status=" + state);

        switch (state) {
            // After stop, a later start shows nothing, and its delayed stop calls stop again.
            case -1:
                stop();
                break;

            case 1:
                // The main effect is now showing, so the sub effect started before it is stopped.
                subEffect.stopEffectImmediately(false);
                break;

            case 2:
                // The sub effect is now showing, so the main effect started before it is stopped.
                mainEffect.stopEffectImmediately(false);
                break;
        }
    }

    public void startEffects(String[] effectNames, long[] delays, boolean withAudio) {
        // Mismatched arrays are rejected before anything is posted.
        if (effectNames.length != delays.length) {
            DebugLog.debugLog("DisplayEffectMulti", "startEffect() length is not equal");
            return;
        }

        if (handler != null) {
            for (int i = 0; i < effectNames.length; i++) {
                String string = effectNames[i];
                // Each delay is measured from this call, not from the previous effect.
                handler.postDelayed(() -> this.startEffectDirect(string, withAudio), delays[i]);
            }

            // Runs before any posted start, so the first start always uses the main controller.
            state = 0;
        }
    }

    /**
     * Pending posted starts are not cancelled. While the state stays -1 they show nothing.
     */
    public void stop() {
        DebugLog.debugLog("DisplayEffectMulti", "stop()");
        mainEffect.stopEffectImmediately(false);
        subEffect.stopEffectImmediately(false);
        state = -1;
    }
}
