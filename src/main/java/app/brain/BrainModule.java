/*
 * Builds and wires the planner, speech, gadget, widget and sync components in the constructor,
 * then moves them between states through startServices/stopServices,
 * enableServices/disableServices and suspend/resume, with shutdownServices for final teardown. The
 * constructor picks the speech engine by voice-platform support and creates several helpers only
 * on some editions or devices, leaving those fields null otherwise. The PlannerManager is the
 * shared hub that the character listener, gadget filter, external watcher and every lifecycle
 * method drive. startServices also runs link-token and backup-preference steps that stopServices
 * undoes, and stopServices can schedule a debug check that throws if planners or catchers are
 * still active afterwards.
 */
package app.brain;

import app.appliance2.ApplianceMonitor;
import app.appliance2.ApplianceUtility;
import app.brain.config.PlannerRegistry;
import app.brain.config.PlannerSettings;
import app.brain.config.TopicPreferenceFilter;
import app.character.ScenarioConfig;
import app.collector.ProviderRegistry;
import app.consent.ConsentPreferenceManager;
import app.device2.AccessLog;
import app.device2.LorroDorManager;
import app.download4.FileDownloadManager;
import app.download4.FileDownloadMonitor;
import app.effect2.LedEffector;
import app.finance.FinancePreferenceManager;
import app.memo.VoiceCommandParser;
import app.model.ExternalPlannerWatcher;
import app.model.PlannerCatalog;
import app.model.PlannerManager;
import app.notification.NotificationHelper;
import app.valvavio.ValvaVioEffectManager;
import app.settings.InterestsStore;
import app.settings.PreferenceStore;
import app.speech.ScenarioManagerFactory;
import app.speech2.SpeakActionController;
import app.speech2.SpeechResolver2;
import app.speech2.TopicSpeechController;
import app.util.DebugLog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import dock.DockAvailability;

import settings.AppPreferences;

import valvorio.ValvoRioManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.backup.CocoroJobScheduler;
import jp.co.welrirel.android.emopar.backup.GoogleDriveBackupWorker;
import jp.co.welrirel.android.emopar.brain.character.CharacterRepositoryProvider;
import jp.co.welrirel.android.emopar.brain.character.CharacterStore;
import jp.co.welrirel.android.emopar.brain.character.ExternalCharacterManager;
import jp.co.welrirel.android.emopar.brain.planner.SpeakPlannerAdapter;
import jp.co.welrirel.android.emopar.brain.planner.emomemo.EmoMemoPlanner;
import jp.co.welrirel.android.emopar.brain.planner.reconsent.ReConsentPlanner;
import jp.co.welrirel.android.emopar.brain.scenario.impl.IScenarioManager;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.GadgetManager;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.keyguard.KeyguardGadgetViewer;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.keyguard.KeyguardGadgetViewerFactory;
import jp.co.welrirel.android.emopar.homewidget.EmoparWidgetManager;
import jp.co.welrirel.android.emopar.planner.BatteryChargePlanner;
import jp.co.welrirel.android.emopar.planner.CommentPlanner;
import jp.co.welrirel.android.emopar.preference.cocoroid.CocoroPrefs;
import jp.co.welrirel.android.emopar.preference.cocoroid.LoginHelper;
import jp.co.welrirel.android.emopar.preference.cocoroid.LoginHelperThread;
import jp.co.welrirel.android.environment.EnvFirebaseMessagingService;
import jp.co.welrirel.android.systemwrapper.EditionUtility;
import jp.co.welrirel.android.systemwrapper.SystemServiceManager;

public class BrainModule {

