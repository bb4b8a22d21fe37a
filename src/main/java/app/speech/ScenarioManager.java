/*
 * Serves scenarios parsed from XML by ScenarioXmlParser. updateScenario parses a file and keeps it
 * only when its character already has a CharExpression registered through addScenario. A kept file
 * is stored both by file name and in the ScenarioList for its category. loadScenarioAt picks one
 * scenario of a category, by index or at random, and wraps a ScenarioTextResolver and the
 * character's expression in a ScenarioResult. Every public method locks on the manager.
 */
package app.speech;

import app.collector.DataCollector;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.welrirel.android.emopar.brain.scenario.impl.IScenarioManager;

import app.util.DebugLog;
import lanlaro.LanlaRo;

class ScenarioManager implements IScenarioManager {
    private ExpressionManager expressionManager;
    private DataCollector charStore;
    private Context context;
    /**
     * Maps each category to its ScenarioList, and a category is removed once its list is empty.
     */
    private Map scenarioLists = new HashMap();
    /**
     * Maps each file name to the parser loaded from it, so the old parser can be found when the
     * file is reloaded or removed.
     */
    private Map scenariosByName = new HashMap();

    ScenarioManager(Context context, DataCollector collector) {
        this.context = context;
        this.expressionManager = new ExpressionManager();
        this.charStore = collector;
    }

    @Override
    public synchronized void reset() {
        // Only the scenario maps are cleared, and the registered expressions stay.
        this.scenariosByName.clear();
        this.scenarioLists.clear();
    }

    @Override
    public synchronized boolean addScenario(String name, String path, String category, String text, int displayText, int importance,String parent) {
        return this.expressionManager.setCharExpression(name, path, category, text, displayText, importance,parent);
    }

    @Override
    public synchronized void removeScenario(String name) {
        // name is the file name key used by updateScenario. An unknown name returns with no
        // change.
        ScenarioXmlParser scenarioXmlParser = (ScenarioXmlParser) this.scenariosByName.get(name);
        if (scenarioXmlParser == null) {
            return;
        }
        this.scenariosByName.remove(name);
        String category = scenarioXmlParser.getCategory();
        ScenarioList scenarioList = (ScenarioList) this.scenarioLists.get(category);
        if (scenarioList == null) {
            return;
        }
        scenarioList.removeScenario(scenarioXmlParser);
        // Dropping empty lists keeps listScenarios from reporting categories that have no
        // scenarios.
        if (scenarioList.size() == 0) {
            this.scenarioLists.remove(category);
        }
    }

    @Override
    public boolean updateScenario(String parameter,String filename) {
        boolean z = false;
        // removeScenario, itself synchronized, re-enters this same monitor.
        synchronized(this){
	        ScenarioXmlParser scenarioXmlParser = new ScenarioXmlParser(this.context);
	        // A file that fails to parse, or whose character has no expression, changes no state
	        // and makes the method return false.
	        if (scenarioXmlParser.load(filename)) {
	            String character = scenarioXmlParser.getCharacter();
	            // For this check to pass, addScenario must first be called with the character's
	            // name, as ScenarioManagerLoader does.
	            if (this.expressionManager.hasExpression(character)) {
	                // Loading the same file again replaces this entry, and the older parser is
	                // taken out of its category list.
	                removeScenario(filename);
	                this.scenariosByName.put(filename, scenarioXmlParser);
	                String category = scenarioXmlParser.getCategory();
	                ScenarioList scenarioList = (ScenarioList) this.scenarioLists.get(category);
	                if (scenarioList == null) {
	                    scenarioList = new ScenarioList(category);
	                    this.scenarioLists.put(category, scenarioList);
	                }
	                scenarioList.addScenario(scenarioXmlParser);
	                if (DebugLog.isEnabled()) {
	                    DebugLog.debugLog("ScenarioManager", "createNewScenario " + scenarioXmlParser.getName() + ":" + scenarioXmlParser.getCategory() + ":" + scenarioXmlParser.getCharacter());
	                }
	                z = true;
	            } else {
	                DebugLog.logInfo("ScenarioManager", "scenario character not exists:" + filename);
	            }
	        } else {
	            DebugLog.logInfo("ScenarioManager", "scenario parse failed:" + filename);
	        }
        }
        return z;
    }

    @Override
    public synchronized ScenarioResult findScenario(String name) {
        return loadScenarioAt(name, -1, LanlaRo.NONE);
    }

    @Override
    public synchronized ScenarioResult loadScenario(String name,LanlaRo mode) {
        return loadScenarioAt(name, -1, mode);
    }

    @Override
    public synchronized ScenarioResult loadScenarioAt(String name,int index,LanlaRo mode ) {
    	ScenarioList list = (ScenarioList) this.scenarioLists.get(name);
        if (list == null) {
            return null;
        }
        int listSize = list.size();
        // -1 picks a random scenario of the category
        if (index == -1) {
            // Example: with three scenarios, Math.random() of 0.7 gives floor(2.1) = 2. The result
            // stays below the size because Math.random() is below 1.
            index = (int) Math.floor(Math.random() * listSize);
        }
        // Only indexes at or past the end become null. Other negative values reach getScenario
        // unchecked.
        if (index >= listSize) {
            return null;
        }
        ScenarioXmlParser scenario = list.getScenario(index);
        String character = scenario.getCharacter();
        this.charStore.release();
        // No selection happens here. The resolver chooses lazily, when the ScenarioResult
        // constructor first asks it for text.
        ScenarioTextResolver resolver = new ScenarioTextResolver(this.context, scenario, this.charStore,mode);
        CharExpression expression = this.expressionManager.findExpression(character);
        return new ScenarioResult(index, resolver, expression);
    }

    @Override
    public synchronized List listScenarios() {
        // A copy of the category names, so later changes to the map do not affect the returned
        // list.
        return new ArrayList(this.scenarioLists.keySet());
    }
}
