package app.work.update;

import app.work.Logger2;
import work.ProgressUpdater;
import taskexecutor.TaskExecutor;

import androidx.work.impl.WorkDatabase;

/**
 * Only holds the database and executor; this class declares no update methods of its own.
 */
public class WorkProgressUpdater implements ProgressUpdater {

    static final String TAG = Logger2.tagOf("WorkProgressUpdater");

    final WorkDatabase database;

    final TaskExecutor taskExecutor;

    public WorkProgressUpdater(
            WorkDatabase workDatabase, TaskExecutor taskExecutor) {
        this.database = workDatabase;
        this.taskExecutor = taskExecutor;
    }

}
