/*
 * Reads the stored trend word reading from AppPreferences and replaces each whitespace character
 * lying between two katakana with a pause tag, storing the result as GoogleTrendWordRead; a null
 * word is stored as null.
 */
package app.collector;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import settings.AppPreferences;

class KanaSpaceCollector extends AbstractDataCollector {
    /**
     * Lookbehind and lookahead keep the katakana themselves, so "アイ ウエ" becomes "アイ", the tag,
     * then "ウエ".
     */
    private static final Pattern kanaSpacePattern = Pattern.compile("(?<=[ァ-ヶ])\\s(?=[ァ-ヶ])");

    KanaSpaceCollector() {
        addVariable(ValueType.String, "GoogleTrendWordRead");
    }

    @Override
    void loadVariable(String name, String... options) {
        if ("GoogleTrendWordRead".equals(name)) {
            String word = AppPreferences.getInstance().getString("GoogleTrendWordKanaKey");
            if (word != null) {
                Matcher matcher = kanaSpacePattern.matcher(word);
                if (matcher.find()) {
                    word = matcher.replaceAll("<vtml_pause time=\"500\"/>");
                }
            }
            putString(name, word);
        }
    }
}
