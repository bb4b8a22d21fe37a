/*
 * Extends WorkManager's own progress updater and keeps the work database and task executor it was
 * given in package-visible fields of this subclass.
 */
package app.work.update;

import androidx.work.Logger;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;

import androidx.work.impl.WorkDatabase;

/**
 * Only holds the database and executor; updateProgress is WorkManager's own, inherited.
 */
public class WorkProgressUpdater extends androidx.work.impl.utils.WorkProgressUpdater {

    static final String TAG = Logger.tagWithPrefix("WorkProgressUpdater");

    final WorkDatabase database;

    final TaskExecutor taskExecutor;

    public WorkProgressUpdater(
            WorkDatabase workDatabase, TaskExecutor taskExecutor) {
        // The same two objects go to the parent constructor and to the fields below.
        super(workDatabase, taskExecutor);
        this.database = workDatabase;
        this.taskExecutor = taskExecutor;
    }

}
