/*
 * Picks one Selection from a parsed scenario and resolves its strings. The first getter calls
 * ensureSelected, which filters the mode's selections by condition and play history and caches the
 * outcome. Every later getter then uses the same choice. Conditions are checked with
 * ConditionEvaluator against the shared DataCollector. Play history comes from ScenarioHistory,
 * keyed by the current character package.
 */
package app.speech;

import app.collector.DataCollector;

import app.db.ScenarioHistory;

import android.content.Context;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import jp.co.welrirel.android.emopar.brain.character.CharacterRepositoryProvider;

import app.expr.ConditionEvaluator;
import app.expr.ParseException2;
import app.util.DebugLog;
import lanlaro.LanlaRo;

class ScenarioTextResolver {
    private Context context;
    /**
     * Set after the first selection attempt even when it finds nothing, so a null outcome is
     * cached too.
     */
    private boolean resolved = false;
    private DataCollector charStore;
    private LanlaRo mode;
    private Selection selection;
    private ScenarioXmlParser scenario;

    ScenarioTextResolver(Context context, ScenarioXmlParser scenario, DataCollector collector, LanlaRo mode) {
                this.scenario = scenario;
                this.charStore = collector;
                this.context = context;
                this.mode = mode;
    }

    // A limited selection is usable until its limit is reached, then again once enough days have passed.
    private boolean isSelectable(Selection candSelection) {
        int limit = candSelection.getLimit();
        if (limit == -1) {
            return true;
        }
        String sceneName = this.scenario.getName();
        int selectionId = candSelection.getId();
        // Example: limit 2 and days 30, viewed twice with the last view 10 days ago, gives false.
        // At 30 or more days, recordSelection runs and the selection is allowed.
        if (getRecentCount(sceneName, selectionId) >= limit) {
            int days = candSelection.getDays();
            int date = getPlayCount(sceneName, selectionId);
            if (date < days) {
                return false;
            }
            // Calls ScenarioHistory.deleteView for this scene and selection before the selection
            // is accepted.
            recordSelection(sceneName, selectionId);
            return true;
        }
        return true;
    }

    private String getCharacterId() {
        return CharacterRepositoryProvider.getInstance(this.context).getCurrentPackage();
    }

    private Selection selectBest() {
        List selections;
        LanlaRo aMode = this.mode;
        // DISPLAY_ONLY uses the selections without speak, and SPEAK_INCLUDE those with speak. Any
        // other mode uses all selections.
        if (aMode == LanlaRo.DISPLAY_ONLY) {
            selections = this.scenario.getSelectionsWithoutSpeak();
        } else if (aMode == LanlaRo.SPEAK_INCLUDE) {
            selections = this.scenario.getSelectionsWithSpeak();
        } else {
            selections = this.scenario.getSelections();
        }
        sortSelections(selections);
        Iterator it = selections.iterator();
        while (it.hasNext()) {
            Selection candSelection = (Selection) it.next();
            // A "default" condition skips evaluation and always passes. A condition that fails to
            // parse drops only that candidate.
            if (!candSelection.getCondition().equals("default")) {
                try {
                    if (!ConditionEvaluator.evaluate(candSelection.getCondition(), this.charStore)) {
                        continue;
                    }
                } catch (ParseException2 e) {
                    continue;
                }
            }
            // Candidates are tried in sorted order, and the first one passing both checks wins.
            // null is returned when none does.
            if (isSelectable(candSelection)) {
                 return candSelection;
            }
        }
        return null;
    }

    // Shuffle first so that selections with equal condition counts come in random order
    private void sortSelections(List list) {
        Collections.shuffle(list);
        // Collections.sort is stable, so the shuffled order survives among selections with equal
        // counts.
        Collections.sort(list, new SelectionComparator());
    }

     private boolean ensureSelected() {
        if (!this.resolved) {
            // selectBest shuffles and may call recordSelection, so running it only once keeps
            // every getter consistent.
            this.selection = selectBest();
            this.resolved = true;
        }
        if (this.selection != null) {
             return true;
        }
        DebugLog.logError("ScenarioTextResolver", "Don't have suitable selection");
        return false;
    }

    void recordSelection(String sceneName, int selectionId) {
        ScenarioHistory.deleteView(this.context, getCharacterId(), sceneName, selectionId);
    }

    long getDelay() {
        if (ensureSelected()) {
            return this.selection.getDelay();
        }
        return -1;
    }

    String getText() {
        if (ensureSelected()) {
            // insertVariables returns null when any placeholder cannot be resolved.
            return ScenarioUtil.insertVariables(this.selection.getTarget(), this.charStore);
        }
        return null;
    }

    String getPath() {
        if (ensureSelected()) {
            return this.selection.getMessage();
        }
        return null;
    }

    int getPlayCount(String sceneName, int selectionId) {
        return ScenarioHistory.daysSinceLastView(this.context, getCharacterId(), sceneName, selectionId);
    }

    int getRecentCount(String sceneName, int selectionId) {
        return ScenarioHistory.sumViewCount(this.context, getCharacterId(), sceneName, selectionId);
    }

    int getId() {
        if (ensureSelected()) {
            return this.selection.getId();
        }
        return -1;
    }

    String getSpeech() {
        if (ensureSelected()) {
            return ScenarioUtil.insertVariables(this.selection.getDisplay(), this.charStore);
        }
        return null;
    }

    // Orders selections with more conditions first
    static class SelectionComparator implements Comparator, Serializable {
        public int comparePriority(Selection selection1, Selection selection2) {
            // Example: counts 3 and 1 give -2, so the selection with 3 conditions sorts first.
            return selection2.getConditionCount() - selection1.getConditionCount();
        }

        @Override
        public int compare(Object obj, Object obj2) {
            return comparePriority((Selection) obj, (Selection) obj2);
        }
    }
}
