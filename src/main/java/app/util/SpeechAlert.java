package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.speech.tts.TextToSpeech;

public abstract class SpeechAlert {

  private static AudioManager audioManager;

  private static TextToSpeech tts;
  private static SharedPreferences preferences;

  private static boolean enabled;
  private static boolean ready;

  public static void init(Context context) {
  }

  private static boolean isSilentMode() {
    int ringerMode = audioManager.getRingerMode();
    return ringerMode == AudioManager.RINGER_MODE_SILENT
        || ringerMode == AudioManager.RINGER_MODE_VIBRATE;
  }

  public static synchronized void speak(String message) {

    // Returns at once unless both ready and enabled. Each accepted call starts its own thread.
    if (!ready || !enabled) {
      return;
    }

    Thread t = new Thread("SpeakLog") {
      public void run() {

        // Silent or vibrate ringer mode skips both the tone and the speech.
        if (isSilentMode()) {
          return;
        }

        // ビープ音。マナーモード時に鳴らさない。
        new ToneGenerator(AudioManager.STREAM_ALARM, 100).startTone(27);
        // The pause lets the tone play before speech. If interrupted, the speech still follows.
        try {
          Thread.sleep(500L);
        } catch (InterruptedException e) {
        }

        // 音声メッセージ。
        tts.speak(message, TextToSpeech.QUEUE_ADD, null);
      }
    };
    t.start();
  }

  public static synchronized void setEnabled(boolean enable) {
    enabled = enable;

    // Persisted under the key "enable".
    SharedPreferences.Editor editor = preferences.edit();
    editor.putBoolean("enable", enable);
    editor.apply();
  }

  public static synchronized boolean isEnabled() {
    return enabled;
  }
}
