/*
 * Offers three text utilities whose inputs come only from the options: regex search,
 * katakana-to-hiragana conversion and string length. When an option is missing each stores false
 * or null, always with the options passed along.
 */
package app.collector;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.util.JapaneseText;

public class GrepCollector extends AbstractDataCollector {
    GrepCollector() {
        addVariable(ValueType.Boolean, "GrepMatchWord");
        addVariable(ValueType.String, "ConvertKatakanaToHiragana");
        addVariable(ValueType.Number, "CountStringLength");
    }

    @Override
    void loadVariable(String name, String... options) {
        if ("GrepMatchWord".equals(name)) {
            boolean result = false;
            // options[0] is the text and options[1] the pattern; find() matches anywhere, so text
            // "good morning" with pattern "morn" gives true. An invalid pattern makes
            // Pattern.compile throw.
            if (options.length >= 2) {
                Pattern p = Pattern.compile(options[1]);
                Matcher match = p.matcher(options[0]);
                result = match.find();
            }
            putBoolean(name, result, options);

        } else if ("ConvertKatakanaToHiragana".equals(name)) {
            String result = null;
            if (options.length >= 1) {
                result = JapaneseText.katakanaToHiragana(options[0]);
            }
            putString(name, result, options);

        } else if ("CountStringLength".equals(name)) {
            Float value = null;
            if (options.length >= 1) {
                value = Float.valueOf(options[0].length());
            }
            putNumber(name, value, options);
        }
    }
}
