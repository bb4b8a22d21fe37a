/*
 * Fills "${...}" placeholders in scenario text with values from a DataCollector. insertVariables
 * finds each placeholder and passes it to resolveVariable. resolveVariable uses parseVariables to
 * split it into a variable name and key arguments, then reads the value according to the
 * collector's type for that name. A single unresolved placeholder makes the whole text null.
 */
package app.speech;

import app.collector.CollectorException;
import app.collector.DataCollector;
import app.collector.DataProviderException;
import app.collector.ValueType;

import app.util.DebugLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class ScenarioUtil {

    private static String resolveVariable(String variable, DataCollector collector) {
        try {
            List varDetail = parseVariables(variable);
            String name = (String) varDetail.remove(0);
            String[] key = (String[]) varDetail.toArray(new String[varDetail.size()]);
            ValueType type = collector.getType(name);
            String value;

            // A type other than these three ends in null, and so do collector errors.
            if (type == ValueType.Boolean) {
                boolean isSuc = collector.getBoolean(name, key);

                value = String.valueOf(isSuc);
                return value;
            } else if (type == ValueType.Number) {
                float num = collector.getNumber(name, key);
                // Whole numbers lose the fraction, so 3.0 gives "3" while 2.5 gives "2.5".
                value = Math.floor(num) == num ? String.valueOf((int) num) : String.valueOf(num);
                return value;
            } else if (type == ValueType.String) {
                String text = collector.getString(name, key);

                // A null string comes back as the four letters "null".
                return String.valueOf(text);
            }
        } catch (DataProviderException e) {
            DebugLog.logErrorWithStack("ScenarioUtil", "getContentsValue:Unknown variable " + variable, e);
        } catch (CollectorException e2) {
            DebugLog.logError("ScenarioUtil", "getContentsValue:Invalid data " + variable + " " + e2.toString());
        }
        return null;
    }

    // Splits "${name(arg1,arg2)}" into name followed by its arguments
    private static List parseVariables(String varName) {
        List varDetail = new ArrayList();
        Matcher matcherVarFull = Pattern.compile("\\$\\{(.*?)\\}").matcher(varName);
        if (matcherVarFull.find()) {
            Matcher matcherVarName = Pattern.compile("^(.*)\\((.*?)\\)$").matcher(matcherVarFull.group(1));
            if (matcherVarName.find()) {
                varDetail.add(matcherVarName.group(1));
                // Example: "${score(a,b)}" gives ["score", "a", "b"]. "${x()}" gives ["x", ""],
                // since splitting an empty string yields one empty element.
                Collections.addAll(varDetail, matcherVarName.group(2).split(","));
            } else {
                varDetail.add(matcherVarFull.group(1));
            }
        }
        return varDetail;
    }

    public static String insertVariables(String text, DataCollector collector) {
        if (text == null) {
            return null;
        }
        DebugLog.debugLog("ScenarioUtil", "rawText:" + text);
        Matcher matcher = Pattern.compile("\\$\\{(.*?)\\}").matcher(text);
        // The matcher keeps scanning the original text. A repeated placeholder is resolved again
        // even though replaceAll has already replaced every copy.
        while (matcher.find()) {
            // \Q...\E makes the placeholder match literally, and quoteReplacement stops "$" or "\"
            // in a value from being read as a group reference.
            String regex = "\\Q$" + "{" + matcher.group(1) + "}" + "\\E";
            String value = resolveVariable(matcher.group(0), collector);
            if (value == null) {
                DebugLog.debugLog("ScenarioUtil", "can't get value:" + matcher.group(0));
                return null;
            }
            text = text.replaceAll(regex, Matcher.quoteReplacement(value));
        }
        DebugLog.debugLog("ScenarioUtil", "insertedText:" + text);
        return text;
    }
}
