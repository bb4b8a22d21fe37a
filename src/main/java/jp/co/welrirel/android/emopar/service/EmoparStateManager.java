/*
 * Keeps the feature's run state (OFF, PARTIAL_ON, NEED_CONSENT or ON) in step with a preference
 * flag, a system property, startup progress, a pending restore and consent. Changes to three
 * preference keys, or a direct scheduleStateCheck call, post a refresh onto a background thread,
 * which computes the target state and runs changeState to start, suspend, resume or stop the
 * controller, backup, upload timing and effect registration for the exact old-to-new pair. Around
 * ON and OFF targets, numbered messages go to a handler on the constructing thread, which flips
 * the ready flag, updates the foreground notification and forwards the code to one listener. A
 * separate handler then broadcasts the change and refreshes the keyguard notifier, and
 * registerListeners and unregisterListeners bracket the preference listener, receiver and worker
 * thread.
 */
package jp.co.welrirel.android.emopar.service;

import app.brain.BrainModule;
import app.brain.config.TopicPreferenceMerger;
import app.consent.ConsentPreferenceManager;
import app.content.ExternalFileExtractor;
import app.debug.SvaReleaseReceiver;
import app.device.KeyguardNotifier;
import app.device.PedometerTopics;
import app.device.SuspendedPackageKt;
import app.home.StartupProgressManager;
import app.settings.PreferenceStore;
import app.util.DebugLog;
import app.util.EmopaLogFile;
import app.util.EventLogger;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import jp.co.welrirel.android.emopar.backup.DailyBackupScheduler;
import jp.co.welrirel.android.emopar.preference.EmoparSettingActivity;
import jp.co.welrirel.android.emopar.upload.UploadTimingManager;
import jp.co.welrirel.android.systemwrapper.EditionUtility;
import jp.co.welrirel.android.systemwrapper.SystemPropertyReader;

import brivatec.FileExtractor;
import brivatec.BrivaTecEffect;
import brivatec.ValueListener;

/**
 * Code runs on several threads: refreshes on the worker thread, preference callbacks and receivers
 * on the thread that delivers them, and state messages on the constructing thread's looper;
 * getState, isReady and handleStateMessage synchronize on this instance, and changeState is
 * reached only through stateRunnable posted to workerHandler.
 */
