/*
 * Contract each display effect backend implements to start an effect by type, name and setting
 * flag, or to stop it.
 */
package app.effect;

public interface DisplayEffectBackend {

    void stopEffectImmediately(boolean b);

    void startEffect(int i, String s, boolean b);

    void stopEffect();
}
