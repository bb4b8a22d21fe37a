package jp.co.welrirel.android.emopar.gripsupporter.gadget;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Map;

import app.brain.SpeakDisplayConnector;
import app.brain.config.TopicPreferenceFilter;
import app.device2.LorroDorManager;
import app.model.PlannerManager;
import app.model.SpeechPriority;
import app.speech.ScenarioManagerFactory;

import static org.robolectric.Shadows.shadowOf;

/**
 * The gadget tests' manager: the planner's ranking holds one topic, the internal storage, as the
 * brain's planner hands it over.
 */
final class OneTopicGadgetManager {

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
        TopicPreferenceFilter planner = new TopicPreferenceFilter(context, new PlannerManager(context, host)) {
            @Override
            public Map getActiveTopics() {
                return Collections.singletonMap("InternalDiskUsage", SpeechPriority.MIDDLE);
            }
        };
        return new GadgetManager(context, planner,
                ScenarioManagerFactory.createScenarioManager(context), host, new SpeakDisplayConnector(context));
    }
}
