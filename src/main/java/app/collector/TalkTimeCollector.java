/*
 * Exposes talk-time values from AppPreferences, using each variable name directly as the
 * preference key. The two static key lists drive both registration in the constructor and dispatch
 * in loadVariable, which stores values under the bare name and ignores options.
 */
package app.collector;

import java.util.ArrayList;
import java.util.List;

import app.util.JapaneseText;
import settings.AppPreferences;

public class TalkTimeCollector extends AbstractDataCollector {
    private static final List stringKeys = new ArrayList();
    static {
        stringKeys.add("HangupTriggerTalkTimeMinutes");
        stringKeys.add("HangupTriggerTalkTimeSeconds");
    }
    private static final List numberKeys = new ArrayList();
    static {
        numberKeys.add("HangupTriggerTalkTime");
    }

    TalkTimeCollector() {
        for (Object key : stringKeys) {
            addVariable(ValueType.String, (String)key);
        }
        for (Object key : numberKeys) {
            addVariable(ValueType.Number, (String)key);
        }
    }

    /**
     * Removes only ASCII spaces, newlines and tabs, e.g. "1 2" becomes "12"; other whitespace such
     * as carriage returns stays, and null returns null.
     */
    private static String removeWhitespace(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder result = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c != ' ') && (c != '\n') && (c != '\t')) {
                result.append(text.charAt(i));
            }
        }
        return result.toString();
    }

    @Override
    void loadVariable(String key, String... option) {
        AppPreferences p = AppPreferences.getInstance();
        if (numberKeys.contains(key)) {
            putNumber(key, (float)p.getNumber(key));
        } else if (stringKeys.contains(key)) {
            // Whitespace is removed before the hiragana-to-katakana conversion.
            putString(key, JapaneseText.hiraganaToKatakana(removeWhitespace(p.getString(key))));
        }
    }

}
