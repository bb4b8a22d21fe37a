/*
 * Shows a scenario's comment after a delay. showScenarioComment loads the "<header>Emo" scenario
 * in display-only mode and posts one shared CommentRunnable on the handler. When it runs,
 * showCommentExecute checks the callback's canShow. It then shows the text, records the view in
 * ScenarioHistory and logs the speak in EmoPercentStore. cancel removes the pending runnable.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget;

import app.db.ScenarioHistory;

import emo.percent.EmoPercentStore;

import app.util.DebugLog;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.util.Calendar;

import jp.co.welrirel.android.emopar.brain.scenario.impl.IScenarioManager;

import jp.co.welrirel.android.emopar.brain.character.CharacterRepositoryProvider;

import app.speech.ScenarioResult;

import lanlaro.LanlaRo;

import valvorio.MessageAnalyzer;

public class CommentController {
    private Callback callback;
    private Context context;
    private Handler handler;
    private IScenarioManager scenarioManager;
    /**
     * A single instance is reused. A second showScenarioComment before the first delay ends
     * overwrites its fields, so both queued posts show the newer scenario.
     */
    private CommentRunnable runnable;

    public interface Callback {
        boolean canShow();

        void showComment(String scenarioName, String name, Intent clickIntent, String comment);
    }

    private class CommentRunnable implements Runnable {
        private Intent intent;
        private ScenarioResult scenario;
        private String scenarioName;

        public void set(String scenarioName, ScenarioResult scenario, Intent intent) {
            this.scenarioName = scenarioName;
            this.scenario = scenario;
            this.intent = intent;
        }

        @Override
        public void run() {
            CommentController.this.showCommentExecute(this.scenarioName, this.scenario, this.intent);
        }
    }

    public CommentController(Context context, IScenarioManager scenarioManager, Handler handler, Callback callback) {
        this.context = context;
        this.scenarioManager = scenarioManager;
        this.handler = handler;
        this.runnable = new CommentRunnable();
        this.callback = callback;
    }

    private synchronized void showCommentExecute(String scenarioHeader, ScenarioResult scenario, Intent intent) {
        DebugLog.debugLog("CommentController", "showScenarioCommentExecute(" + scenarioHeader + ")");
        if (this.callback.canShow()) {
            String commentText = getCommentText(scenario);
            if (commentText != null) {
                // The comment text is passed as the second argument, and the scenario command
                // parsed by MessageAnalyzer as the last.
                this.callback.showComment(scenarioHeader, commentText, intent, MessageAnalyzer.parseCommand(scenario.getCommand()));
                // The recording and the EmoPercentStore entry happen only after a comment is
                // shown. If canShow is false or the text is null, all three steps are skipped.
                recordComment(scenarioHeader, scenario);
                EmoPercentStore.onEmoSpeak(this.context, Calendar.getInstance().getTimeInMillis(), scenarioHeader + "Emo", 1, false);
            }
        }
    }

    protected void recordComment(String scenarioHeader, ScenarioResult scenario) {
        // Recorded under header plus "Emo", the same key used to load the scenario, together with
        // the scenario id.
        ScenarioHistory.recordView(this.context, CharacterRepositoryProvider.getInstance(this.context).getCurrentPackage(), scenarioHeader + "Emo", scenario.getId());
    }

    public synchronized void cancel() {
        // Removes every queued post of the shared runnable.
        this.handler.removeCallbacks(this.runnable);
    }

    protected String getCommentText(ScenarioResult scenario) {
        return scenario.getContent();
    }

    public synchronized void showScenarioComment(String scenarioHeader, Intent intent) {
        DebugLog.debugLog("CommentController", "showScenarioComment(" + scenarioHeader + ")");
        ScenarioResult scenario = this.scenarioManager.loadScenario(scenarioHeader + "Emo", LanlaRo.DISPLAY_ONLY);
        if (scenario == null) {
            DebugLog.debugLog("CommentController", "Scenario not found");
        } else {
            long delayMillis = scenario.getDelay();
            DebugLog.debugLog("CommentController", "delay: " + delayMillis);
            // A delay below 1 becomes 2000 ms. Example: getDelay 0 shows after 2 s, and 500 shows
            // after 500 ms.
            if (delayMillis < 1) {
                delayMillis = 2000;
            }
            this.runnable.set(scenarioHeader, scenario, intent);
            this.handler.postDelayed(this.runnable, delayMillis);
        }
    }
}
