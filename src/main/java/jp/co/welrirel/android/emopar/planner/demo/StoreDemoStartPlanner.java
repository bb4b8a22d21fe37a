/*
 * Becomes HIGH on resume only when AudioModeChecker reports active. Any progress callback, a
 * reset, or a message arriving while DockAvailability reports no connection makes it INVISIBLE.
 */
package jp.co.welrirel.android.emopar.planner.demo;

import app.model.AbstractSpeechAgent;
import app.model.OutputType;
import app.model.SpeechPriority;

import dock.DockAvailability;

import audio.AudioModeChecker;

/**
 * 店頭デモ開始プランナー.
 * 
 */
public class StoreDemoStartPlanner extends AbstractSpeechAgent {
    @Override
    public String getAgentName() {
        return "StoreDemoStart";
    }

    @Override
    public void onResume() {
        super.onResume();
        if (AudioModeChecker.isActive(getAppContext())) {
            // 高優先度
            setPriority(SpeechPriority.HIGH);
        } else {
            // 非表示
            setPriority(SpeechPriority.INVISIBLE);
        }
    }

    @Override
    public void onReset() {
        // リセット
        setPriority(SpeechPriority.INVISIBLE);
        super.onReset();
    }

    /**
     * Any progress value ends it, so the agent speaks at most once per onResume.
     */
    @Override
    public void onProgress(int what) {
        // 1回話したら終了
        setPriority(SpeechPriority.INVISIBLE);
    }

    @Override
    public void onMessage(OutputType type) {
        super.onMessage(type);
        // Only disconnection lowers priority here; while connected, the earlier priority is kept.
        if (!DockAvailability.isConnected(getAppContext())) {
            // ドック切断中は非表示
            setPriority(SpeechPriority.INVISIBLE);
        }
    }

}
