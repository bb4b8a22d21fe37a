package app.collector;

import settings.AppPreferences;

/**
 * The latest most-far-visit record that MostFarVisitPlanner stores: its type ("Distance",
 * "Dir-n" ...), period, value and the difference to the record it beat.
 */
class MostFarVisitCollector extends AbstractDataCollector {

    MostFarVisitCollector() {
        addVariable(ValueType.String, "MostFarVisitType");
        addVariable(ValueType.String, "MostFarVisitPeriod");
        addVariable(ValueType.Number, "MostFarVisitValue");
        addVariable(ValueType.Number, "MostFarVisitValueDiff");
    }

    @Override
    void loadVariable(String key, String... args) {
        AppPreferences prefs = AppPreferences.getInstance();
        String type = prefs.getString("MostFarVisit_TYPE");
        putString("MostFarVisitType", type);
        putString("MostFarVisitPeriod", prefs.getString("MostFarVisit_PERIOD"));
        // The planner stores nulls and zeros when there is no record; the numbers are then null.
        putNumber("MostFarVisitValue", type == null ? null : (float) prefs.getDouble("MostFarVisit_VALUE"));
        putNumber("MostFarVisitValueDiff", type == null ? null : (float) prefs.getDouble("MostFarVisit_VALUE_DIFF"));
    }
}
