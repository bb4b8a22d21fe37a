/*
 * Moves a running WorkManager job into the foreground on a background thread and reports the
 * outcome through a future. setForegroundAsync checks the job's stored WorkSpec first. It then
 * hands the foreground info to the ForegroundProcessor and starts the system foreground service
 * with a notify intent. The WorkSpecDao is taken from the database once, in the constructor, and
 * reused for every call.
 */
package app.work.update;

import androidx.work.ForegroundInfo;
import androidx.work.ForegroundUpdater;
import androidx.work.Logger;
import androidx.work.impl.foreground.ForegroundProcessor;
import androidx.work.impl.foreground.SystemForegroundDispatcher;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.model.WorkSpecDao;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;

import android.content.Context;
import android.content.Intent;

import androidx.work.impl.WorkDatabase;
import androidx.work.impl.utils.futures.SettableFuture;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.UUID;

public class WorkForegroundUpdater implements ForegroundUpdater {

    private static final String TAG = Logger.tagWithPrefix("WMFgUpdater");

    final WorkSpecDao workSpecDao;

    final ForegroundProcessor foregroundProcessor;

    private final TaskExecutor taskExecutor;

    public WorkForegroundUpdater(
            WorkDatabase workDatabase,
            ForegroundProcessor foregroundProcessor,
            TaskExecutor workTaskExecutor) {
        this.foregroundProcessor = foregroundProcessor;
        this.taskExecutor = workTaskExecutor;
        workSpecDao = workDatabase.workSpecDao();
    }

    @Override
    public ListenableFuture setForegroundAsync(
            final Context context,
            final UUID id,
            final ForegroundInfo foregroundInfo) {
        // The future completes with null on success or with whatever was thrown. The caller gets
        // it back immediately, before the background task has run.
        final SettableFuture future = SettableFuture.create();
        taskExecutor.executeOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // If the caller cancelled before the task ran, the lookup and service start
                    // are skipped, and the set(null) below then has no effect on the cancelled
                    // future.
                    if (!future.isCancelled()) {
                        String idString = id.toString();
                        WorkSpec workSpec = workSpecDao.getWorkSpec(idString);
                        // A null or finished spec is reported as an exception inside the future,
                        // not thrown to the caller of this method.
                        if (workSpec == null || workSpec.state.isFinished()) {
                            throw new IllegalStateException(
                                    "Calls to setForegroundAsync() must complete before a " +
                                            "ListenableWorker signals " +
                                            "completion of work by returning an " +
                                            "instance of Result.");
                        }
                        // The processor is called first and the intent is sent afterwards. If
                        // startService throws, the processor call has already happened and the
                        // future still fails.
                        foregroundProcessor.startForeground(idString, foregroundInfo);
                        Intent intent = SystemForegroundDispatcher.createNotifyIntent(context, idString, foregroundInfo);
                        context.startService(intent);
                    }
                    future.set(null);
                } catch (Throwable throwable) {
                    // Catching Throwable means errors as well as exceptions are delivered through
                    // the future instead of escaping on the executor thread.
                    future.setException(throwable);
                }
            }
        });
        return future;
    }
}
