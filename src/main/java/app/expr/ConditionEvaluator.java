package app.expr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.collector.DataCollector;

/**
 * Evaluates a scenario condition such as "${BatteryLevel} ge 50 and ${InHome} eq true": tokens
 * are separated by spaces and ${...} lookups are read from the given collector.
 */
public abstract class ConditionEvaluator {

    public static boolean evaluate(String condition, DataCollector store) throws ParseException2 {
        List tokens = new ArrayList(Arrays.asList(condition.trim().split("\\s+")));
        Variables.getInstance().setStore(store);
        LogicalExpression expression = new LogicalExpression();
        expression.parse(tokens);
        return expression.evaluate();
    }
}
