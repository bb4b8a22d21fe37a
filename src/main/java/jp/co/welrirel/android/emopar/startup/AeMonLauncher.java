package jp.co.welrirel.android.emopar.startup;

import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;

/**
 * Tells whether the accent page can speak: the device must have a text-to-speech engine.
 */
final class AeMonLauncher {

    private AeMonLauncher() {
    }

    static boolean isUsable(Context context) {
        Intent intent = new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
        return !context.getPackageManager().queryIntentServices(intent, 0).isEmpty();
    }
}
