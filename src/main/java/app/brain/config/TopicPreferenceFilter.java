/*
 * Narrows the topic priorities of a wrapped planner manager down to the topics a caller has
 * selected. addTopic and removeTopic maintain two lists, selected and confirmed, and
 * getActiveTopics checks them against the inherited priority map. A confirmed topic passes only
 * when its priority is SPECIAL_HIGH or SPECIAL_LOW.
 */
package app.brain.config;

import app.model.PlannerManager;
import app.model.PlannerManagerAdapter;
import app.model.SpeechPriority;
import config.ExcludedSpeakKeys;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TopicPreferenceFilter extends PlannerManagerAdapter {
    /**
     * Keys in this list are never added to either list by addTopic, whatever isConfirmed is.
     */
    private static final List EXCLUDED_KEYS = Arrays.asList(ExcludedSpeakKeys.keys);

    private List selectedKeys;
    private List confirmedKeys;

    public TopicPreferenceFilter(Context context, PlannerManager plannerManager) {
        super(context, plannerManager, true);

        selectedKeys = new ArrayList();
        confirmedKeys = new ArrayList();
    }

    /**
     * Walks the inherited priority map in its own iteration order and copies the kept entries into
     * a new LinkedHashMap, which preserves that order. Unselected keys are always dropped.
     * Example: with selected {a, b} and confirmed {b}, a is kept whatever its priority, while b is
     * kept only if it is SPECIAL_HIGH or SPECIAL_LOW.
     */
    public Map getActiveTopics() {
        Map priorities = new LinkedHashMap();
        for (Map.Entry priorityEntry : (Set<Map.Entry>) super.getPriorities().entrySet()) {
            String topicKey = (String) priorityEntry.getKey();
            if (selectedKeys.contains(topicKey)) {
                SpeechPriority priority = (SpeechPriority) priorityEntry.getValue();
                if (!confirmedKeys.contains(topicKey)
                        || priority == SpeechPriority.SPECIAL_HIGH
                        || priority == SpeechPriority.SPECIAL_LOW) {
                    priorities.put((String) priorityEntry.getKey(),
                            (SpeechPriority) priorityEntry.getValue());
                }
            }

        }
        return priorities;
    }

    /**
     * Neither list ever holds a duplicate, and a confirmed call also selects the key. Passing
     * false never unconfirms a key that is already confirmed.
     */
    public void addTopic(String topicKey, boolean isConfirmed) {
        if (!selectedKeys.contains(topicKey) && !EXCLUDED_KEYS.contains(topicKey)) {
            selectedKeys.add(topicKey);
        }
        if (isConfirmed && !confirmedKeys.contains(topicKey)
                && !EXCLUDED_KEYS.contains(topicKey)) {
            confirmedKeys.add(topicKey);
        }
    }

    /**
     * Clears the key from both lists, so adding it again leaves it unconfirmed unless isConfirmed
     * is true.
     */
    public void removeTopic(String topicKey) {
        if (selectedKeys.contains(topicKey)) {
            selectedKeys.remove(topicKey);
        }
        if (confirmedKeys.contains(topicKey)) {
            confirmedKeys.remove(topicKey);
        }
    }
}
