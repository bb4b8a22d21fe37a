/*
 * Decides whether a spoken session may start when a trigger arrives, starts it through the speech
 * engine, and tears it down when something interrupts it. Triggers from listener callbacks and
 * broadcasts are mostly posted to the controller handler thread, then pass execSpeakAction,
 * canAcceptSpeakRequest, speakDependingOnSituation and isSpeakingOK before startTopic and
 * startSession run. The engine reports progress to SpeakStateHandler, and most interruption paths
 * end in finishSpeaking, which gives back wake locks, audio focus, sensors and receivers. Flags
 * such as inHome, isScreenOn, isLockDisappeared and isFullScreenAppeared are shared across
 * threads, and handler and sensorHandler exist only after startService.
 */
package app.speech2;

import app.db.LocationHelper;
import app.db.HomesDao;
import app.memo.VoiceCommandParser;
import jp.co.welrirel.android.systemwrapper.EditionUtility;
import app.db.ErrorHistoryRepository;

import app.environment.listener.StartStopListener;
import app.environment.listener.BeginEndListener;
import app.environment.listener.TripleListener;
import app.model.PlannerManagerAdapter;
import app.environment.listener.IdTextListener;
import app.environment.listener.CodeListener;
import app.environment.listener.FlagListener;
import app.environment.listener.NamedBundleListener;
import app.environment.listener.HomeLandmarkListener;
import app.environment.listener.IndexedFlagListener;
import valvorio.ValvoRioManager;
import app.environment.listener.SwitchListener;
import app.environment.listener.VehicleActionListener;
import app.environment.listener.VehicleDataListener;
import app.environment.listener.SignalListener;

import app.device.SuspendedPackageKt;
import jp.co.welrirel.android.systemwrapper.VeilViewWrapper;
import app.device.VoiceUtility;
import app.device.AudioUtility;
import jp.co.welrirel.android.systemwrapper.SystemServiceManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.format.DateFormat;

import androidx.preference.PreferenceManager;

import jp.co.welrirel.android.emopar.planner.AbstractPlannerWithSotopar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.co.welrirel.android.emopa.systemservice.EmopaInCallListenerWrapper;
import jp.co.welrirel.android.emopar.brain.character.CharacterStore;
import jp.co.welrirel.android.emopar.brain.character.CharacterRepositoryProvider;
import jp.co.welrirel.android.emopar.brain.planner.SpeakPlannerAdapter;
import jp.co.welrirel.android.emopar.brain.speak.EmopaRefreshWorker;
import jp.co.welrirel.android.emopar.service.facedl.FaceApiDownloadService;
import jp.co.welrirel.android.emopar.upload.MannerModeHelper;
import jp.co.welrirel.android.environment.db.contact.PutDownOscillation;
import jp.co.welrirel.android.environment.db.data.LandmarkHomeData;
import jp.co.welrirel.android.environment.db.data.LocationData;
import jp.co.welrirel.android.environment.db.data.VehicleAction;
import jp.co.welrirel.android.environment.db.data.VehicleData;
import jp.co.welrirel.android.systemwrapper.DeviceCapability;
import jp.co.welrirel.android.systemwrapper.AudioStreamUtil;
import jp.co.welrirel.android.systemwrapper.DeviceType;
import jp.co.welrirel.android.systemwrapper.OrientationListener;
import jp.co.welrirel.android.systemwrapper.OrientationSensor;
import jp.co.welrirel.android.systemwrapper.SilentRingerListener;

import settings.DataChangeListener;
import settings.AppPreferences;

import app.gadget.InfoViewer;

import app.brain.SpeakDisplayConnector;
import app.brain.SpeechSettingMonitor;

import app.util.EventLogger;
import app.util.DebugLog;
import app.util.EmopaLogFile;
import app.util.TimeoutConfig;

