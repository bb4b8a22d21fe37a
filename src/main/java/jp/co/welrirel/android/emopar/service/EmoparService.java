package jp.co.welrirel.android.emopar.service;

import app.brain.BrainModule;
import app.device2.LorroDorManager;
import app.settings.PreferenceStore;
import app.util.DebugLog;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.UserManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.welrirel.android.emopar.backup.DailyBackupScheduler;

import brivatec.ValueListener;

/**
 * The app's main resident service. It builds the brain module and the daily backup, hands them to
 * EmoparStateManager, and passes each state code (0 to 3) on to every listener bound through
 * ServiceBinder.
 */
public class EmoparService extends Service {
    private static final String TAG = "EmoparService";

    private final ServiceBinder binder = new ServiceBinder();
    private final List<ValueListener> listeners = new CopyOnWriteArrayList<>();
    private BrainModule brain;
    private EmoparStateManager stateManager;

    /**
     * Only the owner (system) user may run the service.
     */
    public static boolean canPowerOn(Context context) {
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        return userManager == null || userManager.isSystemUser();
    }

    /**
     * Starts the service when the current user is the owner; returns false, starting nothing,
     * otherwise.
     */
    public static boolean startServiceIfOwner(Context context) {
        if (!canPowerOn(context)) {
            DebugLog.debugLog(TAG, "not owner");
            return false;
        }
        context.startService(new Intent(context, EmoparService.class));
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DebugLog.debugLog(TAG, "onCreate");
        this.brain = new BrainModule(this, getSessionManager());
        this.stateManager = new EmoparStateManager(this, this.brain, new DailyBackupScheduler(this));
        this.stateManager.setListener(value -> {
            for (ValueListener listener : this.listeners) {
                listener.onValueChanged(value);
            }
        });
        this.stateManager.registerListeners();
        this.stateManager.scheduleStateCheck();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    @Override
    public void onDestroy() {
        DebugLog.debugLog(TAG, "onDestroy");
        this.stateManager.unregisterListeners();
        this.brain.shutdownServices();
        this.listeners.clear();
        super.onDestroy();
    }

    /**
     * The event source that the brain and the debug screens send through.
     */
    public LorroDorManager getSessionManager() {
        return LorroDorManager.getInstance(this);
    }

    /**
     * The pending-restore mark that keeps the service in PARTIAL_ON while a restore runs.
     */
    public class RestoreStatus {
        public void deactivate() {
            new PreferenceStore(EmoparService.this).setPendingRestore(false);
        }
    }

    /**
     * What a bound client gets: the service, its state and the state listeners.
     */
    public class ServiceBinder extends Binder {
        public EmoparService getService() {
            return EmoparService.this;
        }

        public EmoparStateManager.EmoparState getState() {
            return EmoparService.this.stateManager.getState();
        }

        public EmoparStateManager.EmoparState getServiceStatus() {
            return getState();
        }

        /**
         * True while a state transition runs (between codes 0/2 and 1/3).
         */
        public boolean isBooting() {
            return EmoparService.this.stateManager.isReady();
        }

        public boolean isServiceRunning() {
            return isBooting();
        }

        public void addListener(ValueListener listener) {
            if (!EmoparService.this.listeners.contains(listener)) {
                EmoparService.this.listeners.add(listener);
            }
        }

        public void removeListener(ValueListener listener) {
            EmoparService.this.listeners.remove(listener);
        }

        public void registerEmoparStatusListener(ValueListener listener) {
            addListener(listener);
        }

        public void unregisterEmoparStatusListener(ValueListener listener) {
            removeListener(listener);
        }

        public RestoreStatus getRestoreStatus() {
            return new RestoreStatus();
        }

        public void setPendingRestore(boolean pending) {
            new PreferenceStore(EmoparService.this).setPendingRestore(pending);
        }
    }
}
