/*
 * Turns string messages from the Appliance agent into priority and queue changes for a second
 * speech agent named ApplianceSpeak. When selected, it makes itself invisible and sends the output
 * type back to the Appliance agent, which handles the actual selection.
 */
package jp.co.welrirel.android.emopar.planner.appliance;

import app.model.AbstractSpeechAgent;
import app.model.OutputType;
import app.model.SpeechPriority;
import app.util.DebugLog;

public class ApplianceSpeakPlanner extends AbstractSpeechAgent {

    private static final String TAG = "ApplianceSpeakPlanner";

    /**
     * コンストラクタ
     */
    public ApplianceSpeakPlanner() {
        super();
        DebugLog.logVerbose(TAG, "constructor");
    }

    @Override
    public String getAgentName() {
        return "ApplianceSpeak";
    }

    /**
     * onCreate時の処理
     */
    @Override
    public void onResume() {
        super.onResume();

        DebugLog.debugLog(TAG, "onCreate");
    }

    /**
     * 他Plannerからのメッセージ受取り
     *
     * @param sender 送信プランナー
     * @param msg    メッセージ
     */
    @Override
    public void onExtra(String sender, Object msg) {
        // String.valueOf turns a null message into "null", which falls to the default branch like
        // any other unknown text.
        switch (String.valueOf(msg)) {
            case "HIGH":
                setPriority(SpeechPriority.HIGH);
                DebugLog.debugLog(TAG, "set priority HIGH");
                break;
            case "MIDDLE":
                setPriority(SpeechPriority.MIDDLE);
                DebugLog.debugLog(TAG, "set priority MIDDLE");
                break;
            case "INVISIBLE":
                setPriority(SpeechPriority.INVISIBLE);
                DebugLog.debugLog(TAG, "set priority INVISIBLE");
                break;
            case "supplement":
                // Queues this agent for a supplement talk about a non-kitchen appliance record;
                // stop_supplement removes it again.
                onResult(true);
                DebugLog.debugLog(TAG, "enqueue notifySupplementTalkQueue");
                break;
            case "stop_supplement":
                onResult(false);
                DebugLog.debugLog(TAG, "dequeue notifySupplementTalkQueue");
                break;
            default:
                break;
        }
    }

    /**
     * onDestroy時の処理 App停止時に呼び出される
     */
    @Override
    public void onReset() {
        // Leaves the supplement queue before the base reset so no queue entry remains.
        onResult(false);

        super.onReset();
    }

    /**
     * 選択された場合の処理
     */
    @Override
    public void onMessage(OutputType type) {
        super.onMessage(type);
        onResult(false);
        setPriority(SpeechPriority.INVISIBLE);
        // The Appliance agent matches this text against SPEAK and DISPLAY and then marks the
        // stored record read.
        notifyExtra("Appliance", String.valueOf(type));
    }
}
