package app.speech2;

import android.content.Context;

import app.device2.LorroDorManager;

/**
 * Gate of the battery speech that the partial mode (a docked phone that is not fully set up)
 * speaks by default. SpeakActionController starts it when its service starts in partial mode and
 * stops it with the service; battery states are permitted to speak only in between.
 */
class DefaultOnSpeakManager {
    private boolean started = false;

    DefaultOnSpeakManager(Context context, LorroDorManager emopa) {
    }

    synchronized void start() {
        started = true;
    }

    synchronized void stop() {
        started = false;
    }

    synchronized boolean isPermitted(int state) {
        return started;
    }
}