import dock.DockAvailability;
import app.tormevan.TormeVanUtils;
import app.device2.LorroDorManager;
import app.volume.VolumeController;
import app.valvavio.ValvaVioCommands;
import jp.co.welrirel.android.environment.db.contact.Habit;
import jp.co.welrirel.android.environment.db.contact.HabitData;
import app.citycode.HabitExplorer;
import greeting.GreetingModule;
import app.vellanix.VellaNixDetector;
import android.provider.Settings;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class SpeakActionController implements PlannerManagerAdapter.Callback, NamedBundleListener, SpeakDisplayConnector.Listener,
        BroadcastRepeater2.StateListener, DataChangeListener, IndexedFlagListener, SharedPreferences.OnSharedPreferenceChangeListener,
        CodeListener, BeginEndListener, HomeLandmarkListener, VehicleDataListener, VehicleActionListener,
        SwitchListener, StartStopListener, IdTextListener {

    /**
     * Filled in by the static initializer: a 60 s limit on preparation before speaking, a 3 s or 5
     * s minimum gap between a finished dock search and a screen-on search, and a 15 s minimum gap
     * between accepted battery events.
     */
    private static final long PREPARATION_TIMEOUT;
    private static final long SEARCH_INTERVAL_SHORT;
    private static final long SEARCH_INTERVAL_LONG;
    private static final long BATTERY_EVENT_INTERVAL;
    // stop reasons after which the voice wakeup guard is kept
    private static final List KEEP_GUARD_STOP_REASONS;
    // stop reasons that notify the interrupt recovery
    private static final List INTERRUPT_STOP_REASONS;

    /**
     * Assigned in the constructor and read both when the screen-state filter is built and in
     * handleIntent, so the registered action and the compared action always match; being static,
     * each new controller writes it again.
     */
    private static String screenOffAction;
    /**
     * Details listed here make speakDependingOnSituation treat the request as triggered speech (no
     * audio-focus request, stream fade-out), and let canAcceptSpeakRequest bypass its 10 s request
     * guard.
     */
    private final List priorityTriggers = Arrays.asList("CallTrigger", "HangupTrigger", "AlarmTrigger");
    /**
     * Details for which speakDependingOnSituation sends no requestScreenOn; HangupTrigger still
     * reaches the screen-on branch there but is filtered out by this list.
     */
    private final List noScreenOnTriggers = Arrays.asList("CallTrigger", "HangupTrigger", "AlarmTrigger");
    /**
     * System-trigger details keep Planner speech on the configured stream in execSpeakAction and
     * keep the face-down check of isSpeakingOK active for Planner requests.
     */
    private final List systemTriggers = Arrays.asList("CallTrigger", "AlarmTrigger", "HangupTrigger", "SyviVex", "BroadcastDebug");
    /**
     * Stop reasons for which finishSpeaking neither stops a running dock search nor stamps
     * lastSearchFinishTime.
     */
    private List searchSkipStopReasons = Arrays.asList("StopSpeakFinished", "StopByUnlock");
    private Context context;
    private LorroDorManager emopa;
    private SpeakPlannerAdapter planner;
    private HandlerThread handlerThread;
    private HandlerThread sensorHandlerThread;
    private HandlerThread screenStateWorker;
    private Handler handler;
    private Handler sensorHandler;
    private ScreenStateReceiver screenStateReceiver;
    private ShAlarmReceiver shAlarmReceiver = null;
    private boolean isStarted = false;
    private SafeGuardSensor nfpProximitySensor;
    private DefaultOnSpeakManager defaultOnSpeakManager;
    private OrientationSensor orientationSensor;
    private BroadcastReceiver putDownDebugReceiver;
    /**
     * Whether trigger listeners belong registered; set from landmark, speakable-place and vehicle
     * callbacks, and startService starts it at true in partial mode.
     */
    private boolean inHome = false;
    private boolean inHomeLandmark = false;
    private boolean inSpeakablePlace = false;
    /**
     * True between onStart and onStop; also recomputed from HabitExplorer.isDaytime in
     * startService and onHomeLandmark.
     */
    private boolean inActivate = false;
    /**
     * Set on USER_PRESENT or camera start and cleared on screen off; while it is set, activation,
     * home entry and the Morning greeting do not register trigger listeners.
     */
    private boolean isUserPresent = false;
    /**
     * Set when the keyguard goes away or the camera starts while the screen is on; isSpeakingOK
     * then refuses most sources until screen off clears it.
     */
    private boolean isLockDisappeared = false;
    private boolean isScreenOn = false;
    /**
     * Copied from startService; selects which listeners startService registers and gates every
     * Shake registration.
     */
    private boolean isFullMode;
    /**
     * Tracks the sub LCD broadcasts so a later clam or call-state change can decide whether Shake
     * may be registered.
     */
    private boolean isSubLcdOn = false;
    private VoiceSearchRecognizer voiceRecognizer;
    /**
     * Guards register and unregister of the proximity listener so repeated calls do nothing.
     */
    private boolean isProximityRegistered = false;
    private ProximitySensor proximitySensor;
    private FullScreenReceiver fullScreenReceiver = null;
    /**
     * Written by FullScreenReceiver; while true, the unlock stop is skipped, voice recognition may
     * start and a vanished lock no longer blocks speech.
     */
    private boolean isFullScreenAppeared = false;
    /**
     * Starts at -1 so the first screen-on search always passes the interval check.
     */
    private long lastSearchFinishTime = -1L;
    /**
     * True only while execSpeakAction runs; finishSpeaking reads it to keep the bright wake lock
     * when an unlock arrives mid-start, since execSpeakAction then releases it itself.
     */
    private boolean isExecuting = false;
    /**
     * Time of the previous welcome-sheet broadcast, used to spot a second broadcast within 50 ms.
     */
    private long lastWelcomeSheetTime = -1L;
    /**
     * Written by orientationListener on the sensor thread and polled by isFaceDown; zero in both
     * first slots means no reading has arrived yet.
     */
    final double[] orientation;
    ProximitySensor.ProximityListener proximityListener;
    private final AudioManager.OnAudioFocusChangeListener audioFocusListener;
    private TripleListener batteryListener;
    private TripleListener chargeListener;
    private NamedBundleListener activeTriggerListener;
    private FlagListener dockListener;
    private SignalListener tormeVanListener;
    private OrientationListener orientationListener;
    /**
     * Started after a turn-over or full-screen-finish stop, and asked for its oscillation state
     * whenever trigger listeners are registered.
     */
    private final PutdownSuspender interruptRecovery;
    private Runnable tormeVanSettingRunnable;
    /**
     * Acquired per attempt in execSpeakAction and in onMessage; released by finishSpeaking,
     * onClosed, or by execSpeakAction when the attempt fails and nothing is speaking.
     */
    private SpeakWakeLock brightWakeLock;
    /**
     * Held while voice recognition runs after the engine pauses; released when recognition ends,
     * the full screen is gone, or a non-natural stop happens.
     */
    private SpeakWakeLock searchWakeLock;
    private SpeakDisplayConnector eventDispatcher;
    private TopicSpeechController speakEngine;
    private SpeakStateHandler speakState;
    private VolumeController speakVolume;
    private BroadcastRepeater2 shakeSetting;
    /**
     * Starts at -1, so getElapsedSinceLastSpeak gives a huge value and the first PutDown passes
     * its 10 s interval rule.
     */
    private long lastSpeakEndTime = -1L;
    private BezelEffectState lockEffectChecker;
    private TurnOverDetector turnOverDetector;
    private TurnOverListener turnOverListener;
    /**
     * Elapsed-realtime stamp of the last accepted request; 0 until then, which lets the first
     * request through the 10 s guard.
     */
    private long lastRequestTime;

    /**
     * Registered through LocalBroadcastManager; only flips isFullScreenAppeared on the full-screen
     * start and gadget-finish actions.
     */
    private class FullScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("jp.co.welrirel.android.emopar.intent.gadget.ACTION_FULL_SCREEN_ACTIVITY_START".equals(action)) {
                isFullScreenAppeared = true;
            } else if ("jp.co.welrirel.android.emopar.intent.gadget.ACTION_FULL_SCREEN_GADGET_FINISH".equals(action)) {
                isFullScreenAppeared = false;
            }
        }
    }

    /**
     * Registered both as a system receiver and as a local one, but each intent is handled on the
     * controller handler so screen-state changes are ordered with trigger handling.
     */
    public class ScreenStateReceiver extends BroadcastReceiver {
        /**
         * The same instance is posted and removed, so a later lock-state broadcast can cancel a
         * pending unlock stop.
         */
        private Runnable speakStopRunnable = () -> stopSpeakOnUnlock();

        public ScreenStateReceiver() {
        }

        /**
         * Runs 100 ms after the keyguard goes away; does nothing while a full-screen activity is
         * shown, otherwise marks the session interrupted and drops Shake.
         */
        private void stopSpeakOnUnlock() {
            SpeakPermissionChecker environment = new SpeakPermissionChecker(context);
            DebugLog.debugLog("SpeakActionController", "mIsFullScreenAppeared:" + isFullScreenAppeared + " isKeyGuardLocked:" + environment.isKeyguardLocked());
            if (isFullScreenAppeared) {
                return;
            }
            speakState.setInterrupted(true);
            unregisterEvent("Shake");
            if (brightWakeLock.isBright()) {
                DebugLog.debugLog("SpeakActionController", "stop 2");
                EventLogger.logMessage("[Speak] SPEAKINTERRUPT, USER_PRESENT");
                EmopaLogFile.logFourBytes(33, 3, 0, 0);
            }
            // Unlike the USER_PRESENT path, a session whose request came from CallTrigger or
            // AlarmTrigger keeps speaking here.
            if (!Arrays.asList("CallTrigger", "AlarmTrigger").contains(speakState.getRequestFrom())) {
                finishSpeaking("StopByUnlock");
            }
        }

        private void handleIntent(Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            DebugLog.debugLog("SpeakActionController", "onReceive Action:" + action);
            // Screen on: in full mode with the keyguard locked and the shake setting on, Shake is
            // registered and its count reset; then a dock search may start.
            if (action.equals("jp.co.welrirel.android.emopa.action.local.SCREEN_ON")) {
                if (isFullMode && new SpeakPermissionChecker(context).isKeyguardLocked() && shakeSetting.isEnabled()) {
                    registerEvent("Shake");
                    ShakeCounter.resetShakeCount();
                }
                isScreenOn = true;
                // A running session stops the screen-on search, but the Shake registration above
                // has already happened.
                if (speakState.isSpeaking()) {
                    return;
                }
                if (DockAvailability.isConnected(context)) {
                    long interval;
                    // Editions above 5 use 3 s, others 5 s. Example: a search finished at 10 000
                    // ms and the screen turns on at 12 000 ms on a newer edition, 2000 < 3000, so
                    // no search starts.
                    if (EditionUtility.getVersion() > 5) {
                        interval = SEARCH_INTERVAL_SHORT;
                    } else {
                        interval = SEARCH_INTERVAL_LONG;
                    }
                    if (System.currentTimeMillis() - lastSearchFinishTime < interval) {
                        DebugLog.debugLog("SpeakActionController", "roboqul-search(screen_on) interval guard");
                        return;
                    } else {
                        // The search starts one second after screen on, tagged with the ScreenOn
                        // source.
                        ValvaVioCommands.startSearchWithDelay(emopa, "ScreenOn", 1000L);
                        return;
                    }
                } else {
                    return;
                }
            } else if (action.equals(screenOffAction)) {
                speakState.setInterrupted(true);
                if (brightWakeLock.isBright()) {
                    EventLogger.logMessage("[Speak] SPEAKINTERRUPT, SCREENOFF");
                    EmopaLogFile.logFourBytes(33, 2, 0, 0);
                }
                // In full mode, while in home and active, screen off re-registers the trigger
                // listeners that USER_PRESENT removed.
                if (isFullMode && inHome && inActivate) {
                    registerListener(true);
                }
                boolean isAudioActive = AudioState.isActive();
                // Speech ends on screen off only when KeyClamState reads 0 and AudioState is not
                // active; otherwise it keeps running with the screen dark.
                if (emopa.getInt("KeyClamState", 0) == 0 && !isAudioActive) {
                    finishSpeaking("StopByScreenOff");
                }
                if (!DeviceType.isNfp(context)) {
                    unregisterEvent("Shake");
                }
                // Screen off resets the screen, user-present and lock-vanished flags, which
                // re-enables speech that isLockDisappeared was blocking.
                isScreenOn = false;
                isUserPresent = false;
                isLockDisappeared = false;
                return;
            } else if (action.equals("jp.co.welrirel.android.emopa.action.local.USER_PRESENT") || action.equals("jp.co.welrirel.android.camera.ACTION_SHCAMERA_START")) {
                speakState.setInterrupted(true);
                unregisterEvent("Shake");
                if (brightWakeLock.isBright()) {
                    EventLogger.logMessage("[Speak] SPEAKINTERRUPT, USER_PRESENT");
                    EmopaLogFile.logFourBytes(33, 3, 0, 0);
                }
                finishSpeaking("StopByUnlock");
                // Camera start only counts as the lock vanishing when the screen is already on.
                if (action.equals("jp.co.welrirel.android.camera.ACTION_SHCAMERA_START")) {
                    if (isScreenOn) {
                        isLockDisappeared = true;
                    }
                }
                registerListener(false);
                isUserPresent = true;
                return;
            } else if (action.equals("jp.co.welrirel.android.emopa.action.local.WELCOMESHEET_STATE_CHANGED") || action.equals("jp.co.welrirel.android.emopa.action.local.DOCOMOLOCK_STATE_CHANGED")) {
                DebugLog.debugLog("SpeakActionController", "remove speakStopRunnable");
                handler.removeCallbacks(speakStopRunnable);
                boolean isAppearKeyguard;
                boolean isFromAod;
                if (action.equals("jp.co.welrirel.android.emopa.action.local.WELCOMESHEET_STATE_CHANGED")) {
                    // A missing extra defaults to true, so an intent without it counts as the
                    // keyguard appearing.
                    isAppearKeyguard = intent.getBooleanExtra("jp.co.welrirel.android.keyguard.extra.STATE_CHANGE", true);
                    long currentTimeMillis = System.currentTimeMillis();
                    isFromAod = false;
                    // Two welcome-sheet broadcasts under 50 ms apart mark the second as from AOD.
                    // Example: broadcasts at 1000 ms and 1030 ms give 30 < 50, so the second does
                    // not schedule a stop.
                    if (currentTimeMillis - lastWelcomeSheetTime < 50) {
                        isFromAod = true;
                    }
                    lastWelcomeSheetTime = currentTimeMillis;
                } else {
                    isAppearKeyguard = intent.getBooleanExtra("jp.co.welrirel.android.keyguard.extra.DOCOMOLOCK_STATE_CHANGE", true);
                    isFromAod = false;
                }
                DebugLog.debugLog("SpeakActionController", "isAppearKeyguard:" + isAppearKeyguard + " isFromAOD:" + isFromAod);
                if (isAppearKeyguard) {
                    // Shake is registered here only while isScreenOn is false, in full mode with
                    // the keyguard locked and the shake setting on.
                    if (isFullMode && !isScreenOn && new SpeakPermissionChecker(context).isKeyguardLocked() && shakeSetting.isEnabled()) {
                        registerEvent("Shake");
                        ShakeCounter.resetShakeCount();
                    }
                    isLockDisappeared = false;
                } else if (!isFromAod) {
                    if (isScreenOn) {
                        isLockDisappeared = true;
                    }
                    handler.postDelayed(speakStopRunnable, 100L);
                }
                return;
            } else {
                // Audio output becoming noisy marks the session interrupted and ends it.
                if (action.equals("android.media.AUDIO_BECOMING_NOISY")) {
                    speakState.setInterrupted(true);
                    finishSpeaking("StopByAudioOut");
                    return;
                } else if ("jp.co.welrirel.android.emopar.intent.gadget.ACTION_FULL_SCREEN_ACTIVITY_PUSH_YES".equals(action)) {
                    speakEngine.setInput("StopByPushOkButton");
                    return;
                } else if ("jp.co.welrirel.android.emopar.intent.gadget.ACTION_FULL_SCREEN_ACTIVITY_EMOMEMO_RETRY".equals(action)) {
                    speakEngine.setInput("StopByEmoMemoRetry");
                    return;
                } else if ("jp.co.welrirel.android.emopar.intent.gadget.ACTION_FULL_SCREEN_ACTIVITY_FINISH".equals(action)) {
                    if (speakState.isSpeaking()) {
                        speakState.setInterrupted(true);
                        finishSpeaking("StopByFinishedFullScreen");
                        return;
                    } else {
                        if (voiceRecognizer != null) {
                            voiceRecognizer.stop();
                        }
                        searchWakeLock.release();
                        return;
                    }
                } else if ("com.nextfp.android.util.sublcd.SUBLCD_ON".equals(action)) {
                    isSubLcdOn = true;
                    if (isFullMode && 1 == emopa.getInt("KeyClamState", 0) && shakeSetting.isEnabled()) {
                        registerEvent("Shake");
                        return;
                    } else {
                        return;
                    }
                } else if ("com.nextfp.android.util.sublcd.SUBLCD_OFF".equals(action)) {
                    isSubLcdOn = false;
                    unregisterEvent("Shake");
                    return;
                } else if ("jp.co.welrirel.android.emopar.intent.gadget.ACTION_FULL_SCREEN_ACTIVITY_RECOGNITION_START".equals(action)) {
                    speakEngine.setInput("requestVoiceRecognition");
                    return;
                } else {
                    return;
                }
            }
        }

        /**
         * The broadcast thread only posts; the captured intent is handled later on the controller
         * handler.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            handler.post(() -> handleIntent(intent));
        }
    }

    /**
     * Registered only during speech on devices where DeviceType.isNfp holds; an alarm broadcast
     * posts a StopByAlarm finish to the controller handler.
     */
    public class ShAlarmReceiver extends BroadcastReceiver {
        private void stopByAlarm() {
            finishSpeaking("StopByAlarm");
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            DebugLog.logInfo("SpeakActionController", "speak stop by sh alarm fired.");
            handler.post(() -> stopByAlarm());
        }
    }

    /**
     * Only a front-to-back turn ends speech; other orientation changes are ignored.
     */
    public class TurnOverListener implements TurnOverDetector.OrientationListener {
        @Override
        public void onOrientationChanged(TurnOverDetector.OrientationChange direction) {
            if (direction == TurnOverDetector.OrientationChange.FRONT_TO_BACK) {
                DebugLog.logInfo("SpeakActionController", "turned over front to back");
                EventLogger.logMessage("[Speak] SPEAKINTERRUPT, TURNOVER");
                EmopaLogFile.logFourBytes(33, 1, 0, 0);
                finishSpeaking("StopByTurnOver");
            }
        }
    }

    /**
     * Set as the engine listener on each start; it holds the speaking flag, the interrupted flag
     * and the source of the current message, and its callbacks drive the session lifecycle.
     */
    public class SpeakStateHandler implements DeviceService.DeviceListener {
        private boolean speaking = false;
        private boolean interrupted = false;
        private String requestFrom = null;

        /**
         * Set by the interrupting receivers and cleared by execSpeakAction before each attempt;
         * speakDependingOnSituation checks it after startTopic returns.
         */
        private void setInterrupted(boolean isClosed) {
            interrupted = isClosed;
        }

        /**
         * The engine closing ends the speaking state and gives back the bright wake lock.
         */
        @Override
        public void onClosed() {
            speaking = false;
            brightWakeLock.release();
        }

        @Override
        public void onChanged(String currentPackage, String currentActivity) {
            planner.onUserSpeakResponse(currentPackage, currentActivity);
        }

        /**
         * Hands the pending source to the planner, resets the resting time, clears requestFrom and
         * stamps the speak end time; onToggled also calls it when a source is still pending.
         */
        @Override
        public void onFailed(String str) {
            planner.speak(str);
            Bundle bundle = new Bundle();
            bundle.putBoolean("ParamRestingTimeReset", true);
            emopa.sendEvent("EmopaRestingTime", "SpeakActionController", bundle);
            requestFrom = null;
            lastSpeakEndTime = System.currentTimeMillis();
        }

        @Override
        public void onReady() {
            eventDispatcher.dispatch(SpeakDisplayConnector.Channel.Speak, "startScenario", null);
        }

        @Override
        public void onEvent(String actionTalkStyle, String triggerData) {
            planner.onDialogueRequest(actionTalkStyle, triggerData);
            eventDispatcher.dispatch(SpeakDisplayConnector.Channel.Speak, "startSpeak", "DialogueRequest");
        }

        /**
         * Speaking stays true until onClosed, resetSpeaking or onAllEndSpeech clears it, and while
         * it is true every new request is rejected.
         */
        @Override
        public void onStarted() {
            speaking = true;
        }

        /**
         * Clears the last recognized word, holds the search wake lock, then starts recognition on
         * the controller handler.
         */
        @Override
        public void onPaused() {
            AppPreferences store = AppPreferences.getInstance();
            store.putString("KeySpeechRecognizeWord", null);
            searchWakeLock.hold(false);
            handler.post(() -> startRecognition(store));
        }

        /**
         * The bright lock is acquired on the first message; if it did not come on bright, the
         * screen is left off. A held lock is only extended for EmoMemoReply messages.
         */
        @Override
        public void onMessage(String requestFrom) {
            speaking = true;
            if (!brightWakeLock.isHeld()) {
                brightWakeLock.acquire();
                if (!brightWakeLock.isBright()) {
                    brightWakeLock.setScreenOn(false);
                }
            } else if ("EmoMemoReply".equals(requestFrom)) {
                brightWakeLock.extend();
            }
            this.requestFrom = requestFrom;
        }

        @Override
        public void onFinished() {
            eventDispatcher.dispatch(SpeakDisplayConnector.Channel.Speak, "endScenario", null);
        }

        @Override
        public void onResumed() {
            DebugLog.debugLog("SpeakActionController", "onEffectEnd()");
            eventDispatcher.dispatch(SpeakDisplayConnector.Channel.Speak, "stopEffect", null);
        }

        /**
         * A partial wake lock limited by TimeoutConfig.timeout keeps the CPU up until finishAllEnd
         * runs on the controller handler and releases it.
         */
        @Override
        public void onToggled(boolean ignoreGuard) {
            DebugLog.debugLog("SpeakActionController", "onAllEnd()");
            if (requestFrom != null) {
                onFailed(requestFrom);
            }
            PowerManager.WakeLock wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SpeakActionController");
            wakeLock.acquire(TimeoutConfig.timeout);
            handler.post(() -> finishAllEnd(ignoreGuard, wakeLock));
        }

        public void resetSpeaking() {
            speaking = false;
        }

        public String getRequestFrom() {
            return requestFrom;
        }

        private boolean isInterrupted() {
            return interrupted;
        }

        public boolean isSpeaking() {
            return speaking;
        }

        private void finishAllEnd(boolean ignoreGuard, PowerManager.WakeLock wakeLock) {
            onAllEndSpeech(ignoreGuard);
            wakeLock.release();
        }

        /**
         * A recognition result leads to a fresh VoiceSearch request through the normal
         * execSpeakAction path, which VoiceSearch lets past the 10 s guard.
         */
        private void speakVoiceSearch() {
            SpeakActionController.this.execSpeakAction("VoiceSearch", null);
            searchWakeLock.release();
        }

        /**
         * A null result stores null and bumps the persistent fail count. Example: a stored count
         * of 2 becomes 3 after one more failed recognition.
         */
        private void onSearchResult(AppPreferences store, String recognitionResult) {
            DebugLog.debugLog("SpeakActionController", "Search result " + recognitionResult);
            store.putString("KeySpeechRecognizeWord", recognitionResult);
            if (recognitionResult == null) {
                int failCount = store.getInt("KeySpeechRecognizeFailCount") + 1;
                store.putInt("KeySpeechRecognizeFailCount", failCount);
                DebugLog.debugLog("SpeakActionController", "add voice search fail count to " + failCount);
            }
            handler.post(() -> speakVoiceSearch());
        }

        /**
         * Recognition needs the full screen; if it has already closed, the held search wake lock
         * is released and nothing starts.
         */
        private void startRecognition(AppPreferences store) {
            if (!isFullScreenAppeared) {
                DebugLog.debugLog("SpeakActionController", "Fullscreen has already closed.");
                searchWakeLock.release();
                return;
            }
            voiceRecognizer = new VoiceSearchRecognizer(context, (recognitionResult) -> onSearchResult(store, recognitionResult));
            voiceRecognizer.start();
        }

        /**
         * A natural end stamps the end time, drops the bright state, then finishes with
         * StopSpeakFinished, passing isFakeEnd on as ignoreGuard so the display gets
         * stopSpeakHasNext.
         */
        private void onAllEndSpeech(boolean isFakeEnd) {
            DebugLog.debugLog("SpeakActionController", "onAllEndSpeech()");
            lastSpeakEndTime = System.currentTimeMillis();
            brightWakeLock.releaseBright();
            finishSpeaking("StopSpeakFinished", isFakeEnd);
            speaking = false;
        }
    }

    /**
     * Builds the listeners and starts both handler threads, but handler and sensorHandler are only
     * created later in startService.
     */
    public SpeakActionController(Context context, LorroDorManager emopa, TopicSpeechController speakEngine, SpeakPlannerAdapter planner, SpeakDisplayConnector eventDispather) {
        this.orientation = new double[3];
        this.proximityListener = new ProximitySensor.ProximityListener() {
            @Override
            public void onValueChanged(float distance) {
                SpeakActionController.this.onProximityChanged(distance);
            }
        };
        // Only AUDIOFOCUS_LOSS (-1) and AUDIOFOCUS_LOSS_TRANSIENT (-2) stop speech; a duckable
        // loss and any gain are ignored.
        this.audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                if (focusChange != -2 && focusChange != -1) {
                    return;
                }
                DebugLog.debugLog("SpeakActionController", "audio focus loss: " + focusChange);
                unregisterEvent("Shake");
                if (brightWakeLock.isBright()) {
                    EventLogger.logMessage("[Speak] SPEAKINTERRUPT, AUDIOFOCUS");
                    EmopaLogFile.logFourBytes(33, 35, 0, 0);
                }
                finishSpeaking("StopByAudioFocus");
            }
        };
        // Partial-mode battery events: skipped while the dock is connected or
        // DefaultOnSpeakManager forbids the state; only states 1 and 2 speak, and only when not
        // charging.
        this.batteryListener = new TripleListener() {
            @Override
            public void onTriple(int state, int level, long time) {
                if (DebugLog.isEnabled()) {
                    DebugLog.debugLog("SpeakActionController", "onBatteryStateChanged(" + state + ", " + level + ", " + DateFormat.format("MM/dd kk:mm:ss", time) + ")");
                }
                if (DockAvailability.isConnected(SpeakActionController.this.context)) {
                    DebugLog.debugLog("SpeakActionController", "Avoid charge event while dock connecting.");
                } else if (!defaultOnSpeakManager.isPermitted(state)) {
                    DebugLog.debugLog("SpeakActionController", "Not permitted to speak by DefaultOnSpeakManager");
                } else if ((state == 1 || state == 2) && !ChargeState.isCharging(SpeakActionController.this.context)) {
                    execSpeakAction("Battery", Integer.toString(state));
                }
            }
        };
        // State 1 waits one second, then registers the TormeVan listener for the current inHome
        // unless ValvoRioManager reports speaking; state 2 always unregisters it.
        this.chargeListener = new TripleListener() {
            @Override
            public void onTriple(int state, int count, long sensorStartTime) {
                switch (state) {
                    case 1:
                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException e) {
                        }
                        if (!ValvoRioManager.getInstance().isSpeaking()) {
                            registerTormeVan(inHome);
                            return;
                        }
                        return;
                    case 2:
                        registerTormeVan(false);
                        return;
                }
            }
        };
        this.activeTriggerListener = (requestFrom, data) -> onActiveTrigger(requestFrom, data);
        this.dockListener = (isOn) -> onDockStateChanged(isOn);
        this.tormeVanListener = () -> onTormeVanDetected();
        this.orientationListener = (pitch, yaw, rall) -> onOrientationChanged(pitch, yaw, rall);
        this.tormeVanSettingRunnable = () -> onTormeVanSettingChanged();
        // Debug-only hook that starts a PutDown request directly on the thread that delivers the
        // local broadcast.
        this.putDownDebugReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                execSpeakAction("PutDown", null);
            }
        };
        screenOffAction = "jp.co.welrirel.android.emopa.action.local.NONORDERED_SCREEN_OFF";
        this.context = context;
        this.emopa = emopa;
        this.planner = planner;
        // Both threads start here and stay running across stopService, so a later startService
        // builds new handlers on the same loopers.
        this.handlerThread = new HandlerThread("SpeakActionController");
        this.sensorHandlerThread = new HandlerThread("SpeakActionControllerSensor");
        this.handlerThread.start();
        this.sensorHandlerThread.start();
        this.speakEngine = speakEngine;
        this.speakState = new SpeakStateHandler();
        this.eventDispatcher = eventDispather;
        this.speakVolume = new VolumeController(context);
        // Drives the shake setting used to gate Shake registration; its state callbacks come back
        // to this controller once startService sets the listener.
        this.shakeSetting = new BroadcastRepeater2(this.emopa);
        this.brightWakeLock = new SpeakWakeLock(context, "BrightWakelock");
        this.searchWakeLock = new SpeakWakeLock(context, "SearchWakelock");
        this.defaultOnSpeakManager = new DefaultOnSpeakManager(context, emopa);
        this.interruptRecovery = new PutdownSuspender(this.context, this.emopa);
    }

    /**
     * Registers only when asked and the TormeVan setting is enabled; any other case unregisters,
     * so a false argument or a disabled setting both remove the listener.
     */
    private void registerTormeVan(boolean registerWakeup) {
        DebugLog.debugLog("SpeakActionController", "registerTormeVan:" + (registerWakeup ? "true" : "false"));
        if (registerWakeup && TormeVanUtils.isTormeVanEnabled(context)) {
            emopa.registerListener(tormeVanListener, handler);
        } else {
            emopa.unregisterListener(tormeVanListener);
        }
    }

    /**
     * The listener is both stopped and removed so the sensor holds no callback to this controller.
     */
    private void unregisterProximityListener() {
        if (isProximityRegistered) {
            proximitySensor.stopListening();
            proximitySensor.removeListener(proximityListener);
            isProximityRegistered = false;
        }
    }

    /**
     * Asks for transient focus, or the duckable form when music is playing and the source is not
     * EmoMemoTrigger; the stream comes from DeviceCapability.getCapabilityLevel.
     */
    private int requestAudioFocus(String requestFrom) {
        DebugLog.debugLog("SpeakActionController", "requestAudioFocus()");
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            int duration = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
            if (!"EmoMemoTrigger".equals(requestFrom) && audioManager.isMusicActive()) {
                duration = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK;
            }
            return audioManager.requestAudioFocus(audioFocusListener, DeviceCapability.getCapabilityLevel(context), duration);
        }
        return -1;
    }

    private void registerPutDownDebugReceiver() {
        final LocalBroadcastManager broadcast = LocalBroadcastManager.getInstance(context);
        broadcast.registerReceiver(putDownDebugReceiver, new IntentFilter("jp.co.welrirel.android.emopar.action.DEBUG_PUTDOWN"));
    }

    /**
     * A non-null receiver means it is already registered, so repeated startService calls add
     * nothing.
     */
    private void registerFullScreenReceiver() {
        if (fullScreenReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("jp.co.welrirel.android.emopar.intent.gadget.ACTION_FULL_SCREEN_ACTIVITY_START");
            filter.addAction("jp.co.welrirel.android.emopar.intent.gadget.ACTION_FULL_SCREEN_GADGET_FINISH");
            fullScreenReceiver = new FullScreenReceiver();
            LocalBroadcastManager.getInstance(context).registerReceiver(fullScreenReceiver, filter);
        }
    }

    /**
     * Registers the receiver both as a system receiver, with onReceive on a dedicated thread, and
     * with LocalBroadcastManager for the local actions. unregisterScreenStateReceiver must remove it from
     * both. A second call does nothing while the receiver exists.
     */
    private void registerScreenStateReceiver() {
        if (screenStateReceiver != null) {
            return;
        }
        IntentFilter detector = new IntentFilter();
        detector.addAction("com.nextfp.android.util.sublcd.SUBLCD_ON");
        detector.addAction("com.nextfp.android.util.sublcd.SUBLCD_OFF");
        // The camera-start action is only listened for on devices where DeviceType.isNfp is false.
        if (!DeviceType.isNfp(context)) {
            detector.addAction("jp.co.welrirel.android.camera.ACTION_SHCAMERA_START");
        }
        detector.addAction("android.media.AUDIO_BECOMING_NOISY");
        // Its own thread receives the system broadcasts, but onReceive only posts to the
        // controller handler.
        screenStateWorker = new HandlerThread("ScreenStateReceiver");
        screenStateWorker.start();
        Handler receiverHandler = new Handler(screenStateWorker.getLooper());
        screenStateReceiver = new ScreenStateReceiver();
        // RECEIVER_EXPORTED lets broadcasts from other apps, such as the sub LCD and camera
        // actions, reach this receiver.
        context.getApplicationContext().registerReceiver(screenStateReceiver, detector, null, receiverHandler, Context.RECEIVER_EXPORTED);
        detector = new IntentFilter();
        detector.addAction("jp.co.welrirel.android.emopa.action.local.SCREEN_ON");
        detector.addAction(screenOffAction);
        detector.addAction("jp.co.welrirel.android.emopa.action.local.USER_PRESENT");
        detector.addAction("jp.co.welrirel.android.emopa.action.local.WELCOMESHEET_STATE_CHANGED");
        detector.addAction("jp.co.welrirel.android.emopa.action.local.DOCOMOLOCK_STATE_CHANGED");
        detector.addAction("jp.co.welrirel.android.emopar.intent.gadget.ACTION_FULL_SCREEN_ACTIVITY_FINISH");
        detector.addAction("jp.co.welrirel.android.emopar.intent.gadget.ACTION_FULL_SCREEN_ACTIVITY_PUSH_YES");
        detector.addAction("jp.co.welrirel.android.emopar.intent.gadget.ACTION_FULL_SCREEN_ACTIVITY_EMOMEMO_RETRY");
        detector.addAction("jp.co.welrirel.android.emopar.intent.gadget.ACTION_FULL_SCREEN_ACTIVITY_RECOGNITION_START");
        LocalBroadcastManager.getInstance(context).registerReceiver(screenStateReceiver, detector);
    }

    /**
     * Sends the TormeVan guard flag as a TormeVanTrigger event; true during speech, false once
     * listeners or the session allow it again.
     */
    private void setTormeVanGuard(boolean isListening) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("ParamTormeVanEnableGuard", isListening);
        emopa.sendEvent("TormeVanTrigger", "SpeakActionController", bundle);
    }

    /**
     * Runs under the controller monitor that finishSpeaking also takes, so a stop from another
     * thread waits until this start returns. Each failure logs an error and returns false so
     * execSpeakAction can release the wake lock and retrigger.
     */
    private synchronized boolean speakDependingOnSituation(String requestFrom, String requestDetail) {
        if (speakState.isSpeaking()) {
            DebugLog.logInfo("SpeakActionController", "already speaking.");
            ErrorHistoryRepository.insertError(context, "speak fail", "already speaking", requestFrom, null);
            return false;
        } else if (!brightWakeLock.isHeld()) {
            EmopaLogFile.logFourBytes(1, 1, 0, 1);
            if (DebugLog.isEnabled()) {
                DebugLog.logInfo("SpeakActionController", "No wakelock : isHeld " + brightWakeLock.isHeld());
                EventLogger.logMessage("[Speak] fail : No wakelock : isHeld " + brightWakeLock.isHeld());
                ErrorHistoryRepository.insertError(context, "speak fail", "no wakelock", requestFrom, null);
            }
            return false;
        } else if (!isSpeakingOK(requestFrom, requestDetail)) {
            return false;
        } else {
            // Waits up to 2 s for ValvoRioManager to stop speaking before any topic work starts.
            if (!waitWorkingThread(TimeUnit.SECONDS.toMillis(2L))) {
                DebugLog.logInfo("SpeakActionController", "Already working other thread.");
                EventLogger.logMessage("[Speak] fail : Already working other thread.");
                ErrorHistoryRepository.insertError(context, "speak fail", "working other thread", requestFrom, null);
                return false;
            }
            // Start of the preparation clock; it is checked once before the screen and lock-effect
            // wait and once after.
            long greetingTopicStart = System.currentTimeMillis();
            speakEngine.setListener(speakState);
            boolean isMusicStopped = new SpeakPermissionChecker(context).isAvailable();
            boolean isSpeakDuringMusic = VoiceUtility.isHeadsetPlugged(context);
            // Triggered speech is a headset plugged while SpeakPermissionChecker.isAvailable is
            // false, VoiceSearch, or a priority detail; such speech skips the focus request and
            // fades out the matching stream.
            boolean isFromTrigger = (isSpeakDuringMusic && !isMusicStopped) || "VoiceSearch".equals(requestFrom) || priorityTriggers.contains(requestDetail);
            DebugLog.debugLog("SpeakActionController", "speakDependingOnSituation : " + requestFrom + (requestDetail == null ? "" : " " + requestDetail));
            TopicSpeechController.TopicResult speakResponse = speakEngine.startTopic(requestFrom, requestDetail, isFromTrigger);
            // For PutDown, whether a topic exists is sent as the topic oscillation mode and
            // persisted, and registerListener reads that key back with true as its default.
            if ("PutDown".equals(requestFrom)) {
                setOscillationMode(TopicSpeechController.TopicResult.NO_TOPIC != speakResponse, "topic");
                AppPreferences.getInstance().putBoolean("key_oscillation_topic_exist", speakResponse != TopicSpeechController.TopicResult.NO_TOPIC);
            }
            if (TopicSpeechController.TopicResult.NO_TOPIC == speakResponse) {
                ErrorHistoryRepository.insertError(context, "speak fail", "no topic", requestFrom, null);
                return false;
            } else if (speakState.isInterrupted()) {
                ErrorHistoryRepository.insertError(context, "speak fail", "interrupted", requestFrom, null);
                return false;
            } else {
                long preparationTime = System.currentTimeMillis() - greetingTopicStart;
                long acceptableTime = PREPARATION_TIMEOUT;
                // Example: startTopic took 61 000 ms, which exceeds the 60 000 ms limit, so the
                // attempt fails before the screen is touched.
                if (preparationTime > acceptableTime) {
                    DebugLog.debugLog("SpeakActionController", "speak fail : preparation is too long before lcd on.");
                    EventLogger.logMessage("[Speak] fail : preparation is too long before lcd on.");
                    ErrorHistoryRepository.insertError(context, "speak fail", "in preparation before lcd", requestFrom, null);
                    return false;
                }
                // On devices where DeviceType.isNfp is false, non-Planner sources and Planner with
                // BroadcastDebug, HangupTrigger or SyviVex take the screen-on path; other requests
                // keep the bright lock screen off.
                if (!DeviceType.isNfp(context) && (!isPlannerRequest(requestFrom) || "BroadcastDebug".equals(requestDetail) || "HangupTrigger".equals(requestDetail) || "SyviVex".equals(requestDetail))) {
                    if (!noScreenOnTriggers.contains(requestDetail)) {
                        // A debug preference suppresses the screen-on request, but the bright lock
                        // is still marked screen-on.
                        if (!AppPreferences.getInstance().getBoolean("jp.co.welrirel.android.emopar.debug.broadcast.IGNORE_SCREEN_LOCK", false)) {
                            eventDispatcher.dispatch(SpeakDisplayConnector.Channel.Speak, "requestScreenOn", null);
                        }
                    }
                    brightWakeLock.setScreenOn(true);
                    if (SystemServiceManager.isLibraryAvailable()) {
                        DebugLog.debugLog("SpeakActionController", "start check for Disney Effect");
                        // When the system library is present, speech waits for any lock-screen
                        // effect; waitLockEffect returning false aborts with StopByLockEffect.
                        if (!waitLockEffect(requestFrom, requestDetail)) {
                            DebugLog.debugLog("SpeakActionController", "end check for Disney Effect: not speak");
                            EventLogger.logMessage("[Speak] fail : disney effect");
                            EmopaLogFile.logSmall(8);
                            eventDispatcher.dispatch(SpeakDisplayConnector.Channel.Speak, "stopSpeak", "StopByLockEffect");
                            return false;
                        }
                        DebugLog.debugLog("SpeakActionController", "end check for Disney Effect: speak now");
                    }
                } else {
                    brightWakeLock.setScreenOn(false);
                    // Planner speech with no headset still asks the display to turn the screen on,
                    // although the bright lock stays in screen-off mode.
                    if (isPlannerRequest(requestFrom) && !isSpeakDuringMusic) {
                        eventDispatcher.dispatch(SpeakDisplayConnector.Channel.Speak, "requestScreenOn", null);
                    }
                }
                // requestAudioFocus returns -1 when no AudioManager is available, so that case
                // fails here.
                if (isFromTrigger || AudioManager.AUDIOFOCUS_REQUEST_GRANTED == requestAudioFocus(requestFrom)) {
                    // Second deadline check, after the screen-on request and the effect wait,
                    // which can together take more than 12 s.
                    if (System.currentTimeMillis() - greetingTopicStart > acceptableTime) {
                        DebugLog.debugLog("SpeakActionController", "speak fail : preparation is too long after lcd on.");
                        EventLogger.logMessage("[Speak] fail : preparation is too long after lcd on.");
                        ErrorHistoryRepository.insertError(context, "speak fail", "in preparation after lcd", requestFrom, null);
                        eventDispatcher.dispatch(SpeakDisplayConnector.Channel.Speak, "stopSpeak", "StopByTimeError");
                        return false;
                    } else {
                        SoftVoiceDetector eventHandler = new SoftVoiceDetector(context, sensorHandler);
                        speakVolume.startSpeech(eventHandler);
                        // startSession receives the mute state from VolumeController; an ERROR
                        // result stops the display and fails the attempt.
                        if (speakEngine.startSession(requestFrom, requestDetail, isFromTrigger, speakVolume.isMuted()) == TopicSpeechController.StartResult.ERROR) {
                            eventDispatcher.dispatch(SpeakDisplayConnector.Channel.Speak, "stopSpeak", "StopByError");
                            ErrorHistoryRepository.insertError(context, "speak fail", "speak error", requestFrom, null);
                            return false;
                        }
                        // Success needs ValvoRioManager ready or the engine already reporting
                        // speech through onStarted or onMessage.
                        if (ValvoRioManager.getInstance().isReady() || speakState.isSpeaking()) {
                            // From here on the session owns the TormeVan guard, the cover
                            // interrupt broadcast, the indicator, the turn-over detector and the
                            // alarm and silence receivers, all undone in finishSpeaking.
                            setTormeVanGuard(true);
                            context.sendBroadcast(new Intent("jp.co.welrirel.android.coverui.action.INTERRUPT_START"));
                            SpeakIndicator.show(context);
                            eventDispatcher.dispatch(SpeakDisplayConnector.Channel.Speak, "startSpeak", requestFrom);
                            if (!DeviceType.isNfp(context) && !isPlannerRequest(requestFrom)) {
                                registerTurnOverDetector(requestFrom);
                            }
                            registerShAlarmAppReceiver();
                            registerQuickSilenceReceiver();
                            // VoiceSearch never fades streams; other triggered speech fades the
                            // ring for CallTrigger, the alarm for AlarmTrigger and the current
                            // stream otherwise.
                            if (isFromTrigger && !"VoiceSearch".equals(requestFrom)) {
                                if ("CallTrigger".equals(requestDetail)) {
                                    speakVolume.fadeOutRing();
                                } else if ("AlarmTrigger".equals(requestDetail)) {
                                    speakVolume.fadeOutAlarm();
                                } else {
                                    speakVolume.fadeOutStream();
                                }
                            }
                            boolean isManner = AudioUtility.isSilentMode(context);
                            int defaultVolume = speakVolume.getVolume();
                            EventLogger.logMessage("[Speak] Manner mode " + isManner + ", volume " + defaultVolume);
                            EmopaLogFile.logFourBytes(32, isManner ? 1 : 0, defaultVolume, 0);
                            return true;
                        } else {
                            eventDispatcher.dispatch(SpeakDisplayConnector.Channel.Speak, "stopSpeak", "StopByAlreadySpeaking");
                            ErrorHistoryRepository.insertError(context, "speak fail", "start speak error", requestFrom, null);
                            return false;
                        }
                    }
                } else {
                    eventDispatcher.dispatch(SpeakDisplayConnector.Channel.Speak, "stopSpeak", "StopByAudioFocus");
                    ErrorHistoryRepository.insertError(context, "speak fail", "not get audiofocus", requestFrom, null);
                    return false;
                }
            }
        }
    }

    /**
     * The sensor is created once and reused; each registration delivers readings on the sensor
     * handler.
     */
    private void registerOrientationListener() {
        if (orientationSensor == null) {
            orientationSensor = new OrientationSensor(context);
        }
        orientationSensor.registerListener(orientationListener, sensorHandler);
    }

    /**
     * Any previous detector is stopped first, so only one turn-over detector runs at a time.
     */
    private void registerTurnOverDetector(String requestFrom) {
        unregisterTurnOverDetector();
        turnOverDetector = new TurnOverDetector(context, sensorHandler, requestFrom);
        turnOverListener = new TurnOverListener();
        turnOverDetector.addListener(turnOverListener);
        turnOverDetector.start();
        // Shake sessions also watch proximity, but registerProximityListener only starts it during
        // a ring or call stream.
        if (requestFrom.equals("Shake")) {
            registerProximityListener();
        }
    }

    /**
     * Requires registerOrientationListener to have run first, since that creates the sensor.
     */
    private void unregisterOrientationListener() {
        orientationSensor.unregisterListener(orientationListener);
    }

    /**
     * Also drops the proximity listener that registerTurnOverDetector may have started.
     */
    private void unregisterTurnOverDetector() {
        if (turnOverDetector == null) {
            return;
        }
        if (turnOverListener != null) {
            turnOverDetector.removeListener(turnOverListener);
            turnOverListener = null;
        }
        turnOverDetector.stop();
        unregisterProximityListener();
    }

    private void unregisterQuickSilenceReceiver() {
        DebugLog.debugLog("SpeakActionController", "unregisterQuickSilenceReceiver");
        SilentRingerListener.unregisterSilentRingerListener(context);
    }

    /**
     * Matches registerShAlarmAppReceiver, which only registers on devices where DeviceType.isNfp
     * holds.
     */
    private void unregisterShAlarmAppReceiver() {
        if (DeviceType.isNfp(context) && shAlarmReceiver != null) {
            DebugLog.debugLog("SpeakActionController", "unregisterShAlarmAppReceiver");
            context.getApplicationContext().unregisterReceiver(shAlarmReceiver);
            shAlarmReceiver = null;
        }
    }

    private void unregisterPutDownDebugReceiver() {
        final LocalBroadcastManager broadcast = LocalBroadcastManager.getInstance(context);
        broadcast.unregisterReceiver(putDownDebugReceiver);
    }

    private void unregisterFullScreenReceiver() {
        if (fullScreenReceiver != null) {
            final LocalBroadcastManager broadcast = LocalBroadcastManager.getInstance(context);
            broadcast.unregisterReceiver(fullScreenReceiver);
            fullScreenReceiver = null;
        }
    }

    /**
     * Removes the receiver from both the application context and LocalBroadcastManager, then quits
     * its thread after pending messages.
     */
    private void unregisterScreenStateReceiver() {
        if (screenStateReceiver == null) {
            return;
        }
        context.getApplicationContext().unregisterReceiver(screenStateReceiver);
        final LocalBroadcastManager broadcast = LocalBroadcastManager.getInstance(context);
        broadcast.unregisterReceiver(screenStateReceiver);
        screenStateReceiver = null;
        if (screenStateWorker != null) {
            screenStateWorker.quitSafely();
            screenStateWorker = null;
        }
    }

    /**
     * Proximity is watched only when stream 2 or stream 0 is active and the device has the sensor.
     */
    private void registerProximityListener() {
        boolean voice = AudioStreamUtil.isStreamActive(2, 0);
        boolean call = AudioStreamUtil.isStreamActive(0, 0);
        if (voice || call) {
            if (ProximitySensor.hasProximitySensor(context)) {
                if (!isProximityRegistered) {
                    if (proximitySensor == null) {
                        proximitySensor = new ProximitySensor(context, sensorHandler);
                    }
                    proximitySensor.addListener(proximityListener);
                    proximitySensor.startListening();
                    isProximityRegistered = true;
                }
            }
        }
    }

    /**
     * Each client name (preference, topic, morning) reports its own oscillation vote through a
     * PutDown event.
     */
    private void setOscillationMode(boolean enable, String clientName) {
        Bundle inData = new Bundle();
        inData.putBoolean("HandsetParamOscillationMode", enable);
        inData.putString("HandsetParamOscillationClient", clientName);
        emopa.sendEvent("PutDown", "SpeakActionController", inData);
    }

    /**
     * Entry for every speak request; a rejected request goes to requestRetrigger, which only
     * answers Planner sources.
     */
    private void execSpeakAction(String requestFrom, String requestDetail) {
        if (!canAcceptSpeakRequest(requestFrom, requestDetail)) {
            requestRetrigger(requestFrom, requestDetail);
            return;
        }
        lastRequestTime = SystemClock.elapsedRealtime();
        // VoiceSearch keeps the stream chosen for the session that led to it.
        if (!"VoiceSearch".equals(requestFrom)) {
            int useStreamType;
            // Sources starting with EmoMemoTrigger use stream 0 unless the emo-memo stream setting
            // or an earphone allows the normal stream. Planner sources use stream 0 and set the
            // silent-planner flag unless an earphone is connected or the detail is a system
            // trigger. Example: "Planner" with "SyviVex" and no earphone uses the configured
            // stream.
            if (!requestFrom.startsWith("EmoMemoTrigger") || VoiceCommandParser.isEmoMemoScreenOn(context) || VoiceUtility.isHeadsetPlugged(context)) {
                if (!requestFrom.startsWith("Planner") || VoiceUtility.isHeadsetPlugged(context) || systemTriggers.contains(requestDetail)) {
                    useStreamType = DeviceCapability.getCapabilityLevel(context);
                } else {
                    AudioState.setSilentPlanner(true);
                    useStreamType = 0;
                }
            } else {
                useStreamType = 0;
            }
            speakEngine.setLevel(useStreamType);
            AppPreferences.getInstance().putInt("KEY_SPEAK_AUDIO_STREAM", useStreamType);
        }
        // The interrupted flag is cleared before the attempt so only interruptions during this
        // attempt abort it.
        isExecuting = true;
        speakState.setInterrupted(false);
        // The bright lock is acquired before speakDependingOnSituation checks that it is held.
        synchronized (this) {
            brightWakeLock.acquire();
            DebugLog.debugLog("SpeakActionController", "execSpeakAction(" + requestFrom + ", " + requestDetail + ")");
            boolean isSpeaking = speakDependingOnSituation(requestFrom, requestDetail);
            // The lock is kept if the engine already reports speaking even though the start
            // returned false.
            if (!isSpeaking && !speakState.isSpeaking()) {
                brightWakeLock.release();
            }
            if (!isSpeaking) {
                requestRetrigger(requestFrom, requestDetail);
            }
        }
        isExecuting = false;
    }

    /**
     * Shake waits 0 ms for an effect to start; others wait up to 2 s when the effect is allowed
     * for the trigger, with Battery detail 1 using the charge trigger and the rest the LCD-on
     * trigger.
     */
    private boolean waitLockEffect(String requestFrom, String requestDetail) {
        long inspectDelayTime = 0L;
        if (!requestFrom.equals("Shake")) {
            BezelEffectState.EffectTrigger delayParam = "Battery".equals(requestFrom) && Integer.toString(1).equals(requestDetail)
                    ? BezelEffectState.EffectTrigger.CHARGE : BezelEffectState.EffectTrigger.LCD_ON;
            if (lockEffectChecker.isEffectAllowed(delayParam)) {
                inspectDelayTime = 2000L;
            }
        }
        BezelEffectState.StartState effectStartState = lockEffectChecker.waitForStartState(inspectDelayTime);
        if (BezelEffectState.StartState.NOT_STARTED == effectStartState) {
            DebugLog.debugLog("SpeakActionController", "disney effect not started");
            return true;
        }
        // A started effect is waited on for up to 10 s; only a MOTIF_ANIMATION end lets speech go
        // ahead, while a long effect or a timeout refuses it.
        BezelEffectState.EndState effectMode = lockEffectChecker.waitForEndState(10000L);
        if (BezelEffectState.EndState.MOTIF_ANIMATION == effectMode) {
            DebugLog.debugLog("SpeakActionController", "motif disney effect end");
            return true;
        }
        DebugLog.debugLog("SpeakActionController", "disney long effect or timeout");
        return false;
    }

    /**
     * Polls every 100 ms until ValvoRioManager is not speaking or the timeout passes, then checks
     * once more. Example: 2000 ms gives about 20 polls before the final check.
     */
    private boolean waitWorkingThread(long timeout) {
        long startTime = SystemClock.elapsedRealtime();
        do {
            if (!ValvoRioManager.getInstance().isSpeaking()) {
                return true;
            }
            SystemClock.sleep(100L);
            DebugLog.debugLog("SpeakActionController", "wait existWorkingThread");
        } while (SystemClock.elapsedRealtime() <= startTime + timeout);
        return !ValvoRioManager.getInstance().isSpeaking();
    }

    private synchronized void finishSpeaking(String requestFrom) {
        finishSpeaking(requestFrom, false);
    }

    static {
        TimeUnit timeUnit = TimeUnit.SECONDS;
        PREPARATION_TIMEOUT = timeUnit.toMillis(60L);
        SEARCH_INTERVAL_SHORT = timeUnit.toMillis(3L);
        SEARCH_INTERVAL_LONG = timeUnit.toMillis(5L);
        BATTERY_EVENT_INTERVAL = timeUnit.toMillis(15L);

        KEEP_GUARD_STOP_REASONS = Arrays.asList("StopByAlarm", "StopByCall", "StopByAlreadySpeaking", "StopByUnlock");
        INTERRUPT_STOP_REASONS = Arrays.asList("StopByTurnOver", "StopByFinishedFullScreen");
    }
    /**
     * Shared teardown for every stop reason; synchronized with the start sequence, so it never
     * runs in the middle of speakDependingOnSituation from another thread.
     */
    private synchronized void finishSpeaking(String requestFrom, boolean ignoreGuard) {
        DebugLog.debugLog("SpeakActionController", "finishSpeaking(" + requestFrom + ")");
        // Stopping the dock search stamps lastSearchFinishTime, which the screen-on handler uses
        // for its interval guard.
        if (!searchSkipStopReasons.contains(requestFrom)) {
            if (DockAvailability.isConnected(context)) {
                lastSearchFinishTime = System.currentTimeMillis();
                ValvaVioCommands.stopSearchWithDelay(emopa, "EmopaSpeakFinish", 500L);
            }
        }
        unregisterTurnOverDetector();
        unregisterShAlarmAppReceiver();
        unregisterQuickSilenceReceiver();
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("jp.co.welrirel.android.emopar.action.STOP_WAITPROX_TALKSTYLE"));
        // Any stop except the natural end also stops a running recognizer and its wake lock.
        if (!"StopSpeakFinished".equals(requestFrom)) {
            if (voiceRecognizer != null) {
                voiceRecognizer.stop();
            }
            searchWakeLock.release();
        }
        // The speak end time is only stamped when the engine reports a successful stop.
        if (speakEngine.queryTopic(requestFrom) == TopicSpeechController.StopResult.STOP_SUCCESSFULLY) {
            lastSpeakEndTime = System.currentTimeMillis();
        }
        eventDispatcher.dispatch(SpeakDisplayConnector.Channel.Speak, ignoreGuard ? "stopSpeakHasNext" : "stopSpeak", requestFrom);
        speakVolume.finishSpeech();
        // The bright lock is kept only for StopByUnlock during execSpeakAction, which releases it
        // itself if the attempt fails.
        if (!"StopByUnlock".equals(requestFrom) || !isExecuting) {
            brightWakeLock.release();
        }
        if ("StopSpeakFinished".equals(requestFrom)) {
            speakState.resetSpeaking();
        }
        abandonAudioFocus();
        SpeakIndicator.hide(context);
        // A natural end with TormeVan available restores the listener 2 s later; otherwise the
        // guard is cleared unless the reason is in KEEP_GUARD_STOP_REASONS.
        if (TormeVanUtils.isTormeVanAvailable(context) && "StopSpeakFinished".equals(requestFrom)) {
            handler.postDelayed(() -> restoreTormeVan(), 2000L);
        } else if (!KEEP_GUARD_STOP_REASONS.contains(requestFrom)) {
            setTormeVanGuard(false);
        }
        // Screen off skips the cover interrupt-end broadcast; all other reasons send it.
        if (!"StopByScreenOff".equals(requestFrom)) {
            context.sendBroadcast(new Intent("jp.co.welrirel.android.coverui.action.INTERRUPT_END"));
        }
        planner.resetPlanners();
        AudioState.setActive(false);
        AudioState.setSilentPlanner(false);
        // Only StopByTurnOver and StopByFinishedFullScreen start the interrupt recovery.
        if (INTERRUPT_STOP_REASONS.contains(requestFrom)) {
            interruptRecovery.startSuspend();
        }
    }
    /**
     * Negative after a clock change back, and about the current time while lastSpeakEndTime is
     * still -1.
     */
    private long getElapsedSinceLastSpeak() {
        return System.currentTimeMillis() - lastSpeakEndTime;
    }
    /**
     * Prefers SafeGuardSensor, otherwise a fresh ProximitySensor; each read waits up to 5 s and a
     * distance of 0 or less counts as near. With neither sensor the answer is false.
     */
    private boolean isInProximity() {
        double distance;
        boolean inProximity = false;
        boolean isNfp = SafeGuardSensor.hasSafeGuardSensor(context);
        if (isNfp) {
            if (nfpProximitySensor == null) {
                nfpProximitySensor = new SafeGuardSensor(context);
            }
            distance = nfpProximitySensor.readValue(5000L);
            if (distance <= 0.0f) {
                inProximity = true;
            }
        } else if (ProximitySensor.hasProximitySensor(context)) {
            distance = new ProximitySensor(context, sensorHandler).readProximityValue(5000L);
            if (distance <= 0.0f) {
                inProximity = true;
            }
        }
        return inProximity;
    }
    /**
     * Defaults to true when the preference has never been written.
     */
    public static boolean isSpeakWithEarphoneEnabled(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean("preference_speak_with_earphone", true);
    }
    /**
     * wait needs the controller monitor, which callers hold through synchronized
     * speakDependingOnSituation; wait also releases it, so finishSpeaking can run during the poll.
     */
    private boolean isFaceDown() {
        orientation[0] = 0.0D;
        orientation[1] = 0.0D;
        registerOrientationListener();
        long startTime = System.currentTimeMillis();
        // wait until the first orientation value arrives
        long elapsed = 0L;
        for (; orientation[0] == 0.0D && orientation[1] == 0.0D && elapsed < 500L;
             elapsed = System.currentTimeMillis() - startTime) {
            try {
                wait(50L);
            } catch (InterruptedException e) {
                // EMPTY
            }
        }

        if (elapsed >= 500L) {
            DebugLog.debugLog("SpeakActionController", "Orientation check is timed out.");
        }
        unregisterOrientationListener();
        // Face-down means pitch and the distance of the second value from 180 are both under 30.
        // Example: values (5, -170) give pitch 5 and roll 10, so true; a timeout with zeros gives
        // roll 180, so false.
        int pitch = Math.abs((int) orientation[0]);
        int roll = Math.abs(Math.abs((int) orientation[1]) - 180);
        DebugLog.debugLog("SpeakActionController", "Orientation pitch = " + pitch + " roll = " + roll);
        return (pitch < 30 && roll < 30);
    }
    /**
     * Within 10 s of the last accepted request only VoiceSearch, EmoMemoTrigger, ExternalTrigger,
     * AlarmStopTrigger and priority details pass. Example: PutDown accepted at 100 s, Battery at
     * 105 s is guarded, at 110 s accepted.
     */
    private boolean canAcceptSpeakRequest(String requestFrom, String requestDetail) {
        if (lastRequestTime <= 0L || SystemClock.elapsedRealtime() >= lastRequestTime + TimeUnit.SECONDS.toMillis(10L) || "VoiceSearch".equals(requestFrom) || "EmoMemoTrigger".equals(requestFrom) || "ExternalTrigger".equals(requestFrom) || "AlarmStopTrigger".equals(requestFrom) || priorityTriggers.contains(requestDetail)) {
            if (speakState.isSpeaking()) {
                DebugLog.logInfo("SpeakActionController", "already speaking.");
                EventLogger.logMessage("[Speak] Already speaking. Ignore " + requestFrom);
                ErrorHistoryRepository.insertError(context, "speak fail", "speaking in preparation", requestFrom, null);
                return false;
            } else if (voiceRecognizer != null && voiceRecognizer.isListening()) {
                DebugLog.logInfo("SpeakActionController", "now recognizing.");
                EventLogger.logMessage("[Speak] Already recognizing. Ignore " + requestFrom);
                ErrorHistoryRepository.insertError(context, "speak fail", "already recognizing", requestFrom, null);
                return false;
            } else {
                // Speech also waits for the character store to finish loading; a null store is
                // refused the same way.
                CharacterStore manager = CharacterRepositoryProvider.getInstance(context);
                if (manager != null && manager.isLoaded()) {
                    return true;
                } else {
                    DebugLog.logInfo("SpeakActionController", "character manager is not available");
                    EventLogger.logMessage("[Speak] Character initializing. Ignore " + requestFrom);
                    ErrorHistoryRepository.insertError(context, "speak fail", "character initializing", requestFrom, null);
                    return false;
                }
            }
        } else {
            DebugLog.logInfo("SpeakActionController", "Event Guard.");
            if (DebugLog.isEnabled()) {
                long intervalSec = (SystemClock.elapsedRealtime() - lastRequestTime) / 1000L;
                DebugLog.logInfo("SpeakActionController", "Event interval guard. " + requestFrom + ", " + intervalSec + "sec");
                EventLogger.logMessage("[Speak] Event interval guard. " + requestFrom + ", " + intervalSec + "sec");
                ErrorHistoryRepository.insertError(context, "speak fail", "event interval guard", requestFrom, null);
            }
            return false;
        }
    }
    /**
     * Oscillation support decides by its own preference first; otherwise light-sensor type 4 uses
     * the high-sensitivity preference, and with neither the answer is false.
     */
    private boolean isPutDownSpeakEnabled(SharedPreferences pref) {
        boolean ret = false;
        boolean isMotionSensor = PutDownOscillation.isOscillationSupported(context);
        boolean isLightSensor = VellaNixDetector.hasSensor(context, 4);
        if(isMotionSensor) {
            ret = pref.getBoolean("preference_setting_speak_by_oscillation", true);
        } else if(isLightSensor) {
            ret = pref.getBoolean("preference_putdown_high_sensitive", true);
        }
        return ret;
    }
    private boolean isPlannerRequest(String triggerComment) {
        boolean ret = false;
        if ("Planner".equals(triggerComment)) {
            ret = true;
        }
        return ret;
    }
    /**
     * First matching rule wins, so the order of these checks is part of the behaviour; most
     * denials log an error record.
     */
    private boolean isSpeakingOK(String requestFrom, String requestDetail) {
        AppPreferences adagioDb = AppPreferences.getInstance();
        boolean isRoboQulSupport = DockAvailability.isConnected(context);
        DebugLog.debugLog("SpeakActionController", "isSpeakingOK:("
                + requestFrom +", " + requestDetail + ")"
                + " ignore:" + adagioDb.getBoolean("jp.co.welrirel.android.emopar.debug.broadcast.IGNORE_SCREEN_LOCK"));
        // Bypasses all other rules: the debug gadget flag, charging while the dock is connected,
        // or Planner with the debug screen-lock flag and no proximity, where the proximity read
        // can take up to 5 s.
        if (adagioDb.getBoolean("DebugGadgetEnable")
                || (ChargeState.isCharging(context) && isRoboQulSupport)
                || ("Planner".equals(requestFrom)
                && adagioDb.getBoolean("jp.co.welrirel.android.emopar.debug.broadcast.IGNORE_SCREEN_LOCK")
                && !isInProximity())) {
            return true;
        }
        if (SuspendedPackageKt.isPackageSuspended(context)) {
            DebugLog.debugLog("SpeakActionController", "Suspended App (perphaps Digital Wellbeing).");
            EventLogger.logMessage("[Speak]Suspended App(perphaps Digital Wellbeing).");
            ErrorHistoryRepository.insertError(context, "speak fail", "app suspended", requestFrom, null);
            return false;
        }
        if (!Settings.canDrawOverlays(context)) {
            DebugLog.debugLog("SpeakActionController", "Overlay permission is not granted.");
            EventLogger.logMessage("[Speak]Overlay permission is not granted.");
            ErrorHistoryRepository.insertError(context, "speak fail", "overlay not permitted", requestFrom, null);
            return false;
        }
        boolean isPlayingMusic;
        SpeakPermissionChecker environment = new SpeakPermissionChecker(context);
        // Local, not the inHome field: in full mode it is SpeakPermissionChecker.isDriving, and in
        // partial mode always true.
        boolean isInHome = isFullMode ? (environment.isDriving() ? true : false) : true;
        boolean isMannerMode = AudioUtility.isSilentMode(context);
        boolean isManner = SpeechSettingMonitor.isTalkEvenInMannerMode(context);
        boolean isEarphone = VoiceUtility.isHeadsetPlugged(context);
        // Planner requests with a non-system detail skip the face-down check; every other request
        // pays up to 500 ms for it.
        if (!(isPlannerRequest(requestFrom) && !systemTriggers.contains(requestDetail)) && isFaceDown()) {
            DebugLog.debugLog("SpeakActionController", "All speak is canceled because handset is face-down.");
            EventLogger.logMessage("[Speak] fail (" + requestFrom + "): handset is face-down.");
            ErrorHistoryRepository.insertError(context, "speak fail", "face-down", requestFrom, null);
            return false;
        }

        // Planner details ending in Trigger are decided here: they need isInHome, no earphone, and
        // not silent mode unless talk-in-manner is allowed. Example: Planner with CallTrigger and
        // an earphone is refused.
        if ("Planner".equals(requestFrom) && (requestDetail != null && requestDetail.endsWith("Trigger"))) {
            if (!isInHome || (isMannerMode && !isManner) || isEarphone) {
                DebugLog.debugLog("SpeakActionController", "Trigger speak is canceled because not in home, manner or earphone.");
                return false;
            }
            DebugLog.debugLog("SpeakActionController", "Trigger speak is allowed.");
            return true;
        }

        // In partial mode with the dock connected, speech waits until the dock reports
        // initialized.
        if (!isFullMode && isRoboQulSupport && !DockAvailability.isInitialized(context)) {
            DebugLog.debugLog("SpeakActionController", "Trigger speak is canceled because partial & valvavio is not initialized.");
            EventLogger.logMessage("[Speak] fail (" + requestFrom + "): partial & valvavio is not initialized.");
            return false;
        }
        if (isRoboQulSupport && !new ValvaVioLightChecker(context, sensorHandler).isLightDetected()) {
            EventLogger.logMessage("[Speak] fail (" + requestFrom + "): not enough light sensor while roboqul is connected.");
            ErrorHistoryRepository.insertError(context, "speak fail", "not enough light", requestFrom, null);
            return false;
        }
        // Despite the name, isLocked is DeviceType.isNfp; on such devices KeyClamState 0 refuses
        // speech without logging.
        boolean isLocked = DeviceType.isNfp(context);
        if (isLocked && emopa.getInt("KeyClamState", 0) == 0) {
            return false;
        }
        // The source, not the detail, is compared here, so a vanished lock still allows
        // ExternalTrigger, CallTrigger and Alarm sources, and any source while a full screen is
        // shown.
        if (!Arrays.asList("ExternalTrigger", "CallTrigger", "Alarm").contains(requestFrom) && isLockDisappeared && !isFullScreenAppeared) {
            EventLogger.logMessage("[Speak] fail (" + requestFrom + "): lock is disappear.");
            ErrorHistoryRepository.insertError(context, "speak fail", "lock is disappear", requestFrom, null);
            return false;
        }
        // On devices where DeviceType.isNfp holds, an active alarm, ring or call stream (as the
        // log texts name them) refuses speech.
        if (isLocked) {
            if (AudioStreamUtil.isStreamActive(4, 0)) {
                DebugLog.debugLog("SpeakActionController", "don't speak for alarm is fire");
                EventLogger.logMessage("[Speak] fail (" + requestFrom + "): alarm is fire");
                return false;
            }
            if (AudioStreamUtil.isStreamActive(2, 0)) {
                DebugLog.debugLog("SpeakActionController", "don't speak for ringing");
                EventLogger.logMessage("[Speak] fail (" + requestFrom + "): ringing");
                return false;
            }
            if (AudioStreamUtil.isStreamActive(0, 0)) {
                DebugLog.debugLog("SpeakActionController", "don't speak for calling");
                EventLogger.logMessage("[Speak] fail (" + requestFrom + "): calling");
                return false;
            }
        }
        // Shake and EmoMemoTrigger are refused when near something, unless VeilViewWrapper reports
        // status 1.
        if (!isPlannerRequest(requestFrom) && (("Shake".equals(requestFrom) || "EmoMemoTrigger".equals(requestFrom))
                && VeilViewWrapper.getVeilViewStatus(context) != 1 && isInProximity())) {
            DebugLog.debugLog("SpeakActionController", "don't speak for inProximity");
            EventLogger.logMessage("[Speak] fail (" + requestFrom + "): proximity");
            ErrorHistoryRepository.insertError(context, "speak fail", "proximity", requestFrom, null);
            EmopaLogFile.logSmall(4);
            return false;
        }

        if (InfoViewer.isShowing()) {
            DebugLog.debugLog("SpeakActionController", "don't speak for showing viewer");
            EventLogger.logMessage("[Speak] fail (" + requestFrom + "):  showing viewer");
            ErrorHistoryRepository.insertError(context, "speak fail", "showing viewer", requestFrom, null);
            return false;
        }

        if (!"Planner".equals(requestFrom)
                && environment.isMusicActive() && isMannerMode
                && !isManner) {
            DebugLog.debugLog("SpeakActionController", "deny speak speak because playing music and manner");
            EventLogger.logMessage("[Speak] deny speak speak because playing music and manner");
            return false;
        }

        // With an earphone, a volume setting of 0 or less refuses speech.
        if (isEarphone
                && MannerModeHelper.applyVolumeSetting(context) <= 0) {
            DebugLog.debugLog("SpeakActionController", "deny speak speak because playing music and volume zero");
            EventLogger.logMessage("[Speak] deny speak speak because playing music and volume zero");
            return false;
        }

        // Despite its name, this flag is keyguard locked, DeviceType.isNfp or a full screen shown,
        // combined with the shake setting; the log labels it keyGuard.
        isPlayingMusic = (environment.isKeyguardLocked() || isLocked || isFullScreenAppeared)
                && shakeSetting.isEnabled() ? true : false;
        boolean examInCharge = environment.canSpeak();
        boolean isNotMusic = environment.isAvailable();
        DebugLog.debugLog("SpeakActionController",
                "speaking permission check:"
                        +requestFrom+" home:"+isInHome+" keyGuard:"+isPlayingMusic+" notMusic:"+isNotMusic
                        +" inEarPhone:"+isEarphone);

        // From here each source has its own accepting rule; a request matching none falls to the
        // shared rule below.
        if ("Shake".equals(requestFrom) && isPlayingMusic && isNotMusic) {
            return true;
        }

        if (("Planner".equals(requestFrom)
                || "Headset".equals(requestFrom))
                && isPlayingMusic) {

            // Planner and Headset with an earphone are refused on devices where DeviceType.isNfp
            // holds or when the earphone preference is off; without an earphone they need the
            // talk-style setting.
            if (isEarphone && (isLocked || !isSpeakWithEarphoneEnabled(context))) {
                DebugLog.debugLog("SpeakActionController", "don't speak for NFP or earphone setting is off");
                EventLogger.logMessage("[Speak] fail (" + requestFrom + "): NFP or earphone setting is off");
                ErrorHistoryRepository.insertError(context, "speak fail", "earphone setting off", requestFrom, null);
                return false;
            }
            if (!isEarphone) {
                if (!AbstractPlannerWithSotopar.isSpeakWithTalkStyle(context)) {
                    DebugLog.debugLog("SpeakActionController", "deny speak because earphone is not plugged and talk style setting is off");
                    EventLogger.logMessage("[Speak] fail (" + requestFrom + "): unplug earphone and talk style setting is off");
                    ErrorHistoryRepository.insertError(context, "speak fail", "talk style off", requestFrom, null);
                    return false;
                }
            }
            return true;
        }
        if ("OtherCommand".equals(requestFrom) && isPlayingMusic) {
            return true;
        }
        // EmoMemoTrigger other than TORMEVAN needs canSpeak and isAvailable; the TORMEVAN detail
        // further below also needs isInHome.
        if ("EmoMemoTrigger".equals(requestFrom)
                && (!"TORMEVAN".equals(requestDetail) && examInCharge && isNotMusic)) {
            return true;
        }
        if ("ExternalTrigger".equals(requestFrom)) {
            return true;
        }
        if ("EmoMemoTrigger".equals(requestFrom)
                && "TORMEVAN".equals(requestDetail)
                && isInHome
                && examInCharge && isNotMusic) {
            return true;
        }
        if ("VoiceSearch".equals(requestFrom) && isPlayingMusic) {
            return true;
        }
        if ("NotificationCall".equals(requestFrom)
                && (isInHome && examInCharge && isNotMusic)) {
            return true;
        }
        if ("ActiveTrigger".equals(requestFrom)
                && isInHome && examInCharge && isNotMusic) {
            return true;
        }
        // Shared rule: isInHome, the keyguard flag and isAvailable. PutDown also needs more than
        // 10 s since the last speech. Example: ended 8 s ago gives 8000, refused; 12 s ago,
        // accepted; a negative delta is accepted.
        if (isInHome && isPlayingMusic && isNotMusic) {
            if ("PutDown".equals(requestFrom)) {
                long delta = getElapsedSinceLastSpeak();

                if ((delta <= 10000L) && (delta >= 0)) {
                    DebugLog.debugLog("SpeakActionController", "put event is accepted. but not passed interval");
                    EventLogger.logMessage("[Speak] fail (" + requestFrom + "): put event is accepted. but not passed interval, " + delta);
                    ErrorHistoryRepository.insertError(context, "speak fail", "not passed interval", requestFrom, null);
                    EmopaLogFile.logSmall(5);
                    return false;
                } else {
                    return true;
                }
            } else {
                return true;
            }
        }
        // One error record is written for each failing part of the shared rule, so a single
        // refusal can add up to three.
        EventLogger.logMessage("[Speak] fail (" + requestFrom + ") : speak permission , inHome " + isInHome
                + ", inKeyguard " + isPlayingMusic + ", music " + !isNotMusic + ", earphone " + isEarphone);
        if (!isInHome) {
            ErrorHistoryRepository.insertError(context, "speak fail", "not in home", requestFrom, null);
        }
        if (!isPlayingMusic) {
            ErrorHistoryRepository.insertError(context, "speak fail", "not in key guard", requestFrom, null);
        }
        if (!isNotMusic) {
            ErrorHistoryRepository.insertError(context, "speak fail", "playing music", requestFrom, null);
        }
        EmopaLogFile.logFourBytes(6, isInHome ? 1 : 0, isPlayingMusic ? 1 : 0, isNotMusic ? 1 : 0);
        return false;
    }

    /**
     * True when the stored greeting status equals BeforeSleepSpeaked, which limits
     * registerListener to the Drop trigger.
     */
    private boolean isBeforeSleepSpoken() {
        AppPreferences adagioDb = AppPreferences.getInstance();
        int statusIndex = adagioDb.getInt("GreetingDataKey");
        return statusIndex == GreetingModule.GreetingType.BeforeSleepSpeaked.getValue();
    }

    /**
     * Posted 2 s after a natural end; re-registers the TormeVan listener for inHome and clears the
     * guard.
     */
    private void restoreTormeVan() {
        registerTormeVan(inHome && TormeVanUtils.isTormeVanEnabled(context));
        setTormeVanGuard(false);
    }

    /**
     * A distance of 0 or less ends speech and stops watching, so proximity stops a session at most
     * once.
     */
    private void onProximityChanged(float distance) {
        if (distance <= 0.0F) {
            EventLogger.logMessage("[Speak] SPEAKINTERRUPT, PROXIMITY");
            EmopaLogFile.logFourBytes(33, 5, 0, 0);
            finishSpeaking("StopByProximity");
            unregisterProximityListener();
        }
    }

    /**
     * The event bundle is not used; the request carries no detail.
     */
    private void onActiveTrigger(String requestFrom, Bundle data) {
        execSpeakAction(requestFrom, null);
    }

    /**
     * Gives back focus with the same listener object that requestAudioFocus registered.
     */
    private void abandonAudioFocus() {
        DebugLog.debugLog("SpeakActionController", "abandonAudioFocus()");
        AudioManager audioManager;
        AudioManager.OnAudioFocusChangeListener listener;

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) return;

        listener = this.audioFocusListener;
        if (listener == null) return;
        audioManager.abandonAudioFocus(listener);
    }
    /**
     * Runs 2 s after the last TormeVan preference change; registerTormeVan itself still refuses
     * when the setting is off.
     */
    private void onTormeVanSettingChanged() {
        registerTormeVan(inHome && (!TormeVanUtils.isTormeVanAvailable(context) || TormeVanUtils.isTormeVanEnabled(context)));
    }

    /**
     * Docking registers ActiveTrigger and, when docking is enabled, speaks at once: ActiveTrigger
     * while charging, otherwise Battery detail 1; undocking only drops the ActiveTrigger listener.
     */
    private void onDockStateChanged(boolean isInVoice) {
        boolean isInVoiceChk = isInVoice;
        if (isInVoiceChk) {
            emopa.registerTypeListener("ActiveTrigger", activeTriggerListener, handler);
            if(DockAvailability.isDockingEnabled(context)) {
                if(ChargeState.isCharging(context)) {
                    execSpeakAction("ActiveTrigger", null);
                } else {
                    execSpeakAction("Battery", "1");
                }
            }

            FaceApiDownloadService.startDownloadIfNeeded(context.getApplicationContext());
        } else {
            emopa.unregisterListener(activeTriggerListener);
        }
    }

    /**
     * Runs on the controller handler after onTormeVanDetected; the wake lock may have timed out by
     * then, hence the isHeld check.
     */
    private void onTormeVan(WakeLockManager2 ringWaiter) {
        execSpeakAction("EmoMemoTrigger", "TORMEVAN");
        if (ringWaiter.isHeld("emopa:TormeVanTriggerListener")) {
            ringWaiter.release("emopa:TormeVanTriggerListener");
        }
    }

    /**
     * The 30 s wake lock keeps the device awake until the posted speak runs, and onTormeVan
     * releases it.
     */
    private void onTormeVanDetected() {
        AppPreferences adagioDb = AppPreferences.getInstance();
        adagioDb.putString("EmoMemoTrigger", "TORMEVAN");
        WakeLockManager2 ringWaiter = new WakeLockManager2(context);
        ringWaiter.acquire("emopa:TormeVanTriggerListener", PowerManager.PARTIAL_WAKE_LOCK, TimeUnit.SECONDS.toMillis(30L));
        handler.post(() -> onTormeVan(ringWaiter));
    }

    /**
     * Runs on the sensor thread; isFaceDown reads the first two slots.
     */
    private void onOrientationChanged(double pitch, double yaw, double rall) {
        orientation[0] = pitch;
        orientation[1] = yaw;
        orientation[2] = rall;
    }

    private void speakAlarmStop() {
        execSpeakAction("AlarmStopTrigger", null);
    }

    /**
     * Releases the 30 s wake lock taken in onNamedBundle once the request is handled, unless it
     * already timed out.
     */
    private void onTriggerEvent(String action, String inState, WakeLockManager2 ringWaiter) {
        execSpeakAction(action, inState);
        if (ringWaiter.isHeld("emopa:onChange")) {
            ringWaiter.release("emopa:onChange");
        }
    }

    /**
     * Code 1 speaks with the notify name as detail, code 2 only sets the engine keyword, and any
     * code releases the wake lock from onStateChanged.
     */
    private void handleNotify(int code, String accessToken, String inData, PowerManager.WakeLock wakeLock) {
        if (code == 1) {
            DebugLog.debugLog("SpeakActionController", "notify received: " + accessToken);
            EventLogger.logMessage("[Sotopar]notify received: " + accessToken);
            execSpeakAction(inData, accessToken);
        } else if (code == 2) {
            speakEngine.setKeyword(accessToken);
        }
        wakeLock.release();
    }

    private void enableTormeVanGuard() {
        setTormeVanGuard(true);
    }

    /**
     * Only Planner requests are reported back, so the planner can retrigger them.
     */
    private void requestRetrigger(String requestFrom, String requestDetail) {
        if ("Planner".equals(requestFrom)) {
            planner.onUserSpeakResponse("ActionTalkStyleRequestRetrigger", requestDetail);
        }
    }

    /**
     * No habit time is written on this path.
     */
    private void onHomeInOutChanged(boolean isInHome) {
        onHomeInOutChanged(isInHome, false);
    }

    /**
     * Entering home re-registers listeners only when active and no user is present. A leave report
     * is checked against SpeakPermissionChecker before listeners are dropped. Voice wakeup is
     * re-evaluated either way.
     */
    private void onHomeInOutChanged(boolean isInHomeAll, boolean writeLog) {
        DebugLog.debugLog("SpeakActionController", "onHomeInOutChanged in:" + isInHomeAll + ", mInActivate:" + inActivate + ", isUserPresent:" + isUserPresent);
        if (isInHomeAll) {
            if (inActivate && !isUserPresent) {
                registerListener(true);
            }

            inHome = true;
        } else {
            SpeakPermissionChecker environment = new SpeakPermissionChecker(context);
            if (!environment.isDriving()) {
                registerListener(false);
                inHome = false;
            }
        }

        // The TormeVan listener follows the resulting inHome, also when a leave report was
        // overruled by isDriving.
        registerTormeVan(inHome && (!TormeVanUtils.isTormeVanAvailable(context) || TormeVanUtils.isTormeVanEnabled(context)));
        if (writeLog) {
            // Only callers that pass writeLog record the in or out habit time.
            HabitData.setTemporaryHabitTime(context, isInHomeAll ? Habit.HABIT_ACTION_IN_HOME : Habit.HABIT_ACTION_OUT_HOME, Calendar.getInstance().getTimeInMillis());
        }
    }

    /**
     * True registers the trigger types (only Drop once the before-sleep greeting was spoken),
     * listens for greeting changes and resends all three oscillation votes; false drops all seven
     * types and re-enables the TormeVan guard after 1 s.
     */
    private void registerListener(boolean isStartListen) {
        DebugLog.debugLog("SpeakActionController", "registerListener(" + isStartListen + ")");
        AppPreferences adagioDb = AppPreferences.getInstance();
        if (isStartListen) {
            List listener = new ArrayList();
            boolean beforeSleepSpoken = isBeforeSleepSpoken();
            if (!beforeSleepSpoken) {
                listener.add("PutDown");
                listener.add("Battery");
                listener.add("LightDetection");
                listener.add("AlarmStopTrigger");
                listener.add("ActiveTrigger");
                listener.add("ValvaVioState");
                setTormeVanGuard(false);
            }
            listener.add("Drop");
            emopa.registerListenerTypes(listener, this, handler);

            // The morning vote is true for every greeting status except Morning.
            int greetingStatus = AppPreferences.getInstance().getInt("GreetingDataKey");
            boolean isOscillation = false;

            DebugLog.debugLog("SpeakActionController", "register StatusStoreListener GreetingStatus:" + greetingStatus);
            AppPreferences.getInstance().addListener("GreetingDataKey", this);

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            setOscillationMode(isPutDownSpeakEnabled(pref), "preference");
            boolean isOscillationTopicExists = AppPreferences.getInstance().getBoolean("key_oscillation_topic_exist", true);
            setOscillationMode(isOscillationTopicExists, "topic");
            if (greetingStatus != GreetingModule.GreetingType.Morning.getValue()) { isOscillation = true; }
            setOscillationMode(isOscillation, "morning");
            interruptRecovery.sendOscillationState();
            registerPutDownDebugReceiver();
        } else {
            emopa.unregisterListenerTypes(Arrays.asList(new String[]{
                            "PutDown", "Drop", "Battery",
                            "LightDetection", "AlarmStopTrigger", "ActiveTrigger",
                            "ValvaVioState"}),
                    this);
            handler.postDelayed(() -> enableTormeVanGuard(), 1000L);
            adagioDb.removeListener("GreetingDataKey", this);

            unregisterPutDownDebugReceiver();
        }
    }

    /**
     * A silence-ringer request during speech ends it with StopByQuickSilent.
     */
    private void registerQuickSilenceReceiver() {
        DebugLog.debugLog("SpeakActionController", "registerQuickSilenceReceiver");
        SilentRingerListener.registerSilentRingerListener(context, new EmopaInCallListenerWrapper.EmopaInCallListenerStub() {
            @Override
            public void onSilenceRinger() {
                DebugLog.debugLog("SpeakActionController", "SILENCE_RINGER received!");
                finishSpeaking("StopByQuickSilent");
            }
        });
    }

    /**
     * The receiver handles alarms on the controller handler; finishSpeaking unregisters it again.
     */
    private void registerShAlarmAppReceiver() {
        if (!DeviceType.isNfp(context)) {
            return;
        }
        DebugLog.debugLog("SpeakActionController", "registerShAlarmAppReceiver");
        IntentFilter detector = new IntentFilter();
        detector.addAction("jp.co.welrirel.android.timerapps.alarm.ALARM");
        shAlarmReceiver = new ShAlarmReceiver();
        context.getApplicationContext().registerReceiver(shAlarmReceiver, detector, null, handler, Context.RECEIVER_EXPORTED);
    }

    /**
     * Only type 1 is handled; home is in when either the landmark or the speakable place says so,
     * and the change is written as a habit time.
     */
    @Override
    public void onIndexedFlag(int type, boolean isInOuted) {
        DebugLog.debugLog("SpeakActionController", "onChangeInout type:" + type + ", in:" + isInOuted);

        if (type == 1) {
            inHomeLandmark = isInOuted;
            onHomeInOutChanged(inSpeakablePlace | isInOuted, true);
        }
    }

    @Override
    public void onPlanUpdate(boolean start) {
        // EMPTY
    }

    public void onDataReceived(int status, Bundle sd) {
    }

    /**
     * State 0 restores the TormeVan listener and ends the volume session; state 1 only removes the
     * listener; any other state also ends speech with StopByCall.
     */
    @Override
    public void onIdText(int state, String name) {
        DebugLog.debugLog("SpeakActionController", "onCallTriggerChanged state:" + state + " name:" + name);
        if (state == 0) {
            registerTormeVan(inHome && (!TormeVanUtils.isTormeVanAvailable(context) || TormeVanUtils.isTormeVanEnabled(context)));
        } else {
            registerTormeVan(false);
        }
        if (state != 1) {
            if (state == 0) {
                speakVolume.endSpeech();
            } else {
                finishSpeaking("StopByCall");
            }
        }
    }

    /**
     * Stops speech for the alarm, then 5 s later asks to speak with the AlarmStopTrigger source.
     */
    @Override
    public void onBegin() {
        finishSpeaking("StopByAlarm");
        handler.postDelayed(() -> speakAlarmStop(), 5000L);
    }

    /**
     * One-time setup runs only while isStarted is false; the receivers, planner callback, shake
     * listener and preference listener below are registered on every call.
     */
    public synchronized void startService(boolean isFullMode) {
        DebugLog.debugLog("SpeakActionController", "StartService");
        if (!isStarted) {
            handler = new Handler(handlerThread.getLooper());
            sensorHandler = new Handler(sensorHandlerThread.getLooper());
            speakEngine.setEnabled(isFullMode);
            // Full mode listens to general, Headset, EmoMemoTrigger (when speech is available) and
            // Vehicle events; partial mode listens to battery, dock, ValvaVioManipulation and
            // BroadcastRepeater instead.
            if (isFullMode) {
                emopa.registerListener(this, handler);
                emopa.registerTypeListener("Headset", this, handler);
                if(VoiceCommandParser.isSpeechAvailable(context)) {
                    emopa.registerTypeListener("EmoMemoTrigger", this, handler);
                    VoiceCommandParser.sendEmoMemoEvent(context, emopa);
                }
                emopa.registerTypeListener("Vehicle", this, handler);
            } else {
                emopa.registerListener(batteryListener, handler);
                if(DockAvailability.isAvailable(context)) {
                    emopa.registerListener(dockListener, handler);
                    if(DockAvailability.isConnected(context)) {
                        emopa.registerTypeListener("ActiveTrigger", activeTriggerListener, handler);
                    }
                }
                emopa.registerTypeListener("ValvaVioManipulation", this, handler);
                emopa.registerTypeListener("BroadcastRepeater", this, handler);
                defaultOnSpeakManager.start();
            }
            emopa.registerTypeListener("ExternalTrigger", this, handler);
            SpeakPermissionChecker environment = new SpeakPermissionChecker(context);
            this.isFullMode = isFullMode;
            // Partial mode always starts in home; full mode starts from
            // SpeakPermissionChecker.isDriving.
            inHome = !isFullMode || environment.isDriving();
            inActivate = HabitExplorer.isDaytime(System.currentTimeMillis());
            if (inHome && isFullMode) {
                onHomeInOutChanged(true);
            }
            eventDispatcher.register(SpeakDisplayConnector.Channel.Display, this);
            if (SystemServiceManager.isLibraryAvailable()) {
                lockEffectChecker = new BezelEffectState(context);
                lockEffectChecker.registerReceiver();
            }
            isStarted = true;

        }
        registerScreenStateReceiver();
        registerFullScreenReceiver();
        planner.setCallback(this);
        shakeSetting.setListener(this);
        PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(this);
        if (TormeVanUtils.isTormeVanAvailable(context)) {
            emopa.registerListener(chargeListener, handler);
        }
    }

    /**
     * The speakable place combines with the landmark flag; unlike onIndexedFlag, no habit time is
     * written.
     */
    @Override
    public void onSwitchChanged(boolean isInHome) {
        DebugLog.debugLog("SpeakActionController", "onChangeSpeakablePlaceInout() : " + isInHome);
        inSpeakablePlace = isInHome;
        onHomeInOutChanged(isInHome | inHomeLandmark);
    }

    /**
     * Leaves handler in place so delayed posts still run, but drops sensorHandler; the next
     * startService recreates both.
     */
    public synchronized void stopService() {
        if (isStarted) {
            DebugLog.debugLog("SpeakActionController", "StopService");
            shakeSetting.setListener(null);
            PreferenceManager.getDefaultSharedPreferences(context).unregisterOnSharedPreferenceChangeListener(this);
            emopa.unregisterListener(this);
            emopa.unregisterListener(batteryListener);
            if(DockAvailability.isAvailable(context)) {
                emopa.unregisterListener(activeTriggerListener);
                emopa.unregisterListener(dockListener);
            }
            defaultOnSpeakManager.stop();
            unregisterFullScreenReceiver();
            unregisterScreenStateReceiver();
            if (TormeVanUtils.isTormeVanAvailable(context)) {
                emopa.unregisterListener(chargeListener);
            }
            registerTormeVan(false);
            isStarted = false;
            if (SystemServiceManager.isLibraryAvailable()) {
                if (lockEffectChecker != null) {
                    lockEffectChecker.unregisterReceiver();
                }
            }
            eventDispatcher.removeListener(this);
            speakEngine.stop();
            sensorHandler = null;
            EmopaRefreshWorker.cancelRefresh(context);
        }
    }

    /**
     * Shake and other named events reach onNamedBundle only while their type listener is
     * registered.
     */
    void unregisterEvent(String name) {
        DebugLog.debugLog("SpeakActionController", name + " unregister");
        emopa.unregisterTypeListener(name, this);
    }

    /**
     * Only confirmed home data is used; both flags are recomputed from the last location within
     * 100 m, and a habit time is written only for type id 1.
     */
    @Override
    public void onHomeLandmark(LandmarkHomeData homeData) {
        if(homeData!=null && homeData.isConfirmed()) {
            DebugLog.debugLog("SpeakActionController", "onHomeChange");
            LocationData locData = LocationHelper.queryLastLocationData(context, false);
            if (locData != null) {
                Location loc = locData.getLocation();
                boolean inHu = HomesDao.isWithin100mOfHome(context, loc);
                boolean inOtherPlace = HomesDao.isWithin100mOfSpeakablePlace(context, loc);
                inHomeLandmark = inHu;
                inSpeakablePlace = inOtherPlace;
                inHome = inHu | inOtherPlace;
                long now = System.currentTimeMillis();
                inActivate = HabitExplorer.isDaytime(now);
                onHomeInOutChanged(inHome, homeData.getTypeId() == 1);
            }
        }
    }

    /**
     * Activation registers the trigger listeners only when in home and no user is present, and
     * cancels the refresh that onStop scheduled.
     */
    @Override
    public void onStart() {
        DebugLog.debugLog("SpeakActionController", "onActivate inHome:" + inHome + ", isUserPresent:" + isUserPresent);
        if (inHome && !isUserPresent) {
            registerListener(true);
        }
        inActivate = true;
        HabitData.setTemporaryHabitTime(context, Habit.HABIT_ACTION_ACTIVATE, Calendar.getInstance().getTimeInMillis());
        EmopaRefreshWorker.cancelRefresh(context);
    }

    /**
     * A partial wake lock holds the CPU until handleNotify runs on the controller handler;
     * NotificationCaller maps to NotificationCall and every other name to Planner.
     */
    @Override
    public void onStateChanged(String triggerEventType, int event) {
        PowerManager.WakeLock wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SpeakActionController");
        String input_data = triggerEventType.equals("NotificationCaller") ? "NotificationCall" : "Planner";
        wakeLock.acquire(TimeoutConfig.timeout);
        handler.post(() -> handleNotify(event, triggerEventType, input_data, wakeLock));
    }

    @Override
    public void onShowPlanner(String action) {
    }

    /**
     * Call state 0 may re-register Shake in full mode with the sub LCD on and KeyClamState 1; any
     * other state broadcasts the ringing state, drops Shake and ends speech.
     */
    @Override
    public void onStateChanged(int callState, String number) {
        if (callState == 0) {
            if (isFullMode && isSubLcdOn
                    && emopa.getInt("KeyClamState", 0) == 1) {
                registerEvent("Shake");
            }
            return;
        }
        context.sendBroadcast(new Intent("jp.co.welrirel.android.emopa.overlayservice.action.phone_ringing").putExtra("STATE", callState));
        unregisterEvent("Shake");
        if (brightWakeLock.isBright()) {
            EventLogger.logMessage("[Speak] SPEAKINTERRUPT, CALLSTATE");
            EmopaLogFile.logFourBytes(33, 34, 0, 0);
        }
        finishSpeaking("StopByCall");
    }

    /**
     * Shake is registered only for clam state 1 in full mode with the sub LCD on and the shake
     * setting enabled; any other combination drops it.
     */
    @Override
    public void onCodeChanged(int state) {
        DebugLog.debugLog("SpeakActionController", "clam changed "+state);
        if (!isFullMode || state != 1 || !isSubLcdOn
                || !shakeSetting.isEnabled()) {
            unregisterEvent("Shake");
            return;
        }
        registerEvent("Shake");
        ShakeCounter.resetShakeCount();
    }

    /**
     * Only the inHome flag is updated here; listeners and the TormeVan registration are not
     * re-evaluated.
     */
    @Override
    public void onVehicleData(VehicleData vd) {
        boolean isInHome = new SpeakPermissionChecker(context).isDriving();
        DebugLog.debugLog("SpeakActionController", "onVehicleRowDataChanged mIsFullMode:" + isFullMode+" inHome:"+isInHome);
        inHome = !isFullMode || isInHome;
    }

    @Override
    public void onEnd() {
        // EMPTY
    }

    /**
     * Every preference change resends the preference vote; the TormeVan setting is debounced, so
     * toggles at 0 s and 1 s lead to one re-evaluation at 3 s.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        setOscillationMode(isPutDownSpeakEnabled(sharedPreferences), "preference");
        if ("preference_tormevan_on".equals(key)) {
            handler.removeCallbacks(tormeVanSettingRunnable);
            handler.postDelayed(tormeVanSettingRunnable, 2000L);
        }
    }

    /**
     * BeforeSleepSpeaked drops all seven trigger types; Morning re-registers them when in home
     * with no user present; the morning vote is resent on each change.
     */
    @Override
    public void onDataChanged(String key) {
        int status;
        if ("GreetingDataKey".equals(key)) {
            status = AppPreferences.getInstance().getInt(key);
            DebugLog.debugLog("SpeakActionController", "onStatusChange("+key+") index " + status);
            int beforsleepspeak = GreetingModule.GreetingType.BeforeSleepSpeaked.getValue();
            if(status == beforsleepspeak) {
                emopa.unregisterListenerTypes(Arrays.asList(
                                new String[]{"PutDown", "Drop",
                                        "Battery", "LightDetection", "AlarmStopTrigger",
                                        "ActiveTrigger", "ValvaVioState"}),
                        this);
            } else if(status == GreetingModule.GreetingType.Morning.getValue() && inHome && !isUserPresent) {
                registerListener(true);
            }
            setOscillationMode(status != GreetingModule.GreetingType.Morning.getValue(), "morning");
        }
    }

    /**
     * Deactivation schedules the refresh, drops the trigger listeners and saves the manner-mode
     * setting.
     */
    @Override
    public void onStop() {
        DebugLog.debugLog("SpeakActionController", "onDeactivate");
        if (DebugLog.isEnabled()){
            long delay = EmopaRefreshWorker.randomDelaySeconds;
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.SECOND, (int)delay);
            String msg = "RefreshCheck delay=" + delay
                    + " nextFire=" + DateFormat.format("yyyy/MM/dd, E, kk:mm:ss", cal);
            DebugLog.debugLog("SpeakActionController", "Next Refresh Check = " + msg);
            EventLogger.logMessage(msg);
        }
        EmopaRefreshWorker.scheduleRefresh(context);
        registerListener(false);
        MannerModeHelper.saveMannerModeSetting(context);
        inActivate = false;
    }

    @Override
    public void onVehicleAction(VehicleAction actions, Location lastLocation, long distance, int gearMode, String time) {
    }

    void registerEvent(String name) {
        DebugLog.debugLog("SpeakActionController", name + " register");
        emopa.registerTypeListener(name, this, handler);
    }

    /**
     * A display stop request drops the bright state before finishing with StopByDisplay.
     */
    @Override
    public void deliver(String message, String data) {
        if ("requestStopSpeak".equals(message)) {
            EventLogger.logMessage("[Speak] SPEAKINTERRUPT, DISPLAY_MESSAGE");
            EmopaLogFile.logFourBytes(33, 4, 0, 0);
            brightWakeLock.releaseBright();
            finishSpeaking("StopByDisplay");
        }
    }

    /**
     * Turns each event bundle into a request detail, then holds a 30 s wake lock and posts the
     * request; a null bundle or an unknown event gives a null detail.
     */
    @Override
    public void onNamedBundle(String eventName, Bundle data) {
        String detail;
        if (data != null) {
            switch (eventName) {
                case "ExternalTrigger":
                    detail = data.getString("EXTRA_EVENTID");
                    break;
                case "LightDetection": {
                    // Only event types 1 and 2 keep a detail; other types still speak, with a null
                    // detail.
                    int eventType = data.getInt("LightDetection.EventType");
                    if (eventType != 1 && eventType != 2) {
                        detail = null;
                        break;
                    }
                    detail = Integer.toString(eventType);
                    break;
                }
                case "EmoMemoTrigger":
                    AppPreferences.getInstance().putString("EmoMemoTrigger", "EMOMEMO");
                    detail = Integer.toString(data.getInt("EventType", 0));
                    break;
                case "ValvaVioState": {
                    boolean connected = data.getBoolean("CONNECTED", false);
                    detail = Integer.toString(connected ? 1 : 2);
                    if (connected) {
                        FaceApiDownloadService.startDownloadIfNeeded(context.getApplicationContext());
                    }
                    break;
                }
                // Battery events are dropped while the dock is connected, for event type 4, and
                // within 15 s of the last accepted one. Example: last accepted 10 s ago gives 10
                // 000 < 15 000, rejected; only accepted events update the stored time.
                case "Battery": {
                    if (DockAvailability.isConnected(context)) {
                        return;
                    }
                    int eventType = data.getInt("event_type", -1);
                    if (eventType == 4) {
                        return;
                    }
                    AppPreferences store = AppPreferences.getInstance();
                    long lastReceived = store.getLong("KEY_TIMESTAMP_LAST_BATTERY_EVENT_RECEIVED");
                    long currentTimeMillis = System.currentTimeMillis();
                    long interval = currentTimeMillis - lastReceived;
                    if (interval < BATTERY_EVENT_INTERVAL) {
                        EventLogger.logMessage("[Speak] reject battery event by interval:" + interval);
                        DebugLog.debugLog("SpeakActionController", "[Speak] reject battery event by interval" + interval);
                        return;
                    }
                    store.putLong("KEY_TIMESTAMP_LAST_BATTERY_EVENT_RECEIVED", currentTimeMillis);
                    detail = Integer.toString(eventType);
                    break;
                }
                default:
                    detail = null;
                    break;
            }
        } else {
            detail = null;
        }
        WakeLockManager2 ringWaiter = new WakeLockManager2(context);
        ringWaiter.acquire("emopa:onChange", PowerManager.PARTIAL_WAKE_LOCK, TimeUnit.SECONDS.toMillis(30L));
        String requestDetail = detail;
        handler.post(() -> onTriggerEvent(eventName, requestDetail, ringWaiter));
    }
}
