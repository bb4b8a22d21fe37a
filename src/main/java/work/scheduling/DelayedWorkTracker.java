/*
 * Defers handing a WorkSpec to the Scheduler until its next run time. The pending map holds one
 * Runnable per work id, so scheduling the same id again replaces the earlier task, and cancel
 * removes it.
 */
package work.scheduling;

import app.work.DelayedExecutor;
import androidx.work.Logger;
import androidx.work.impl.Scheduler;
import androidx.work.impl.model.WorkSpec;

import java.util.HashMap;
import java.util.Map;

public class DelayedWorkTracker {

    static final String TAG = Logger.tagWithPrefix("DelayedWorkTracker");

    final Scheduler scheduler;
    private final DelayedExecutor executor;
    private final Map pending;

    public DelayedWorkTracker(Scheduler scheduler, DelayedExecutor executor)
    {
        this.scheduler = scheduler;
        this.executor = executor;
        pending = new HashMap();
    }

    public void schedule(final WorkSpec workSpec)
    {
        // The previous task for this id is cancelled first, so that only the newest schedule runs
        // for this id.
        Runnable task = (Runnable)pending.remove(workSpec.id);
        if(task != null)
            executor.cancel(task);
        task = new Runnable() {

            public void run()
            {
                Logger.get().debug(DelayedWorkTracker.TAG, String.format("Scheduling work %s", new Object[] {
                    workSpec.id
                }));
                scheduler.schedule(workSpec);
            }
        };
        // The entry stays in the map after the task runs. Only schedule and cancel remove entries.
        pending.put(workSpec.id, task);
        long now = System.currentTimeMillis();
        // The delay is the next run time minus now. For example, a run time 5000 ms ahead gives a
        // delay of 5000. A time already past gives a zero or negative delay, which is passed on
        // unchanged.
        long delay = workSpec.calculateNextRunTime() - now;
        executor.schedule(delay, task);
    }

    public void cancel(String workSpecId)
    {
        Runnable task = (Runnable)pending.remove(workSpecId);
        if(task != null)
            executor.cancel(task);
    }
}
