/*
 * Mirrors the boolean preference "DebugGadgetEnable" onto speech priority, HIGH when true and
 * INVISIBLE when false. It listens only between onResume and onReset. The value is not read at
 * resume, so priority changes only when the preference next changes.
 */
package jp.co.welrirel.android.emopar.planner.debug;

import app.model.AbstractSpeechAgent;
import app.model.SpeechPriority;

import settings.AppPreferences;
import settings.DataChangeListener;

/**
 * デバッグプランナー.
 */
public class DebugPlanner extends AbstractSpeechAgent implements DataChangeListener {

    // ==============================
    // AbstractSpeechAgent
    // ==============================

    @Override
    public String getAgentName() {
        return "Debug";
    }

    @Override
    public void onResume() {
        super.onResume();
        AppPreferences.getInstance().addListener("DebugGadgetEnable", this);
    }

    @Override
    public void onReset() {
        AppPreferences.getInstance().removeListener(this);
        super.onReset();
    }

    // ==============================
    // DataChangeListener
    // ==============================

    @Override
    public void onDataChanged(String key) {
        // Other keys are ignored. The new value is re-read from preferences rather than passed
        // with the event.
        if (key.equals("DebugGadgetEnable")) {
            applyDebugVisibility(AppPreferences.getInstance().getBoolean("DebugGadgetEnable"));
        }
    }

    /**
     * デバッグ設定の適用.
     * @param bEnable 可視かどうか
     */
    public void applyDebugVisibility(boolean bEnable) {
        // Callers can also invoke this directly to force a visibility without changing the
        // preference.
        if (bEnable) {
            // 高優先度
            setPriority(SpeechPriority.HIGH);
        } else {
            // 非表示
            setPriority(SpeechPriority.INVISIBLE);
        }
    }
}
