/*
 * Picks one backend when constructed and forwards effect requests to it. Every show method goes
 * through dispatch, which checks the display-effect preference and package suspension before
 * starting the backend with a numeric effect type and the fixed inSetting flag. The active flag is
 * set only when a request reaches the backend, and either stop call clears it.
 */
package app.effect;

import app.device.SpeakAudioVisualizer;
import app.device.SuspendedPackageKt;
import settings.AppPreferences;

import android.content.Context;

public class DisplayEffectController {

    // DATA
    private Context context;
    private boolean inSetting = false;
    private DisplayEffectBackend backend;
    private boolean active = false;

    // CONST
    public static enum EffectType {
        /**
         * The external-service backend sends these values as its type parameter; the internal
         * backend never receives the type.
         */
        SINGLE(0),
        MULTI_MAIN(1),
        MULTI_SUB(2);

        private final int value;

        EffectType(int v) {
            value = v;
        }

        int getValue() {
            return value;
        }
    }

    // ctor
    public DisplayEffectController(Context c) {
        this(c, false);
    }

    public DisplayEffectController(Context c, boolean b) {
        this(c, b, EffectType.SINGLE);
    }

    public DisplayEffectController(Context c, boolean b, boolean internal) {
        this(c, b, EffectType.SINGLE, internal);
    }

    public DisplayEffectController(Context c, boolean b, EffectType type) {
        this(c, b, type, false);
    }

    /**
     * When internal is true, the local-broadcast backend is used and type is dropped; otherwise
     * the external-service backend keeps it. The shorter constructors default to inSetting false,
     * SINGLE and external.
     */
    public DisplayEffectController(Context c, boolean b, EffectType type, boolean internal) {
        this.context = c;
        if (internal) {
            backend = new DisplayEffectLiveInternal(c);
            this.inSetting = b;
        } else {
            backend = new DisplayEffectLiveExternalService(c, type);
            this.inSetting = b;
        }
    }

    /**
     * Starts nothing, and leaves active unchanged, when the preference is off (it defaults to on)
     * or the package is suspended.
     */
    private void dispatch(int i, String s) {
        AppPreferences appPrefs = AppPreferences.getInstance();
        boolean prefEnabled = appPrefs.getBoolean("KeyEnableDisplayEffect", true);
        if (prefEnabled) {
            if (!SuspendedPackageKt.isPackageSuspended(context)) {
                backend.startEffect(i, s, inSetting);
                active = true;
            }
        }
    }

    public boolean isActive() {
        return active;
    }

    public void showSpecialEffect(String s) {
        dispatch(4, s);
    }

    public void showEffect(String s) {
        dispatch(1, s);
    }

    public void showDefaultEffect() {
        showEffectTyped(null, true);
    }

    /**
     * Type 2 needs both the flag and record-audio permission; otherwise the type is 3. For
     * example, flag true without the permission gives 3.
     */
    public void showEffectTyped(String s, boolean b) {
        dispatch(b && SpeakAudioVisualizer.hasRecordAudioPermission(context) ? 2 : 3, s);
    }

    public void stopEffect() {
        backend.stopEffect();
        active = false;
    }

    public void stopEffectImmediately(boolean b) {
        backend.stopEffectImmediately(b);
        active = false;
    }
}
