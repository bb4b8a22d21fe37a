/*
 * Exposes four string variables, each bound to one AppPreferences key and read from it at request
 * time.
 */
package app.collector;

import settings.AppPreferences;

public class DebugCollector extends AbstractDataCollector {

    DebugCollector() {
        addVariable(ValueType.String, "DebugSpeakContents");
        addVariable(ValueType.String, "DebugSpeakContentsEmo");
        addVariable(ValueType.String, "DebugDisplayContents");
        addVariable(ValueType.String, "DebugDisplayContentsEmo");
    }

    /**
     * Writes the stored preference string unchanged, so the variable holds whatever value is
     * present at the moment of the call.
     */
    private void updateDebugText(String variableName, String prefsKey) {
        String value = AppPreferences.getInstance().getString(prefsKey);
        putString(variableName, value);
    }

    @Override
    void loadVariable(String key, String... options) {
        if (key == null) {
            return;
        }

        // Each case passes its own key as the variable name. Any key other than these four writes
        // nothing.
        switch (key) {
            case "DebugSpeakContents":
                updateDebugText(key, "DEBUG_SPEECH");
                break;

            case "DebugSpeakContentsEmo":
                updateDebugText(key, "DEBUG_SPEECH_EMO");
                break;

            case "DebugDisplayContents":
                updateDebugText(key, "DEBUG_DISPLAY_STRING");
                break;

            case "DebugDisplayContentsEmo":
                updateDebugText(key, "DEBUG_DISPLAY_STRING_EMO");
                break;
        }
    }
}
