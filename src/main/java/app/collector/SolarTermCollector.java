/*
 * Provides the name of the current seasonal term as the Zassetsu string. A non-null debug
 * preference value takes priority and is written unchanged. Otherwise the term for the current
 * time comes from SeasonalCalendar, and null is written when no term covers that time.
 */
package app.collector;

import app.seasons.SeasonalCalendar;
import app.seasons.SeasonalTerm;
import settings.AppPreferences;

public class SolarTermCollector extends AbstractDataCollector {
    SolarTermCollector() {
        addVariable(ValueType.String, "Zassetsu");
    }

    private void sendSolarTermName() {
        // 雑節名の取得
        final AppPreferences preferences = AppPreferences.getInstance();
        final String testValue = preferences.getString("DebugKeySolarTermName");
        if (testValue != null) {
            putString("Zassetsu", testValue);
            return;
        }

        // Uses the wall-clock time of the request, so the answer changes as the system clock
        // crosses a term boundary.
        final SeasonalTerm solarTerm = SeasonalCalendar.termForMillis(System.currentTimeMillis());
        if (solarTerm == null) {
            putString("Zassetsu", null);
        } else {
            putString("Zassetsu", solarTerm.getName());
        }
    }

    @Override
    void loadVariable(final String pluginId, final String... opts) {
        if (pluginId.equals("Zassetsu")) {
            sendSolarTermName();
        }
    }
}
