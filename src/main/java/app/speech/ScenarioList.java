/*
 * Ordered list of parsed scenarios for one category. getScenario indexes it directly, and
 * removeScenario drops the first element equal to the argument.
 */
package app.speech;

import java.util.ArrayList;
import java.util.List;

public class ScenarioList {
    private List scenarios = new ArrayList();
    private String name;

    ScenarioList(String name) {
        this.name = name;
    }

    void addScenario(ScenarioXmlParser scenario) {
        this.scenarios.add(scenario);
    }

    ScenarioXmlParser getScenario(int i) {
        return (ScenarioXmlParser) this.scenarios.get(i);
    }

    int size() {
        return this.scenarios.size();
    }

    void removeScenario(ScenarioXmlParser scenario) {
        this.scenarios.remove(scenario);
    }
}
