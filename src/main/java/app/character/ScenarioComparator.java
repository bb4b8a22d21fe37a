/*
 * Orders ScenarioConfig objects so that primary configs come first. Between two primaries, one
 * without a secondaryName comes before one that has it. All other pairs compare as equal, so a
 * stable sort keeps their input order.
 */
package app.character;

import java.io.Serializable;
import java.util.Comparator;

public class ScenarioComparator implements Comparator, Serializable {
    public int compareScenarios(ScenarioConfig scenarioConfig, ScenarioConfig scenarioConfig2) {
        int i;
        boolean isPrimary = scenarioConfig.isPrimary();
        boolean isPrimary2 = scenarioConfig2.isPrimary();
        if (isPrimary && isPrimary2) {
            String secondaryName = scenarioConfig.getSecondaryName();
            String secondaryName2 = scenarioConfig2.getSecondaryName();
            if (secondaryName == null && secondaryName2 == null) {
                i = 0;
            } else if (secondaryName == null || secondaryName2 == null) {
                // For example, a first name of null and a second of "x" give -1, so the first
                // config sorts earlier.
                i = secondaryName != null ? 1 : -1;
            } else {
                i = 0;
            }
        } else if (isPrimary || isPrimary2) {
            i = isPrimary ? -1 : 1;
        } else {
            i = 0;
        }
        return i;
    }

    @Override // java.util.Comparator
    public int compare(Object obj, Object obj2) {
        // Arguments that are not ScenarioConfig throw ClassCastException.
        return compareScenarios((ScenarioConfig) obj, (ScenarioConfig) obj2);
    }
}
