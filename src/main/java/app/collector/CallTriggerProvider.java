/*
 * Exposes the caller name and talk count stored in AppPreferences. The two static key lists decide
 * both which type each variable is registered with and how loadVariable dispatches it. A string
 * key also needs its own branch in loadVariable to produce a value. The caller name is stripped of
 * spaces, tabs and newlines and then passed through hiragana-to-katakana conversion.
 */
package app.collector;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.util.JapaneseText;
import settings.AppPreferences;

/**
 * 伝言再生変数群
 *
 */
public class CallTriggerProvider extends AbstractDataCollector {

    /** 文字列型変数のキー */
    private static final List stringKeys = new ArrayList();

    /** 数値型変数のキー */
    private static final List numberKeys = new ArrayList();

    static {
        // The lists are filled once when the class loads, before any constructor can iterate them.
        stringKeys.add("CallTriggerCallerName");
        numberKeys.add("CallTriggerTalkCount");
    }

    /**
     * 文字列から空白、タブ、改行を削除するメソッド
     * @param aStr 入力文字列
     * @return 削除済文字列
     */
    private static String stripWhitespace(String aStr){

        if (aStr == null) {
            return null;
        }

        // Only ' ', '\n' and '\t' are dropped; '\r' and full-width spaces stay, e.g. "a b\tc"
        // becomes "abc".
        StringBuilder buffer = new StringBuilder(aStr.length());
        for (int loop = 0; loop < aStr.length(); loop++) {
            //if文の中の（ 空白／改行／タブ ）
            if ( (aStr.charAt(loop) != ' ') && (aStr.charAt(loop) != '\n') && (aStr.charAt(loop) != '\t') ) {
                buffer.append(aStr.charAt(loop));
            }
        }
        return buffer.toString();
    }

    /**
     *
     * 　コンストラクタ                                    <br>
     *
     */
    CallTriggerProvider() {
        for (Iterator ite = stringKeys.iterator(); ite.hasNext();) {
            addVariable(ValueType.String, (String) ite.next());
        }

        for(Iterator ite = numberKeys.iterator(); ite.hasNext();){
            addVariable(ValueType.Number, (String) ite.next());
        }
    }

    /**
     * 
     * <pre>
     * 
     *    LoadVariable（伝言再生変数群の更新）
     * 
     * </pre>
     * 
     * @param variableName変数名
     * 
     * 
     */
    @Override
    void loadVariable(String variableName, String... options) {

        AppPreferences appPref = AppPreferences.getInstance();

        if(numberKeys.contains(variableName)) {
            // The stored int is widened to float for the numeric variable.
            int value = appPref.getInt(variableName);
            putNumber(variableName, (float)value);
        } else if(stringKeys.contains(variableName)) {
            if("CallTriggerCallerName".equals(variableName)){
                String str = stripWhitespace(appPref.getString(variableName));
                String text = JapaneseText.hiraganaToKatakana(str);

                // The check runs after stripping and conversion, so only an exact "Unknown" is
                // turned into null.
                if("Unknown".equals(text))
                    text = null;
                putString(variableName, text);
            }
        }
    }
}
