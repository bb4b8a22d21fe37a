/*
 * Provides today's anniversary name, flower and flower word as string variables. For each key a
 * non-null AppPreferences entry takes precedence; otherwise the value comes from AnniversaryDao
 * using the stored context.
 */
package app.collector;

import android.content.Context;

import app.db.AnniversaryDao;
import settings.AppPreferences;

class AnniversaryVariableCollector extends AbstractDataCollector {

    private Context context;

    AnniversaryVariableCollector(Context context) {
        this.context = context;

        addVariable(ValueType.String, "AnniversaryDay");
        addVariable(ValueType.String, "TodayFlower");
        addVariable(ValueType.String, "TodayFlowerWord");
    }

    @Override
    void loadVariable(String key, String... args) {

        if (key.equals("AnniversaryDay")) {

            // The override for this key is stored under the same name as the variable, unlike the
            // two flower keys below.
            final String debugStr = AppPreferences.getInstance().getString("AnniversaryDay");
            if (debugStr != null) {
                putString("AnniversaryDay", debugStr);
            } else {
                // Whatever the DAO returns is stored, null included.
                putString("AnniversaryDay", AnniversaryDao.getAnniversaryName(this.context));
            }
        } else if (key.equals("TodayFlower")) {

            // The override preference keys are used exactly as spelled; renaming them would stop
            // values saved under these names from being found.
            final String debugStr = AppPreferences.getInstance().getString("degugTodayFlower");
            if (debugStr != null) {
                putString("TodayFlower", debugStr);
            } else {
                putString("TodayFlower", AnniversaryDao.getAnniversaryFName(this.context));
            }
        } else if (key.equals("TodayFlowerWord")) {

            final String debugStr = AppPreferences.getInstance().getString("degugTodayFlowerWord");
            if (debugStr != null) {
                putString("TodayFlowerWord", debugStr);
            } else {
                putString("TodayFlowerWord", AnniversaryDao.getAnniversaryWord(this.context));
            }
        }
    }
}