    private static final String TAG = "BrainModule";
    private ApplianceMonitor characterBackupManager;
    private CharScenarioController characterScenarioController;
    private Context context;
    private LorroDorManager contentSource;
    private ExternalCharacterManager characterUpdater;
    private GadgetManager gadgetManager;
    private EmoparWidgetManager widgetManager;
    private FileDownloadMonitor environmentUpdater;
    /**
     * Created and started only on dock-capable devices at first launch; stopSyncTask stops it and
     * sets it back to null, so it runs at most once per BrainModule.
     */
    private PartialEmopaController stateSyncer = null;
    private PlannerManager plannerManager;
    private SpeechSettingMonitor uiController;
    private CocoroJobScheduler cocoroJobScheduler;
    private ExternalPlannerWatcher sessionController;
    private SpeakActionController speechEngine;
    /**
     * Shared by suspend and startServices so a second call does not start a parallel character
     * initialization while one is still alive.
     */
    private Thread charaInitThread;

    /**
     * Stays null unless the dock is available, which is why every use below is null-checked.
     */
    private ValvaVioEffectManager photoSyncer;

    /**
     * Two-stage debug check: stopServices posts the first message, and its handler posts the
     * second, which runs assertPlannersStopped.
     */
    private static final int MESSAGE_WHAT_REGISTERED_SERV_CHK_0 = 1;
    private static final int MESSAGE_WHAT_REGISTERED_SERV_CHK_30 = 2;

