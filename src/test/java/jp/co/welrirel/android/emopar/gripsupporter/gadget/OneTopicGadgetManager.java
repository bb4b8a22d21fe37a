package jp.co.welrirel.android.emopar.gripsupporter.gadget;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.Map;

import app.brain.SpeakDisplayConnector;
import app.brain.config.TopicPreferenceFilter;
import app.device2.LorroDorManager;
import app.model.PlannerManager;
import app.model.SpeechPriority;
import app.speech.ScenarioManagerFactory;

import static org.robolectric.Shadows.shadowOf;

/**
 * The gadget tests' manager: the planner's ranking holds one topic of the app, the internal
 * storage, as the brain's planner hands it over, and an outside app's topic.
 */
final class OneTopicGadgetManager {

    /** The outside app's receiver of the request_priority action: its planner's and gadget's name. */
    static final String OUTSIDE = "com.example.outside.PriorityReceiver";

    private OneTopicGadgetManager() {
    }

    static GadgetManager create(Context context) {
        // The storage provider trusts a debuggable build; the release key is not at hand here.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // The maker's overlay service is not on this device: binding to it fails, as it does there.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(
                "jp.co.welrirel.android.emopa.overlayservice.gadgetviewer.GadgetViewerService");
        LorroDorManager host = LorroDorManager.getInstance(context);
        TopicPreferenceFilter planner = new TopicPreferenceFilter(context, new PlannerManager(context, host) {
            @Override
            public Map getPriorities() {
                // The outside app's topic passes the filter only once a gadget of its name is there.
                Map<String, SpeechPriority> ranked = new LinkedHashMap<>();
                ranked.put(OUTSIDE, SpeechPriority.MIDDLE);
                ranked.put("InternalDiskUsage", SpeechPriority.MIDDLE);
                return ranked;
            }
        });
        return new GadgetManager(context, planner,
                ScenarioManagerFactory.createScenarioManager(context), host, new SpeakDisplayConnector(context));
    }
}
