package app.collector;

import settings.AppPreferences;

/**
 * This month's distance from home, its difference to last month and whether it is the highest
 * month, as MostFarVisitMonthPlanner stores them.
 */
class MostFarVisitMonthCollector extends AbstractDataCollector {

    MostFarVisitMonthCollector() {
        addVariable(ValueType.Number, "MostFarVisitMonthDistance");
        addVariable(ValueType.Number, "MostFarVisitMonthDistanceDiff");
        addVariable(ValueType.Boolean, "MostFarVisitMonthIsMax");
    }

    @Override
    void loadVariable(String key, String... args) {
        AppPreferences prefs = AppPreferences.getInstance();
        putNumber("MostFarVisitMonthDistance", (float) prefs.getDouble("MostFarVisitMonthPlanner_KEY_VISIT_DISTANCE_TOTAL_MONTH"));
        putNumber("MostFarVisitMonthDistanceDiff", (float) prefs.getDouble("MostFarVisitMonthPlanner_KEY_VISIT_DISTANCE_DIFF"));
        putBoolean("MostFarVisitMonthIsMax", prefs.getBoolean("MostFarVisitMonthPlanner_KEY_VISIT_DISTANCE_ISMAX"));
    }
}
