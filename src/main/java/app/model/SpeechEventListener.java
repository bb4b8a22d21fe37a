/*
 * Receives progress, text and a completion flag with result map for speech.
 */
package app.model;

import java.util.Map;

public interface SpeechEventListener {
    void onSpeechProgress(String text, int progress);
    void onSpeechText(String text);

    void onSpeechResult(boolean completion, Map result);
}
