package app.content;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.util.DebugLog;

/**
 * Installs the external modules (content archives kept outside the code) that are enabled and not
 * installed yet. Each module is offered its archive from the internal contents provider first
 * (type 2, which falls back to the bundled assets) and then from the assets (type 1), until it
 * reports itself installed.
 * <p>
 * Status codes: 0 nothing to install, 1 installation started in the background (poll isReady and
 * isStopped), 2 an installation is already running, -1 a module could not be installed.
 */
public class ExternalFileExtractor {
    private static final String TAG = "ExternalFileExtractor";
    private static final int[] SOURCE_TYPES = {2, 1};

    private static ExternalFileExtractor instance;

    private final List<ExternalModule> modules = new ArrayList<>();
    private final String obbPath;
    private boolean running;
    private boolean ready;
    private boolean stopped;

    private ExternalFileExtractor(Context context) {
        modules.add(new SpeakBgmModule(context));
        modules.add(new HoyaTtsUserDictModule(context));
        modules.add(new AnniversaryDbModule(context));
        modules.add(new PhotopaGraphModule(context));
        modules.add(new EventInfo2Module(context));
        File obbDir = context.getObbDir();
        obbPath = obbDir != null ? obbDir.getAbsolutePath() : context.getFilesDir().getAbsolutePath();
    }

    public static synchronized ExternalFileExtractor getInstance(Context context) {
        if (instance == null) {
            instance = new ExternalFileExtractor(context.getApplicationContext());
        }
        return instance;
    }

    /** True when an enabled module under this version key is not installed yet. */
    public boolean hasModule(String versionKey) {
        for (ExternalModule module : modules) {
            if (module.getVersionKey().equals(versionKey) && module.isEnabled() && !module.isInstalled()) {
                return true;
            }
        }
        return false;
    }

    /** Installs, on the caller's thread, the modules whose version keys are given. */
    public int extractModules(List versionKeys) {
        List<ExternalModule> pending = new ArrayList<>();
        for (ExternalModule module : pendingModules()) {
            if (versionKeys.contains(module.getVersionKey())) {
                pending.add(module);
            }
        }
        if (pending.isEmpty()) {
            return 0;
        }
        if (!begin()) {
            return 2;
        }
        return install(pending) ? 0 : -1;
    }

    /** Starts installing every pending module on a background thread. */
    public int extractAll() {
        final List<ExternalModule> pending = pendingModules();
        if (pending.isEmpty()) {
            synchronized (this) {
                if (running) {
                    return 2;
                }
                ready = true;
                stopped = false;
            }
            return 0;
        }
        if (!begin()) {
            return 2;
        }
        new Thread(() -> install(pending), TAG).start();
        return 1;
    }

    public synchronized boolean isReady() {
        return ready;
    }

    public synchronized boolean isStopped() {
        return stopped;
    }

    /** Removes every module's installed contents, so the next extraction installs them again. */
    public void cleanModules() {
        for (ExternalModule module : modules) {
            module.uninstall();
        }
        synchronized (this) {
            ready = false;
        }
    }

    private List<ExternalModule> pendingModules() {
        List<ExternalModule> pending = new ArrayList<>();
        for (ExternalModule module : modules) {
            if (module.isEnabled() && !module.isInstalled()) {
                pending.add(module);
            }
        }
        return pending;
    }

    private synchronized boolean begin() {
        if (running) {
            return false;
        }
        running = true;
        ready = false;
        stopped = false;
        return true;
    }

    private boolean install(List<ExternalModule> pending) {
        boolean installed = true;
        for (ExternalModule module : pending) {
            for (int type : SOURCE_TYPES) {
                module.install(type, obbPath);
                if (module.isInstalled()) {
                    break;
                }
            }
            if (!module.isInstalled()) {
                DebugLog.logError(TAG, "not installed: " + module.getVersionKey());
                installed = false;
            }
        }
        synchronized (this) {
            running = false;
            ready = installed;
            stopped = !installed;
        }
        return installed;
    }
}