    private Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {

            // for debug
            if (msg.what == MESSAGE_WHAT_REGISTERED_SERV_CHK_0) {
                // With the policy agreed, the second stage is posted at once, so the check runs
                // about 10 s after stopServices; otherwise it waits another 30 s, about 40 s in
                // total.
                long delayTime = new PreferenceStore(context).isPolicyAgreed() ? 0 : TimeUnit.SECONDS.toMillis(30);
                sendEmptyMessageDelayed(MESSAGE_WHAT_REGISTERED_SERV_CHK_30, delayTime);
            }
            if (msg.what == MESSAGE_WHAT_REGISTERED_SERV_CHK_30) {
                assertPlannersStopped();
            }
        }
    };
    /**
     * Registered on the local broadcast manager in startServices and unregistered in stopServices,
     * so tokens are handled only while services run.
     */
    private BroadcastReceiver fcmTokenReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("jp.co.welrirel.android.environment.EnvFirebaseMessagingService.ACTION_FCM_TOKEN")) {
                String fcmToken = intent.getStringExtra("jp.co.welrirel.android.environment.EnvFirebaseMessagingService.EXTRA_FCM_TOKEN");
                if (!TextUtils.isEmpty(fcmToken)) {
                    DebugLog.debugLog(TAG, "fcmToken received");
                    // Registration is skipped when the stored token already equals the received
                    // one; an empty stored token or a different value starts a registration thread
                    // with the new token.
                    if(TextUtils.isEmpty(CocoroPrefs.getFcmToken(BrainModule.this.context)) || !CocoroPrefs.getFcmToken(BrainModule.this.context).equals(fcmToken)) {
                        LoginHelperThread loginHelperThread = new LoginHelperThread(BrainModule.this.context, LoginHelper.Step.REGISTERFCMTOKEN, 3, fcmToken);
                        loginHelperThread.start();
                    }
                }
            }
        }
    };

    /**
     * Order matters here: the planner manager is started before it gets the current character
     * name, and planners are registered only after the speech, gadget and preference migration
     * steps have run.
     */
    public BrainModule(Context context, LorroDorManager contentSource) {
        this.contentSource = contentSource;
        this.context = context;

        // providers
        CharacterStore characterStore = CharacterRepositoryProvider.getInstance(context);

        // 各プロバイダの初期化
        ProviderRegistry.registerAll(context);

        // プランナーの初期化
        plannerManager = new PlannerManager(context, contentSource);
        plannerManager.start();
        // Seeds the "character" string with the current package; the listener below replaces it
        // with the new scenario name on each Change event.
        plannerManager.setString("character", characterStore.getCurrentPackage());

        ConsentPreferenceManager preferenceManager = ConsentPreferenceManager.getInstance(context);
        preferenceManager.register(PlannerSettings.buildPlannerSettings(context));

        // エモパー上タイルの初期化: start registers the widget receivers, then refreshes the widgets
        widgetManager = new EmoparWidgetManager(context);
        widgetManager.start();

        characterStore.addListener(new CharacterStore.CharacterListener() {
            @Override
            public void onCharacterChanged(CharacterStore.CharacterChange change, ScenarioConfig scenarioConfig) {
                if (change == CharacterStore.CharacterChange.Change) {
                    // 変更後のキャラ名をセット
                    plannerManager.setString("character", scenarioConfig.getName());
                    DebugLog.debugLog(TAG, "Character changed to " + scenarioConfig.getName());
                }
            }

            @Override
            public void onUpdated() {
            }

            @Override
            public void onScenarioChanged(CharacterStore.ScenarioChange change, String packageName, String scenarioId) {
            }
        });

        // ユーティリティの初期化
        SpeakPlannerAdapter plannerAdapter = new SpeakPlannerAdapter(context, plannerManager);
        final TopicSpeechController speechController = new TopicSpeechController();
        final IScenarioManager speechScenarioManager;

        // 音声PFの初期化
        if (ValvoRioManager.isSupported()) {
            DebugLog.debugLog(TAG, "Use voice pf speech engine.");
            speechScenarioManager = ScenarioManagerFactory.createHvmlManager(context);
            SpeechResolver2 speechResolver = new SpeechResolver2(context, speechScenarioManager, plannerAdapter);
            speechController.addEngine("AudioPF", speechResolver);
            speechController.selectTopic("AudioPF");
        }
        else {
            DebugLog.debugLog(TAG, "Use original speech engine.");
            IScenarioManager scenarioManager = ScenarioManagerFactory.createScenarioManager(context);
            SpeechResolver2 speechResolver2 = new SpeechResolver2(context, scenarioManager, plannerAdapter);
            speechController.addEngine("Original", speechResolver2);
            speechController.selectTopic("Original");
            // SpeechResolver2 とは別のインスタンスを使う
            speechScenarioManager = ScenarioManagerFactory.createScenarioManager(context);
        }


        // The same connector is passed to both the speech action controller and the gadget
        // manager.
        SpeakDisplayConnector buildVersion = new SpeakDisplayConnector(context);
        speechEngine = new SpeakActionController(context, contentSource, speechController, plannerAdapter, buildVersion);
        characterScenarioController = new CharScenarioController(context, speechController);
        TopicPreferenceFilter topicFilter = new TopicPreferenceFilter(context, plannerManager);
        // Gadgets use a topic filter backed by the planner manager and the scenario manager chosen
        // above.
        gadgetManager = new GadgetManager(context, topicFilter, speechScenarioManager, contentSource, buildVersion);
        gadgetManager.loadGadgets();

        // One-time migrations of stored preferences run before planners are registered.
        FinancePreferenceManager.migrateLegacyPreferences(context);
        InterestsStore.migrateLegacy(context);
        new PreferenceStore(context).migrateLiveEffectMode();

        // プランナーの初期化
        PlannerCatalog.registerAll(plannerManager);
        // The catalog and the registry both register planners into the same manager, catalog
        // first.
        PlannerRegistry.registerPlanners(plannerManager);

        // Registers its watcher here; shutdownServices unregisters it, while start and stop only
        // toggle it with setEnabled.
        sessionController = new ExternalPlannerWatcher(context, plannerManager);
        sessionController.register();
        uiController = new SpeechSettingMonitor(context);
        // The COCORO ID jobs follow the flags that startServices and stopServices set.
        cocoroJobScheduler = new CocoroJobScheduler(context);

        // Left null on the NFP edition; every later use repeats this edition check instead of a
        // null check.
        if (!EditionUtility.isNfpEdition(context)) {
            environmentUpdater = new FileDownloadMonitor(context, contentSource);
        }

        // Left null when the Play services check fails; start and stop guard it with a null check.
        if (ApplianceUtility.isGooglePlayAvailable(context)) {
            characterBackupManager = new ApplianceMonitor(context);
        }

        characterUpdater = new ExternalCharacterManager(context);
        // The LED is switched off at construction, before any service starts.
        LedEffector.turnOff(context);

        if (DockAvailability.isAvailable(context)) {

            // The partial controller runs only on the first launch; startServices and stopServices
            // both stop it through stopSyncTask.
            if (new PreferenceStore(context).isFirstLaunch()) {
                stateSyncer = new PartialEmopaController(context, contentSource, plannerManager);
                stateSyncer.start();
            }

            photoSyncer = new ValvaVioEffectManager(context);
        }
    }

    /**
     * Does nothing while the feature is enabled; after a turn-off it gathers planner names and the
     * catcher list reported by the content source, and throws InternalError listing them if either
     * is non-empty.
     */
    private void assertPlannersStopped() {
        if (new PreferenceStore(context).isEmoparEnabled()) {
            return;
        }
        List<String> plannerNames = plannerManager.getPlannerNames();

        StringBuilder sb = new StringBuilder();
        if (!plannerNames.isEmpty()) {
            sb.append("active planner <");
            sb.append(plannerNames.toString());
            sb.append(">\n");
        }

        // A null or empty array counts as no active catchers.
        String[] activeCatchers = contentSource.getStringArray("DebugActiveCatchers");
        if (activeCatchers != null && activeCatchers.length > 0) {
            sb.append("active catcher <");
            sb.append(Arrays.toString(activeCatchers));
            sb.append(">\n");
        }

        if (sb.length() > 0) {
            sb.insert(0, "Turned off emopa, but some modules have actived.\n");
            // InternalError is an Error, so this crash is not caught by ordinary Exception
            // handlers.
            throw new InternalError(sb.toString());
        }
    }

    private void stopSyncTask() {
        if (stateSyncer != null) {
            stateSyncer.stop();
            stateSyncer = null;
        }
    }

    private void resetCounter(Context context) {
        String credential = "";
        if (!TextUtils.isEmpty(credential)) {
            FileDownloadManager downloadManager = FileDownloadManager.getInstance(context);
            downloadManager.updateHeadlines("", 2);
        }
    }

    /**
     * Sent from startServices; sendDisplayOnBroadcast is sent from stopServices.
     */
    private void sendDisplayOffBroadcast() {
        Intent intent = new Intent("jp.co.welrirel.android.LockWeatherWidget.ACTION_DISPLAY_OFF");
        context.sendBroadcast(intent);
    }

    private void sendDisplayOnBroadcast() {
        Intent intent = new Intent("jp.co.welrirel.android.LockWeatherWidget.ACTION_DISPLAY_ON");
        context.sendBroadcast(intent);
    }

    /**
     * Clears planners, drops the re-consent planner, stops gadget listening, disables the app
     * widget and shows the ongoing notification without a tap intent.
     */
    public void disableServices() {
        plannerManager.clearPlanners();
        plannerManager.unregisterPlanner(ReConsentPlanner.class.getName());
        gadgetManager.stopListening();
        gadgetManager.setAppWidgetEnabled(false);
        NotificationHelper.showOngoingNotification(context, null, false);
    }

    /**
     * Mirror of disableServices: re-enables gadgets and the widget, registers the re-consent
     * planner, refreshes the home widgets and shows the ongoing notification with a settings
     * intent.
     */
    public void enableServices() {
        // Cancels a pending debug turn-off check so re-enabling within its delay does not trigger
        // the assertion.
        messageHandler.removeMessages(MESSAGE_WHAT_REGISTERED_SERV_CHK_0);

        // Keyguard gadgets are registered only when the chosen viewer type is not the blank
        // viewer.
        if (KeyguardGadgetViewerFactory.getViewerType(context) != KeyguardGadgetViewerFactory.GadgetViewerType.BlankGadgetViewer) {
            KeyguardGadgetViewer.registerAllGadgets(context);
        }

        gadgetManager.setAppWidgetEnabled(true);
        gadgetManager.initialize(true);

        // The re-consent planner is registered and then passed alone to stopPlanners.
        plannerManager.registerPlanner(ReConsentPlanner.class.getName(), ReConsentPlanner.class);
        plannerManager.stopPlanners(Collections.singletonList(ReConsentPlanner.class.getName()));

        Intent mIntent = new Intent();
        // NEW_TASK is required because the activity is launched from a notification, not from an
        // activity context.
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mIntent.setClassName("jp.co.welrirel.android.emopar", "jp.co.welrirel.android.emopar.preference.EmoparSettingActivity");

        Intent localUpdateBroadcast = new Intent("jp.co.welrirel.android.emopar.homewidget.WIDGET_LOCAL_UPDATE");
        LocalBroadcastManager.getInstance(context).sendBroadcast(localUpdateBroadcast);

        // Request code 0 and FLAG_IMMUTABLE: the notification always opens the settings activity
        // as built here.
        PendingIntent intent = PendingIntent.getActivity(context, 0, mIntent, PendingIntent.FLAG_IMMUTABLE);
        NotificationHelper.showOngoingNotification(context, intent, true);
    }

    /**
     * Final teardown; unlike stopServices it releases the gadget manager, stops the widget manager
     * and destroys the planner manager.
     */
    public void shutdownServices() {
        stopSyncTask();
        gadgetManager.release();
        widgetManager.stop();
        sessionController.unregister();
        plannerManager.destroy();
    }

    public PlannerManager getPlannerManager() {
        return plannerManager;
    }

    public SpeakActionController getSpeechEngine() {
        return speechEngine;
    }

    /**
     * Stops the two live-reaction planners, starts speech with false, starts setting monitoring,
     * makes sure character initialization is running and registers the trigger listener when
     * present.
     */
    public void suspend() {
        messageHandler.removeMessages(MESSAGE_WHAT_REGISTERED_SERV_CHK_0);

        gadgetManager.initialize(false);

        List<String> liveReactions = Arrays.asList(CommentPlanner.class.getName(),
                BatteryChargePlanner.class.getName());
        plannerManager.stopPlanners(liveReactions);

        speechEngine.startService(false);
        uiController.startMonitoring();

        // キャラクター初期化スレッドが動いていなければ開始する
        if (charaInitThread == null || !charaInitThread.isAlive()) {
            // Unlike the thread in startServices, this one does not register environmentUpdater.
            charaInitThread = new Thread("CharaInitThread") {
                @Override
                public void run() {
                    characterScenarioController.initialize();
                }
            };
            charaInitThread.start();
        }

        if (photoSyncer != null) {
            photoSyncer.registerTriggerListener();
        }
    }

    /**
     * Undoes suspend and more: clears planners, disables gadgets and the widget, stops speech and
     * monitoring, stops the sync task and removes the trigger listener.
     */
    public void resume() {
        plannerManager.clearPlanners();
        gadgetManager.stopListening();
        gadgetManager.setAppWidgetEnabled(false);
        speechEngine.stopService();
        uiController.stopMonitoring();

        stopSyncTask();

        if (photoSyncer != null) {
            photoSyncer.unregisterTriggerListener();
        }
    }

    /**
     * Passes the flag straight to the planner manager's pause-reactions setting.
     */
    public void setSpeechEnabled(boolean enabled) {
        plannerManager.setPauseReactions(enabled);
    }

    /**
     * Full start path; stopServices reverses most steps, and the link-token block near the end can
     * return early.
     */
    public void startServices() {
        // Cancels any pending turn-off check first, then stops the first-launch sync task since
        // full services take over.
        messageHandler.removeMessages(MESSAGE_WHAT_REGISTERED_SERV_CHK_0);
        stopSyncTask();

        sendDisplayOffBroadcast();
        AccessLog.logState(context, true);

        gadgetManager.setAppWidgetEnabled(true);
        gadgetManager.initialize(true);
        sessionController.setEnabled(true);

        // Speech starts with true here; suspend starts it with false.
        speechEngine.startService(true);

        characterScenarioController.onReady();

        characterUpdater.registerReceivers();

        // The calendar filter is applied only when speech is available; otherwise only a debug
        // line with edition and library status is logged.
        if (VoiceCommandParser.isSpeechAvailable(context)) {
            EmoMemoPlanner.applyCalendarFilter(context, plannerManager);
        } else {
            DebugLog.debugLog(TAG, "Emopar not available" + " isPure:" + EditionUtility.isStandardEdition(context) + " SystemService:" + SystemServiceManager.checkLibraryAvailable(context));
        }

        // Stops all planners before the init thread and monitoring start below.
        plannerManager.stopAllPlanners();

        // キャラクター初期化スレッドが動いていなければ開始する
        if (charaInitThread == null || !charaInitThread.isAlive()) {
            // Character initialization can block, so it runs off the calling thread;
            // environmentUpdater registration follows it on the same thread.
            charaInitThread = new Thread("CharaInitThread") {
                @Override
                public void run() {
                    characterScenarioController.initialize();

                    // The NFP edition has no environmentUpdater, so this check guards against
                    // using the null field.
                    if (!EditionUtility.isNfpEdition(context)) {
                        environmentUpdater.register();
                    }
                }
            };
            charaInitThread.start();
        } else if (!EditionUtility.isNfpEdition(context)) {
            // The running init thread does not register environmentUpdater, so register it once
            // that thread has finished.
            final Thread pendingInitThread = charaInitThread;
            // The replacement thread is stored in charaInitThread, so a later caller sees it as
            // alive and will not start another initialization until it ends.
            charaInitThread = new Thread("CharaInitThread") {
                @Override
                public void run() {
                    try {
                        // If interrupted, the interrupt flag is restored and registration still
                        // happens without waiting further.
                        pendingInitThread.join();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    environmentUpdater.register();
                }
            };
            charaInitThread.start();
        }

        uiController.startMonitoring();

        if (characterBackupManager != null) {
            characterBackupManager.start();
        }

        if (photoSyncer != null) {
            photoSyncer.registerTriggerListener();
        }

        // The token broadcast receiver is registered before fetchToken below, so the token
        // broadcast it listens for is caught.
        IntentFilter filter = new IntentFilter();
        filter.addAction("jp.co.welrirel.android.environment.EnvFirebaseMessagingService.ACTION_FCM_TOKEN");
        LocalBroadcastManager.getInstance(context).registerReceiver(fcmTokenReceiver, filter);

        // The token, backup and special-model steps run only when a link token is stored.
        if(!TextUtils.isEmpty(CocoroPrefs.getLinkToken(context))) {
            // On special models with the check flag set, a CHECKDATA login step must succeed
            // before token handling continues.
            if(EditionUtility.isSpecialModel() && CocoroPrefs.isNeedCheckFlg(context)) {
                if(!CocoroPrefs.isErrorLogout(context)) {
                    // The thread is given step CHECKDATA and 3; its result is read after the join
                    // below.
                    LoginHelperThread loginHelperThread = new LoginHelperThread(context, LoginHelper.Step.CHECKDATA,3);
                    loginHelperThread.start();
                    try {
                        // The calling thread blocks here until the check finishes.
                        loginHelperThread.join();
                        // The flag is cleared only when no error logout was recorded and the
                        // result is 0; another result leaves it set so the next start repeats the
                        // check.
                        if(!CocoroPrefs.isErrorLogout(context)) {
                            if(loginHelperThread.getResult() == 0) {
                                CocoroPrefs.setNeedCheckFlg(context, false);
                            }
                        } else {
                            DebugLog.logError(TAG, "catch server access error");
                            // Returning here skips token fetch, backup restore, backup scheduling
                            // and the state refresh below.
                            return;
                        }
                    } catch (InterruptedException e) {
                    // On interrupt the error is only logged and the method goes on to the token
                    // steps.
                    DebugLog.logError(TAG, "InterruptedException");
                    }
                } else {
                    DebugLog.logError(TAG, "catch server access error");
                    return;
                }
            }

            // The msid is handed to the messaging service before the token is requested.
            if (!TextUtils.isEmpty(CocoroPrefs.getMsid(context))) {
                EnvFirebaseMessagingService.setMsid(CocoroPrefs.getMsid(context));
            }

            DebugLog.debugLog(TAG, "requestToken");
            EnvFirebaseMessagingService.fetchToken(context);

            final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            final SharedPreferences.Editor editor = sp.edit();
            final String updateTokenValue = context.getString(R.string.pref_key_update_token);
            // Turns the update-token preference on; stopServices turns it off again.
            if (!sp.getBoolean(updateTokenValue, false)) {
                DebugLog.debugLog(TAG, "start updateToken");
                editor.putBoolean(updateTokenValue, true).apply();
            }

            SharedPreferences sp_beforebackup = PreferenceManager.getDefaultSharedPreferences(context);
            // The marker is written by stopServices when auto-backup was on; here backup is
            // switched back on and the marker removed, so a stop/start pair keeps the user's
            // setting.
            if (sp_beforebackup.getBoolean("pref_key_beforestate_cocorobackup", false)) {
                DebugLog.debugLog(TAG, "start AutoBackup");
                final String backupKey = context.getString(R.string.pref_key_cocorobackup);
                editor.putBoolean(backupKey, true).apply();
                editor.remove("pref_key_beforestate_cocorobackup").apply();
            }
        }

        resetCounter(context);

        // Backup is scheduled on every start that gets this far; stopServices cancels it.
        GoogleDriveBackupWorker.scheduleBackup(context);
        CocoroPrefs.refreshState(context);
    }

    /**
     * Stops the sync task, announces display-on, disables gadgets and the widget, stops character
     * registration, planners, speech, monitoring and receivers.
     */
    public void stopServices() {
        stopSyncTask();
        sendDisplayOnBroadcast();
        AccessLog.logState(context, false);

        gadgetManager.stopListening();
        gadgetManager.setAppWidgetEnabled(false);

        characterScenarioController.cancelRegistration();
        sessionController.setEnabled(false);
        // Planners are both stopped and unregistered here, unlike the clearing done in resume and
        // disableServices.
        plannerManager.stopAndUnregisterAll();
        speechEngine.stopService();
        uiController.stopMonitoring();

        characterUpdater.unregisterReceivers();
        // Same edition check as the registration in startServices, since the field is null on the
        // NFP edition.
        if (!EditionUtility.isNfpEdition(context)) {
            environmentUpdater.unregister();
        }

        if (characterBackupManager != null) {
            characterBackupManager.stop();
        }

        boolean isIgnoreAssert = AppPreferences.getInstance().getBoolean("IGNORE_ASSERT_TURNOFF");
        if (DebugLog.isEnabled() && !isIgnoreAssert) {
            // The debug turn-off check starts 10 s later; see the handler for the further delay of
            // the second stage.
            messageHandler.sendEmptyMessageDelayed(MESSAGE_WHAT_REGISTERED_SERV_CHK_0, 10000);
        }

        if (photoSyncer != null) {
            photoSyncer.unregisterTriggerListener();
        }

        // Pairs with the registration in startServices.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(fcmTokenReceiver);

        // Turns off the update-token preference and, if auto-backup is on, records that in the
        // marker before turning it off, so startServices can restore it.
        if (CocoroPrefs.getLinkToken(context) != null) {
            final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            final SharedPreferences.Editor editor = sp.edit();
            final String updateTokenValue = context.getString(R.string.pref_key_update_token);
            if (sp.getBoolean(updateTokenValue, false)) {
                DebugLog.debugLog(TAG, "stop updateToken");
                editor.putBoolean(updateTokenValue, false).apply();
            }
            final String backupValue = context.getString(R.string.pref_key_cocorobackup);
            if (sp.getBoolean(backupValue, false)) {
                editor.putBoolean("pref_key_beforestate_cocorobackup", true).apply();
                DebugLog.debugLog(TAG, "stop AutoBackup");
                editor.putBoolean(backupValue, false).apply();
            }
        }

        // Cancels the work scheduled by startServices.
        GoogleDriveBackupWorker.cancelBackup(context);
    }

}
