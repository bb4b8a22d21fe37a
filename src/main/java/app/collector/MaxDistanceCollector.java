/*
 * Publishes one number variable, MaxDistanceToHome, from the distance history's "Distance" record
 * for the current time. Each load queries the database again, and when no record is found the
 * variable is set to null.
 */
package app.collector;

import android.content.Context;

import app.db.DistanceHistoryDb;
import jp.co.welrirel.android.environment.db.data.MostFarVisitData;

/**
 * Today's greatest distance from home, the daily "Distance" record of the most-far-visit catcher.
 */
class MaxDistanceCollector extends AbstractDataCollector {

    private final Context context;

    MaxDistanceCollector(Context context) {
        this.context = context;
        addVariable(ValueType.Number, "MaxDistanceToHome");
    }

    @Override
    void loadVariable(String key, String... args) {
        MostFarVisitData data = DistanceHistoryDb.getDailyVisit(context, "Distance", System.currentTimeMillis());
        putNumber("MaxDistanceToHome", data == null ? null : (float) data.getValue());
    }
}
