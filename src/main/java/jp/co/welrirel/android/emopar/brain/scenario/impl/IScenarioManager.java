package jp.co.welrirel.android.emopar.brain.scenario.impl;

import java.util.List;

import app.speech.ScenarioResult;

import lanlaro.LanlaRo;

/**
 * Scenario store keyed by id. Add and update report success as a boolean; load takes a LanlaRo.
 */
public interface IScenarioManager {
    void reset();

    boolean addScenario(String id, String name, String category, String content, int priority, int type, String option);

    void removeScenario(String id);

    boolean updateScenario(String id, String content);

    ScenarioResult findScenario(String id);

    ScenarioResult loadScenario(String id, LanlaRo mode);

    ScenarioResult loadScenarioAt(String id, int index, LanlaRo mode);

    List listScenarios();
}
