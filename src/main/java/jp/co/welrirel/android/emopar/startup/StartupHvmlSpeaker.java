package jp.co.welrirel.android.emopar.startup;

import android.content.Context;

import app.character.ScenarioConfig;
import app.character.TtsSettings;

/**
 * The startup pages' voice engine: speaks the scene lines with the character's TTS voice through
 * TtsSpeaker. The listener's onReady ends each spoken line, onError reports a failed one.
 */
public class StartupHvmlSpeaker extends VoiceEngine {
    /** How long onStart waits for the TTS engine to come up. */
    private static final long INIT_TIMEOUT_MILLIS = 10000;

    private final TtsSpeaker speaker;

    public StartupHvmlSpeaker(Context context, Listener listener) {
        super(context, listener);
        speaker = new TtsSpeaker(context);
        speaker.setEngine(null);
        speaker.setCallback(new TtsSpeaker.SpeechCallback() {
            @Override
            public void onSpeechFinished() {
                if (getListener() != null) {
                    getListener().onReady();
                }
            }

            @Override
            public void onSpeechError() {
                if (getListener() != null) {
                    getListener().onError("SPEECH");
                }
            }
        });
    }

    @Override
    public boolean isAvailable() {
        return speaker.isReady();
    }

    /**
     * Waits on the calling (worker) thread until the TTS engine is initialized or the timeout
     * passes.
     */
    @Override
    public void onStart() {
        long end = System.currentTimeMillis() + INIT_TIMEOUT_MILLIS;
        while (!speaker.isReady() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Takes the scene's rate and pitch from the character's TTS settings.
     */
    @Override
    public void prepare(ScenarioConfig scenario, String scene) {
        TtsSettings settings = scenario != null ? scenario.getSource() : null;
        if (settings != null) {
            speaker.setRate(settings.getRate());
            speaker.setPitch(settings.getPitch());
        }
    }

    @Override
    public void stop() {
        speaker.stop();
    }

    @Override
    public void release() {
        speaker.shutdown();
    }

    @Override
    public boolean speakText(String text, boolean squeezedText) {
        if (!speaker.isReady()) {
            return false;
        }
        speaker.speak(text);
        return true;
    }

    /**
     * The voice follows the scenario handed to prepare; the character and scene names need no
     * setting of their own here.
     */
    @Override
    public void setVoice(String characterName, String sceneName) {
    }
}
