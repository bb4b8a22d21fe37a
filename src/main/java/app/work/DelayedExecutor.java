package app.work;

/**
 * Runs a task after a delay and can drop it again before it runs; DelayedWorkTracker keeps one
 * pending task per work id through it.
 */
public interface DelayedExecutor {

    void schedule(long delayInMillis, Runnable runnable);

    void cancel(Runnable runnable);
}
