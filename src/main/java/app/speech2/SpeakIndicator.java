package app.speech2;

import android.content.Context;

import app.util.DebugLog;

/**
 * Stand-in for the phone maker's speaking indicator (the mark that tells the character is
 * speaking while the screen may be off). Phones without the maker's system library have no such
 * indicator, so show and hide only keep and log the state.
 */
abstract class SpeakIndicator {
    private static boolean shown = false;

    static synchronized void show(Context context) {
        shown = true;
        DebugLog.debugLog("SpeakIndicator", "show");
    }

    static synchronized void hide(Context context) {
        if (shown) {
            DebugLog.debugLog("SpeakIndicator", "hide");
        }
        shown = false;
    }
}
