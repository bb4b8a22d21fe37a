package watchers;

import android.content.Context;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the robot watchers that BackupRestorer manages. A watcher is set up with init, switched
 * with start and stop, and reports what it sees with emit, which hands the action to every
 * WatcherListener registered for it.
 */
public abstract class Catcher {
    private BackupRestorer backupRestorer;

    private final List<BackupRestorer.WatcherListener> listeners = new CopyOnWriteArrayList<>();

    public abstract int init(Context context);

    public abstract int start();

    public abstract int stop();

    void setBackupRestorer(BackupRestorer backupRestorer) {
        this.backupRestorer = backupRestorer;
    }

    protected BackupRestorer getBackupRestorer() {
        return backupRestorer;
    }

    void addListener(BackupRestorer.WatcherListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    void removeListener(BackupRestorer.WatcherListener listener) {
        listeners.remove(listener);
    }

    boolean hasListeners() {
        return !listeners.isEmpty();
    }

    protected void emit(String action, Bundle info, long timeStamp) {
        for (BackupRestorer.WatcherListener listener : listeners) {
            listener.onWatcherNotify(action, info, timeStamp);
        }
    }
}
