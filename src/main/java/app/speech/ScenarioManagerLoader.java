/*
 * First registers a placeholder expression named after the character, so updateScenario accepts
 * the file. Then it loads character/<name>/scenarios/<scenario>.xml, and the manager is returned
 * whether loading succeeded or not.
 */
package app.speech;

import app.collector.CollectorHolder;

import android.content.Context;

import jp.co.welrirel.android.emopar.brain.scenario.impl.IScenarioManager;

public abstract class ScenarioManagerLoader {

    public static IScenarioManager createLoadedManager(Context context, String name, String scenario) {
        IScenarioManager manager = new ScenarioManager(context, CollectorHolder.getInstance(context));
        manager.addScenario(name, "", "", "", 100,100,"");
        manager.updateScenario(name,"character/" + name + "/scenarios/" + scenario + ".xml");

        return manager;
    }
}
