/*
 * Turns the speech-recognition word and fail count kept in AppPreferences into one String, one
 * Boolean and one Number variable, each stored under the name plus the option arguments.
 */
package app.collector;

import settings.AppPreferences;

public class SpeechCollector extends AbstractDataCollector {

    public SpeechCollector() {
        addVariable(ValueType.String, "GoogleWord");
        addVariable(ValueType.Boolean, "GoogleRecognizeSuccess");
        addVariable(ValueType.Number, "GoogleRecognizeFailCount");
    }

    @Override
    void loadVariable(String key, String... option) {
        AppPreferences p = AppPreferences.getInstance();
        switch (key) {
            case "GoogleWord": {
                String value = p.getString("KeySpeechRecognizeWord");
                if (value != null && !value.isEmpty()) {
                    // "住居 場所" -> "住居の場所"に変換処理
                    if (value.endsWith(" 場所")) {
                        // replace rewrites every occurrence of the pattern, not only the trailing
                        // one, and only the first matching suffix in this chain is rewritten.
                        value = value.replace(" 場所", "の" + "場所");
                    } else if (value.endsWith(" 時期")) {
                        value = value.replace(" 時期", "の" + "時期");
                    } else if (value.endsWith(" 距離")) {
                        value = value.replace(" 距離", "までの" + "距離");
                    } else if (value.endsWith(" 行き方")) {
                        value = value.replace(" 行き方", "への" + "行き方");
                    }
                }
                // A null word is stored as null and reads as NullDataException; an empty word is
                // stored and returned as empty.
                putString(key, value, option);
                break;
            }
            case "GoogleRecognizeSuccess": {
                String word = p.getString("KeySpeechRecognizeWord");
                boolean value = false;
                // True exactly when the stored word is non-null and non-empty.
                if (word != null && !word.isEmpty()) {
                    value = true;
                }
                putBoolean(key, value, option);
                break;
            }
            case "GoogleRecognizeFailCount": {
                // The preference value is cast to float before it is stored.
                putNumber(key, (float)p.getNumber("KeySpeechRecognizeFailCount"), option);
                break;
            }
        }
    }
}
