package watchers;

import android.content.Context;
import android.os.Bundle;

import app.device2.CatcherManager;
import app.device2.VellaNixPowerManager;
import app.vellanix.VellaNixCallback;
import app.vellanix.VellaNixReading;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.welrirel.android.environment.catcher.robot.watcher.AperiodicWatcher;
import jp.co.welrirel.android.environment.catcher.robot.watcher.PokeWatcher;
import jp.co.welrirel.android.environment.catcher.robot.watcher.RoboPutDownWatcher;
import jp.co.welrirel.android.environment.catcher.robot.watcher.StopWatcher;
import jp.co.welrirel.android.environment.catcher.robot.watcher.StrikeWatcher;
import jp.co.welrirel.android.environment.catcher.robot.watcher.TumbleWatcher;
import jp.co.welrirel.android.environment.catcher.robot.watcher.UpsideDownWatcher;
import motion.MotionListener;

/**
 * Manages the robot watchers by name. A watcher is created, initialised and started when its first
 * listener registers, and stopped when its last one leaves. Watchers that watch (enableWatch) get
 * the sensor hub's one-shot motion reading (type 4, MotionOneshot); after a motion they wait only
 * for its stop (disableWatch: type 5, StopOneshot); removeWatcher ends both. A one-shot type is
 * armed again after each reading while some watcher still waits for it.
 */
public class BackupRestorer implements VellaNixCallback {

    public static final String WATCHER_1 = "AperiodicWatcher";
    public static final String WATCHER_2 = "PokeWatcher";
    public static final String WATCHER_3 = "RoboPutDownWatcher";
    public static final String WATCHER_4 = "StopWatcher";
    public static final String WATCHER_5 = "StrikeWatcher";
    public static final String TUMBLE_WATCHER = "TumbleWatcher";
    public static final String UPSIDE_DOWN_WATCHER = "UpsideDownWatcher";

    private static final int TYPE_MOTION = 4;
    private static final int TYPE_STOP = 5;

    /**
     * Receives what a registered watcher emits.
     */
    public interface WatcherListener {
        void onWatcherNotify(String action, Bundle info, long timeStamp);
    }

    private static BackupRestorer instance;

    private final Context context;
    private final Map<String, Catcher> watchers = new HashMap<>();
    private final Set<Catcher> motionWatchers = new LinkedHashSet<>();
    private final Set<Catcher> stopWatchers = new LinkedHashSet<>();
    private final Set<Integer> armed = new LinkedHashSet<>();

    private BackupRestorer(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * The catcher's manager is handed in by the callers; the readings come from the sensor hub.
     */
    public static synchronized BackupRestorer getInstance(Context context, CatcherManager manager) {
        if (instance == null) {
            instance = new BackupRestorer(context);
        }
        return instance;
    }

    private static Catcher create(String name) {
        switch (name) {
            case WATCHER_1: return new AperiodicWatcher();
            case WATCHER_2: return new PokeWatcher();
            case WATCHER_3: return new RoboPutDownWatcher();
            case WATCHER_4: return new StopWatcher();
            case WATCHER_5: return new StrikeWatcher();
            case TUMBLE_WATCHER: return new TumbleWatcher();
            case UPSIDE_DOWN_WATCHER: return new UpsideDownWatcher();
            default: return null;
        }
    }

    public void registerWatchers(Context context, List<String> names, WatcherListener listener) {
        for (String name : names) {
            Catcher watcher;
            synchronized (this) {
                watcher = watchers.get(name);
                if (watcher == null) {
                    watcher = create(name);
                    if (watcher == null) {
                        continue;
                    }
                    watcher.setBackupRestorer(this);
                    watcher.init(context);
                    watchers.put(name, watcher);
                }
            }
            synchronized (watcher) {
                boolean idle = !watcher.hasListeners();
                watcher.addListener(listener);
                if (idle) {
                    watcher.start();
                }
            }
        }
    }

    public void unregisterWatchers(List<String> names, WatcherListener listener) {
        for (String name : names) {
            Catcher watcher;
            synchronized (this) {
                watcher = watchers.get(name);
            }
            if (watcher == null) {
                continue;
            }
            synchronized (watcher) {
                if (!watcher.hasListeners()) {
                    continue;
                }
                watcher.removeListener(listener);
                if (!watcher.hasListeners()) {
                    watcher.stop();
                }
            }
        }
    }

    /**
     * The watcher gets the next motion start and the stop after it.
     */
    public synchronized void enableWatch(Catcher watcher, String tag) {
        motionWatchers.add(watcher);
        stopWatchers.add(watcher);
        arm();
    }

    /**
     * The watcher gets no motion start, only the stop of the motion under way.
     */
    public synchronized void disableWatch(Catcher watcher) {
        motionWatchers.remove(watcher);
        arm();
    }

    /**
     * Keeps the watcher among the managed ones (a watcher created elsewhere joins here).
     */
    public synchronized void addWatcher(Catcher watcher) {
        if (!watchers.containsValue(watcher)) {
            watcher.setBackupRestorer(this);
            watchers.put(watcher.getClass().getSimpleName(), watcher);
        }
    }

    /**
     * The watcher gets no more readings until it is enabled again.
     */
    public synchronized void removeWatcher(Catcher watcher) {
        motionWatchers.remove(watcher);
        stopWatchers.remove(watcher);
        arm();
    }

    private void arm() {
        setArmed(TYPE_MOTION, !motionWatchers.isEmpty());
        setArmed(TYPE_STOP, !stopWatchers.isEmpty());
    }

    private void setArmed(int type, boolean on) {
        if (on == armed.contains(type)) {
            return;
        }
        VellaNixPowerManager manager = VellaNixPowerManager.getInstance(context);
        // No sensor hub: nothing to arm.
        if (manager == null) {
            return;
        }
        if (on) {
            armed.add(type);
            manager.registerListener(this, type, 0L, 0L);
        } else {
            armed.remove(type);
            manager.unregisterListener(this, type);
        }
    }

    @Override
    public void onVellaNixChanged(VellaNixReading reading) {
        int type = reading.getType();
        List<Catcher> targets;
        synchronized (this) {
            // A one-shot reading ends its registration.
            setArmed(type, false);
            targets = new ArrayList<>(type == TYPE_MOTION ? motionWatchers : stopWatchers);
        }
        for (Catcher watcher : targets) {
            if (!(watcher instanceof MotionListener)) {
                continue;
            }
            if (type == TYPE_MOTION) {
                ((MotionListener) watcher).onMotionDetect(reading, reading.getXyz());
            } else if (type == TYPE_STOP) {
                ((MotionListener) watcher).onStopDetect(reading);
            }
        }
        synchronized (this) {
            arm();
        }
    }
}
