/*
 * Builds either an HvmlScenarioManager or a ScenarioManager. Both receive the DataCollector that
 * CollectorHolder.getInstance returns for the context, and the caller chooses which one to use.
 */
package app.speech;

import app.collector.CollectorHolder;
import app.collector.DataCollector;

import android.content.Context;

import jp.co.welrirel.android.emopar.brain.scenario.impl.IScenarioManager;

public abstract class ScenarioManagerFactory {

    public static IScenarioManager createHvmlManager(Context context) {
        DataCollector collector = CollectorHolder.getInstance(context);

        return new HvmlScenarioManager(context, collector);
    }

    public static IScenarioManager createScenarioManager(Context context) {
        DataCollector collector = CollectorHolder.getInstance(context);

        return new ScenarioManager(context, collector);
    }
}
