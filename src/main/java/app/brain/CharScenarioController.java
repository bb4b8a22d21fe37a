/*
 * Keeps the speech controller's registered character scenarios in step with the character store,
 * reacting to its character and scenario events. Bulk registration runs on one worker thread at a
 * time: work is posted as message 3 to a handler bound to the constructing thread's looper, which
 * interrupts any running worker and retries until it exits. After each bulk registration a
 * 10-second check (message 1) reads the voice-platform registry and, if it is not empty, schedules
 * a full reload 30 seconds later (message 2). cancelRegistration drops all queued messages and
 * interrupts the worker.
 */
package app.brain;

import app.character.CharacterFile;
import app.character.ScenarioConfig;
import app.character.TtsSettings;
import app.speech2.TopicSpeechController;
import app.util.DebugLog;
import app.util.TimeoutConfig;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;

import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.co.welrirel.android.emopar.brain.character.CharacterRepositoryProvider;
import jp.co.welrirel.android.emopar.brain.character.CharacterStore;

import valvorio.ValvoRioManager;

class CharScenarioController implements CharacterStore.CharacterListener {

    private CharacterStore characterManager;
    private TopicSpeechController scenarioSink;
    private Context context;

    /**
     * On a locale change the character store is saved; other actions are ignored.
     */
    private BroadcastReceiver localeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_LOCALE_CHANGED.equals(action)) {
                characterManager.save();
            }
        }
    };

    /**
     * The worker currently sending scenarios; message 3 starts a new one only after this one is no
     * longer alive.
     */
    private Thread registerThread;
    private String currentCharacterId;

    /**
     * Runs on the worker: drops any pending check or reload first, so only the timeout set at the
     * end of the latest registration can fire.
     */
    private void registerAllScenarios(String packageName) {
        DebugLog.debugLog("CharScenarioController", "registerScenarioThread: start " + Thread.currentThread().getId());

        scenarioHandler.removeMessages(1);
        scenarioHandler.removeMessages(2);

        final int REGISTER_TIMEOUT_SEC = 10;

        sendAllScenarios(packageName);

        // 再登録時に登録されていないシナリオがないかチェックするためにタイムアウトを設定する
        scenarioHandler.sendEmptyMessageDelayed(1, TimeUnit.SECONDS.toMillis(REGISTER_TIMEOUT_SEC));

        DebugLog.debugLog("CharScenarioController", "registerScenarioThread: finish " + Thread.currentThread().getId());
    }

    /**
     * Message 3 carries the runnable in obj; the handler decides when it may start.
     */
    private void postOnRegisterThread(Runnable r) {
        Message m = scenarioHandler.obtainMessage(3, r);
        scenarioHandler.sendMessage(m);
    }

    private void registerScenarioAsync(String packageName) {
        postOnRegisterThread(() -> registerAllScenarios(packageName));
    }

    /**
     * Holds a partial wake lock for the whole loop so the device does not sleep midway; a null
     * scenario list sends nothing.
     */
    private void sendAllScenarios(final String packageName) {
        final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "EmoParCharScenarioController");
        wakeLock.acquire(TimeoutConfig.timeout);
        List<String> scenarioPathSet = characterManager.getScenarios(packageName);
        DebugLog.debugLog("CharScenarioController", "sendAllScenarioImpl getAllScenarioPath");
        if (scenarioPathSet != null) {
            for (String filePath : scenarioPathSet) {
                // Stops between files once the worker is interrupted, which happens when newer
                // work is posted or cancelRegistration runs.
                if (registerThread != null && Thread.currentThread().isInterrupted()) {
                    break;
                }
                scenarioSink.matchesTopic(packageName, filePath);
            }
        }
        wakeLock.release();
    }

    /**
     * Bound to the looper of the thread that builds this object.
     */
    private final Handler scenarioHandler = new Handler(Looper.myLooper()) {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // A non-empty registry after the timeout is taken as a failed registration and
                // triggers a reload in 30 s.
                if (!ValvoRioManager.getInstance().isHvmlRegistryEmpty()) {
                    DebugLog.debugLog("CharScenarioController", "scenario register is broken. Try re-register.");
                    scenarioHandler.sendEmptyMessageDelayed(2, TimeUnit.SECONDS.toMillis(30));
                } else {
                    DebugLog.debugLog("CharScenarioController", "scenario register is done.");
                }
            }

            if (msg.what == 2) {
                postOnRegisterThread(() -> reloadScenarios());
            }

            if (msg.what == 3) {
                Runnable r = (Runnable) msg.obj;
                // Interrupts the running worker and re-posts the same runnable every 200 ms until
                // it has stopped, so two workers never run at once.
                if (registerThread != null && registerThread.isAlive()) {
                    registerThread.interrupt();
                    Message m = scenarioHandler.obtainMessage(3, r);
                    // 実行中の登録スレッドの終了を待って再投入する
                    scenarioHandler.sendMessageDelayed(m, 200);
                } else {
                    DebugLog.debugLog("CharScenarioController", "registerScenarioOnThread: start registerScenario");
                    registerThread = new Thread(r);
                    registerThread.start();
                }
            }
        }

        // Resets the sink and re-sends every scenario of the current package, refreshing
        // currentCharacterId on the way.
        private void reloadScenarios() {
            clearScenarios();
            currentCharacterId = characterManager.getCurrentPackage();
            sendAllScenarios(currentCharacterId);
        }
    };

    /**
     * Registers itself as a store listener and records the current package at construction.
     */
    CharScenarioController(Context context, TopicSpeechController scenarioSink) {
        this.scenarioSink = scenarioSink;
        this.characterManager = CharacterRepositoryProvider.getInstance(context);
        this.characterManager.addListener(this);
        this.currentCharacterId = this.characterManager.getCurrentPackage();
        this.context = context;
    }

    /**
     * Passes the character name, its path from the store, the pre-sound file name, voice, speed,
     * pitch and asset directory to the sink.
     */
    private void sendScenario(ScenarioConfig scenario) {
        String characterId = scenario.getName();
        CharacterFile preSound = scenario.getPreSound();
        TtsSettings ttsSettings = scenario.getSource();
        String assetPath = scenario.getAssetDir();

        scenarioSink.startRecognition(characterId,
                this.characterManager.getCharacterPath(characterId),
                preSound.getName(),
                ttsSettings.getVoice(),
                ttsSettings.getSpeed(),
                ttsSettings.getPitch(),
                assetPath);
    }

    private void sendScenarios(List<ScenarioConfig> scenarios) {
        for (ScenarioConfig scenario : scenarios) {
            sendScenario(scenario);
        }
    }

    private void clearScenarios() {
        scenarioSink.reset();
    }

    @Override
    public void onCharacterChanged(CharacterStore.CharacterChange change, ScenarioConfig scenario) {
        // Add and Mod send only the changed character's settings; Remove re-registers only when
        // the current package has changed; Change always resets and re-registers the current
        // package.
        if (change == CharacterStore.CharacterChange.Add) {
            sendScenario(scenario);
            currentCharacterId = characterManager.getCurrentPackage();
        } else if (change == CharacterStore.CharacterChange.Mod) {
            sendScenario(scenario);
        } else if (change == CharacterStore.CharacterChange.Remove) {
            if (!TextUtils.equals(currentCharacterId, characterManager.getCurrentPackage())) {
                currentCharacterId = characterManager.getCurrentPackage();
                clearScenarios();
                registerScenarioAsync(currentCharacterId);
            }
        } else if (change == CharacterStore.CharacterChange.Change) {
            clearScenarios();
            currentCharacterId = characterManager.getCurrentPackage();
            registerScenarioAsync(currentCharacterId);
        }
    }

    /**
     * Synchronized so concurrent calls from the init threads run one after another; store
     * initialization comes first, and the scenario files are registered asynchronously at the end.
     */
    public synchronized void initialize() {
        characterManager.initialize();
        sendScenarios(characterManager.getScenarioList());
        currentCharacterId = characterManager.getCurrentPackage();
        clearScenarios();
        registerScenarioAsync(characterManager.getCurrentPackage());
    }

    @Override
    public void onUpdated() {
        scenarioSink.reset();
    }

    public void onReady() {
        // 特に処理は必要ない
    }

    /**
     * Removing all callbacks and messages also drops queued message-3 work, so nothing restarts
     * after the interrupt.
     */
    public void cancelRegistration() {
        scenarioHandler.removeCallbacksAndMessages(null);
        if (registerThread != null && registerThread.isAlive()) {
            registerThread.interrupt();
        }
    }

    @Override
    public void onScenarioChanged(CharacterStore.ScenarioChange change, String packageName, String scenarioId) {
        // Additions, edits and removals are forwarded only for the current package; other
        // packages are ignored.
        if (change == CharacterStore.ScenarioChange.Mod || change == CharacterStore.ScenarioChange.Add) {
            // Scenarios of packages other than the current one are neither added nor removed.
            if (packageName.equals(characterManager.getCurrentPackage())) {
                scenarioSink.matchesTopic(packageName, scenarioId);
            }
        } else if (change == CharacterStore.ScenarioChange.Remove) {
            if (packageName.equals(characterManager.getCurrentPackage())) {
                scenarioSink.setKeyword(scenarioId);
            }
        }
    }
}
