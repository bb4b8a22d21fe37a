/*
 * Plays a start or end sound through one SoundPlayer, and only while enabled, which starts false,
 * so setEnabled(true) must come first. Both stop and release free the player.
 */
package app.effect;

import android.content.Context;

import app.sound.SoundPlayer;

public class SoundEffectController {
    private boolean enabled = false;
    private SoundPlayer engine = null;

    public SoundEffectController(Context c) {
        engine = new SoundPlayer(c, "en");
    }

    /**
     * Replays the start sound under the same enabled check.
     */
    public void update() {
        playStartSound();
    }

    public void playEndSound() {
        if (enabled) {
            engine.play(
                    5,
                    engine.getEndSound()
            );
        }
    }

    public void setEnabled(boolean b) {
        enabled = b;
    }

    public void playStartSound() {
        if (enabled) {
            engine.play(
                    5,
                    engine.getStartSound()
            );
        }
    }

    public void stop() {
        engine.release();
    }

    public void release() {
        engine.release();
    }
}