public class EmoparStateManager implements SharedPreferences.OnSharedPreferenceChangeListener {
    private PreferenceStore settings;
    private Context context;
    private BrainModule controller;
    /**
     * Volatile so the receiver callback and onSharedPreferenceChanged see the value last written
     * by the worker thread; it starts as OFF, so the first refresh is handled as a transition out
     * of OFF.
     */
    private volatile EmoparState state = EmoparState.OFF;
    private BrivaTecEffect svaManager;
    private final SvaReleaseReceiver unloadReceiver;
    private SharedPreferences preferences;
    /**
     * Holds a single listener: setListener replaces it and removeListener clears it only when
     * given the same object.
     */
    private ValueListener listener = null;
    private BroadcastReceiver stateReceiver;
    /**
     * Set true by message 0 or 2 and false by the following 1 or 3; see handleStateMessage.
     */
    private boolean ready = false;
    private HandlerThread workerThread = null;
    private Handler workerHandler = null;
    /**
     * One shared Runnable instance, so removeCallbacks in scheduleStateCheck can find and drop a
     * queued refresh before posting again.
     */
    private Runnable stateRunnable = () -> {
        refreshState();
    };
    /**
     * The no-argument Handler binds to the looper of the thread constructing the manager, so
     * messages sent from the worker thread are handled there, in the order sent.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            DebugLog.debugLog("EmoparStateManager", "handleMessage:" + msg.what);
            EmoparStateManager.this.handleStateMessage(msg.what);
        }
    };
    private DailyBackupScheduler backup;
    private UploadTimingManager uploadManager;
    /**
     * Message 0 here means a state change is to be announced; changeState removes any pending one
     * before posting, so several changes inside the delay give one broadcast and one keyguard
     * update.
     */
    private Handler delayHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            EmoparStateManager.this.broadcastStateChanged();
            EmoparStateManager.this.updateStateNotifier();
            super.handleMessage(msg);
        }
    };

    /**
     * Ordinals are written to EmopaLogFile in changeState, so reordering these constants changes
     * the logged values.
     */
    public enum EmoparState {
        OFF,
        PARTIAL_ON,
        ON,
        NEED_CONSENT
    }

    /**
     * Only stores collaborators; nothing is registered and no state is computed until
     * registerListeners and scheduleStateCheck are called.
     */
    public EmoparStateManager(Context context, BrainModule core, DailyBackupScheduler backup) {
        this.controller = core;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.settings = new PreferenceStore(context);
        this.backup = backup;
        this.uploadManager = new UploadTimingManager(context);
        this.context = context;
        this.svaManager = BrivaTecEffect.create(context);
        this.unloadReceiver = new SvaReleaseReceiver();
    }

    public synchronized EmoparState getState() {
        return this.state;
    }

    public synchronized boolean isReady() {
        return this.ready;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Changes to any other key are ignored.
        if ("preference_emopar_enable".equals(key) || "preference_pending_restore".equals(key) || "preference_partial_enable".equals(key)) {
            DebugLog.debugLog("EmoparStateManager", "onSharedPreferenceChanged(" + key + ")");
            // Starts the pedometer at once, on the callback thread, when the recorded state is OFF
            // or PARTIAL_ON and the freshly computed one is ON, before the worker refresh applies
            // the transition; a change from NEED_CONSENT to ON does not take this path.
            if ((getState() == EmoparState.OFF || getState() == EmoparState.PARTIAL_ON) && computeState() == EmoparState.ON && PedometerTopics.isPedometerTopicEnabled(this.context))
                PedometerTopics.startPedometer(this.context);
            scheduleStateCheck();
        }
    }

    public void registerListeners() {
        this.preferences.registerOnSharedPreferenceChangeListener(this);
        // The receiver acts only while the recorded state is ON, so suspension or unlock in any
        // other state leaves the effect registration and keyguard notifier untouched.
        this.stateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (EmoparStateManager.this.state == EmoparState.ON) {
                    String str = intent.getAction();
                    if ("android.intent.action.MY_PACKAGE_SUSPENDED".equals(str)) {
                        EmoparStateManager.this.svaManager.unregister();
                    } else if ("android.intent.action.MY_PACKAGE_UNSUSPENDED".equals(str)) {
                        EmoparStateManager.this.svaManager.register();
                    } else if ("android.intent.action.USER_PRESENT".equals(str)) {
                        EmoparStateManager.this.updateStateNotifier();
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.MY_PACKAGE_SUSPENDED");
        filter.addAction("android.intent.action.MY_PACKAGE_UNSUSPENDED");
        filter.addAction("android.intent.action.USER_PRESENT");
        // RECEIVER_EXPORTED lets broadcasts from outside the app, such as the system's suspend and
        // user-present actions, reach this receiver.
        this.context.registerReceiver(this.stateReceiver, filter, Context.RECEIVER_EXPORTED);
    }

    public void setListener(ValueListener listener) {
        // Replaces any earlier listener; only one receives the codes from handleStateMessage.
        this.listener = listener;
    }

    public void scheduleStateCheck() {
        // The thread is created on demand. unregisterListeners quits it and clears
        // workerHandler, so a later call starts a new one.
        if (this.workerHandler == null) {
            DebugLog.debugLog("EmoparStateManager", "create new thread");
            this.workerThread = new HandlerThread("EmoparStateThread");
            this.workerThread.start();
            this.workerHandler = new Handler(this.workerThread.getLooper());
        }
        DebugLog.debugLog("EmoparStateManager", "post runnable");
        // Removing first leaves at most one refresh queued after a burst of preference changes; a
        // refresh already running is not stopped, so the queued one runs after it.
        this.workerHandler.removeCallbacks(this.stateRunnable);
        this.workerHandler.post(this.stateRunnable);
    }

    public void unregisterListeners() {
        this.preferences.unregisterOnSharedPreferenceChangeListener(this);
        if (this.workerThread != null) {
            // quitSafely lets messages already due, such as a queued refresh, run before the
            // looper stops.
            this.workerThread.quitSafely();
        }
        this.workerThread = null;
        this.workerHandler = null;
        BroadcastReceiver broadcastReceiver = this.stateReceiver;
        // The null check and reset let this method run more than once without unregistering the
        // same receiver twice.
        if (broadcastReceiver != null) {
            this.context.unregisterReceiver(broadcastReceiver);
            this.stateReceiver = null;
        }
    }

    public void removeListener(ValueListener listener) {
        // The argument must be non-null, since equals is called on it; a different object leaves
        // the current listener in place.
        if (listener.equals(this.listener)) {
            this.listener = null;
        }
    }

    private void broadcastStateChanged() {
        DebugLog.debugLog("EmoparStateManager", "broadcastStateChanged()");
        // Targets an explicit component by package and class name, so only that receiver gets the
        // broadcast.
        Intent intent = new Intent("jp.co.welrirel.android.emopa.action.EMOPA_STATE_CHANGED").setClassName("com.android.settings", "jp.co.welrirel.android.settings.RelaxAutoReceiver");
        this.context.sendBroadcast(intent);
    }

    private void updateForegroundNotification() {
        // Only the lite edition manages a foreground notification; other editions return without
        // doing anything.
        if (EditionUtility.isLiteEdition(this.context)) {
            // Recomputes the state instead of reading the field, so it reflects the inputs at the
            // moment message 1 or 3 is handled; for PARTIAL_ON or NEED_CONSENT neither branch runs
            // and any existing foreground status stays.
            if (computeState() == EmoparState.ON) {
                PendingIntent contentIntent = PendingIntent.getActivity(this.context, 0, new Intent(this.context, EmoparSettingActivity.class), PendingIntent.FLAG_IMMUTABLE);
                Notification.Builder notificationBuilder = new Notification.Builder(this.context.getApplicationContext());
                notificationBuilder.setContentIntent(contentIntent);
                notificationBuilder.setSmallIcon(2131231816);
                if (EditionUtility.isLiteEdition(this.context)) {
                    notificationBuilder.setTicker(this.context.getText(2131887079));
                    notificationBuilder.setContentTitle(this.context.getText(2131887079));
                } else {
                    notificationBuilder.setTicker(this.context.getText(2131887078));
                    notificationBuilder.setContentTitle(this.context.getText(2131887078));
                }
                notificationBuilder.setContentText(this.context.getText(2131887080));
                app.notification.NotificationHelper.createWarningChannel(this.context, this.context.getSystemService(NotificationManager.class), notificationBuilder);
                // startForeground and stopForeground exist only on Service; with another kind of
                // context the notification is built and its channel set up, but foreground is
                // neither entered nor left.
                if (this.context instanceof Service) {
                    ((Service) this.context).startForeground(99, notificationBuilder.build());
                }
            } else if (computeState() == EmoparState.OFF && (this.context instanceof Service)) {
                ((Service) this.context).stopForeground(true);
            }
        }
    }

    /**
     * unloadReceiver is registered only on a successful entry to ON. unregisterSva, on the paths
     * leaving ON, therefore catches the IllegalArgumentException that Android throws for a
     * receiver that is not registered.
     */
    private void registerUnloadReceiver() {
        // Only senders holding the named permission can deliver UNLOAD_SVA here; RECEIVER_EXPORTED
        // allows those senders to be other apps.
        this.context.registerReceiver(this.unloadReceiver, new IntentFilter("jp.co.welrirel.android.intent.action.UNLOAD_SVA"), "jp.co.welrirel.android.permission.SVA_EXCLUSIVE", null, Context.RECEIVER_EXPORTED);
    }

    /**
     * Called on each transition out of ON: the effect is unregistered first, then the unload
     * receiver.
     */
    private void unregisterSva() {
        this.svaManager.unregister();
        try {
            this.context.unregisterReceiver(this.unloadReceiver);
        } catch (IllegalArgumentException e) {
        }
    }

    private boolean extractNecessaryFiles() {
        ExternalFileExtractor externalFileExtractor = ExternalFileExtractor.getInstance(this.context);
        DebugLog.debugLog("EmoparStateManager", "extractNecessaryFiles");
        // Statuses 1, 2 and 4 take the polling path; any other status is passed to
        // FileExtractor.extract and counts as success only when it is 0, so status 3 calls
        // extract(3) and returns false.
        int status = externalFileExtractor.extractAll();
        if (status == 1 || status == 2 || status == 4) {
            // Extraction still in progress: poll until it is ready or has stopped
            do {
                try {
                    // Blocks the worker thread 2 s per check; an interrupt is ignored and the loop
                    // carries on until the extractor reports ready or stopped.
                    Thread.sleep(2000L);
                } catch (InterruptedException e) {
                }
            } while (!externalFileExtractor.isReady() && !externalFileExtractor.isStopped());
            // An extractor that stopped without becoming ready gives false.
            return externalFileExtractor.isReady();
        }
        FileExtractor extractor = new FileExtractor(this.context);
        extractor.extract(status);
        return status == 0;
    }

    private EmoparState computeState() {
        // TextUtils.equals treats a null property as unequal, so only the exact value "on" forces
        // OFF, and it wins even when the feature is enabled.
        boolean epsmodeState = TextUtils.equals(SystemPropertyReader.getString("persist.sys.epsmodestate"), "on");
        if (!this.settings.isEmoparEnabled() || epsmodeState) {
            return EmoparState.OFF;
        }
        // Runs on each computation past the OFF check, including the calls from
        // onSharedPreferenceChanged and updateForegroundNotification, not just from refreshes.
        TopicPreferenceMerger.mergeReagreeTopicsToV7(this.context);
        // Checked in priority order OFF, PARTIAL_ON, NEED_CONSENT, ON; for example enabled,
        // startup finished, no restore pending and consent missing gives NEED_CONSENT.
        if (!StartupProgressManager.isFinished(this.context) || this.settings.isPendingRestore()) {
            return EmoparState.PARTIAL_ON;
        }
        if (ConsentPreferenceManager.getInstance(this.context).hasNotAgreed()) {
            return EmoparState.NEED_CONSENT;
        }
        return EmoparState.ON;
    }

    private void refreshState() {
        DebugLog.debugLog("EmoparStateManager", "runnable start");
        // Only ON and OFF targets are bracketed by messages; PARTIAL_ON and NEED_CONSENT send
        // none, so ready and the listener are untouched for them, while messages are sent even
        // when the target equals the current state.
        EmoparState newState = computeState();
        if (newState == EmoparState.ON) {
            this.messageHandler.sendEmptyMessage(0);
        } else if (newState == EmoparState.OFF) {
            this.messageHandler.sendEmptyMessage(2);
        }
        // changeState runs synchronously here, so message 0 or 2 is queued before the transition
        // work and 1 or 3 after it; when each is handled depends on the messageHandler looper.
        changeState(newState);
        if (newState == EmoparState.ON) {
            this.messageHandler.sendEmptyMessage(1);
        } else if (newState == EmoparState.OFF) {
            this.messageHandler.sendEmptyMessage(3);
        }
        DebugLog.debugLog("EmoparStateManager", "runnable end");
    }

    /**
     * Holds this object's lock, shared with getState and isReady, so the listener callback also
     * runs inside it; codes other than 0 to 3 only reach the listener.
     */
    private synchronized void handleStateMessage(int message) {
        switch (message) {
            case 0:
                this.ready = true;
                break;
            case 1:
                this.ready = false;
                updateForegroundNotification();
                break;
            case 2:
                this.ready = true;
                break;
            case 3:
                this.ready = false;
                updateForegroundNotification();
                break;
        }
        if (this.listener != null) {
            this.listener.onValueChanged(message);
        }
    }

    private void updateStateNotifier() {
        KeyguardNotifier.notifyKeyguardStateChanged(this.context, this.settings);
    }

    /**
     * Does the work for the exact old-to-new pair, then records newState; pairs without a case,
     * such as OFF to OFF or ON to ON, only log.
     */
    private void changeState(EmoparState newState) {
        DebugLog.debugLog("EmoparStateManager", "State " + this.state + "-> " + newState);
        EventLogger.logMessage("STATE," + this.state + "," + newState);
        EmopaLogFile.logTwoValues(this.state.ordinal(), newState.ordinal());
        switch (this.state) {
            case OFF:
                switch (newState) {
                    case PARTIAL_ON:
                        // A failed extraction gets one retry after 1 s; if both fail the
                        // controller is not suspended, yet the state still becomes PARTIAL_ON.
                        if (extractNecessaryFiles()) {
                            this.controller.suspend();
                        } else {
                            try {
                                Thread.sleep(1000L);
                                if (extractNecessaryFiles()) {
                                    this.controller.suspend();
                                }
                            } catch (InterruptedException e) {
                            }
                        }
                        // Runs whether or not extraction succeeded.
                        uploadIfEnabled(this.state);
                        break;
                    case NEED_CONSENT:
                        this.controller.enableServices();
                        break;
                    case ON:
                        // On failure the feature preference is switched off and nothing is
                        // started, but this call still records ON.
                        if (extractNecessaryFiles()) {
                            this.controller.startServices();
                            this.backup.start();
                            this.uploadManager.startListening();
                            // While the package is suspended the effect stays unregistered; the
                            // state receiver registers it on the unsuspend broadcast.
                            if (!SuspendedPackageKt.isPackageSuspended(this.context)) {
                                this.svaManager.register();
                            }
                            registerUnloadReceiver();
                            break;
                        } else {
                            this.settings.setEmoparEnabled(false);
                            break;
                        }
                }
                break;
            case PARTIAL_ON:
                switch (newState) {
                    case OFF:
                        // resume undoes the suspend done on entering PARTIAL_ON.
                        this.controller.resume();
                        break;
                    case NEED_CONSENT:
                        this.controller.resume();
                        this.controller.enableServices();
                        break;
                    case ON:
                        // The controller is resumed and given a 1 s pause before extraction and
                        // the start of services.
                        this.controller.resume();
                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException e2) {
                        }
                        if (extractNecessaryFiles()) {
                            this.controller.startServices();
                            this.backup.start();
                            this.svaManager.register();
                            registerUnloadReceiver();
                            break;
                        } else {
                            this.settings.setEmoparEnabled(false);
                            break;
                        }
                    // Staying in PARTIAL_ON only retries starting upload listening.
                    case PARTIAL_ON:
                        uploadIfEnabled(this.state);
                        break;
                }
                break;
            case ON:
                switch (newState) {
                    case OFF:
                        // Each exit from ON stops services and backup, restarts the upload alarm
                        // and unregisters the effect; only the target-specific step differs.
                        this.controller.stopServices();
                        this.backup.stop();
                        this.uploadManager.restartAlarm();
                        unregisterSva();
                        break;
                    case PARTIAL_ON:
                        this.controller.stopServices();
                        this.backup.stop();
                        this.uploadManager.restartAlarm();
                        // A 1 s pause after stopping services comes before suspending the
                        // controller.
                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException e4) {
                        }
                        this.controller.suspend();
                        unregisterSva();
                        break;
                    case NEED_CONSENT:
                        this.controller.stopServices();
                        this.backup.stop();
                        this.uploadManager.restartAlarm();
                        this.controller.enableServices();
                        unregisterSva();
                        break;
                }
                break;
            case NEED_CONSENT:
                switch (newState) {
                    case OFF:
                        // disableServices undoes the enableServices done on entering NEED_CONSENT.
                        this.controller.disableServices();
                        break;
                    case PARTIAL_ON:
                        this.controller.disableServices();
                        this.controller.suspend();
                        break;
                    case ON:
                        this.controller.disableServices();
                        if (extractNecessaryFiles()) {
                            this.controller.startServices();
                            this.backup.start();
                            this.uploadManager.startListening();
                            this.svaManager.register();
                            registerUnloadReceiver();
                            break;
                        } else {
                            this.settings.setEmoparEnabled(false);
                            break;
                        }
                }
                break;
        }
        DebugLog.debugLog("EmoparStateManager", "FINISH state change");
        if (this.state != newState) {
            // Switching off from a state other than ON is announced after a minute
            long delay = 0;
            // PARTIAL_ON to OFF or NEED_CONSENT to OFF is announced after 60000 ms; ON to OFF and
            // every other change are announced at once.
            if (this.state != EmoparState.ON && newState == EmoparState.OFF) {
                delay = 60000;
            }
            this.delayHandler.removeMessages(0);
            this.delayHandler.sendEmptyMessageDelayed(0, delay);
        }
        // Assigned last, so during the transition getState and the state receiver still see the
        // old state.
        this.state = newState;
    }

    private void uploadIfEnabled(EmoparState emoparState) {
        PreferenceStore settings = new PreferenceStore(this.context);
        // Reads the agreement through a new PreferenceStore on each call; without agreement
        // nothing starts.
        if (settings.isPolicyAgreed()) {
            this.uploadManager.startListening();
        }
    }
}
