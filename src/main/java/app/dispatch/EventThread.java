/*
 * Runs submitted tasks one at a time on a single executor thread created on first use and shut
 * down when no task is pending. pendingCount, changed only under the class lock, counts tasks
 * queued or running; at zero the executor and current are cleared, so the next enqueue starts a
 * new thread. post runs a task inline when already on that thread and queues it otherwise.
 */
package app.dispatch;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * シングルのイベントループのスレッド
 * </p>
 */
public class EventThread extends Thread {
    private static final Logger logger = Logger.getLogger(EventThread.class.getName());

    /**
     * 実行するExecutor
     */
    private static ExecutorService executor;

    /**
     * 今実行中のスレッド
     */
    private static EventThread current;

    /**
     * スレッドファクトリ
     */
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            // Records each new thread in current so isEventThread can compare against it; the
            // thread copies the daemon flag of the thread that caused its creation.
            current = new EventThread(r);
            current.setName("EventThread");
            current.setDaemon(Thread.currentThread().isDaemon());
            return current;
        }
    };

    /**
     * 保留のタスク数
     */
    private static int pendingCount = 0;

    /**
     * 現在イベントスレッドで実行しているかどうか
     */
    public static boolean isEventThread() {
        return Thread.currentThread() == current;
    }

    private EventThread(Runnable r) {
        super(r);
    }

    public static void enqueue(final Runnable task) {
        final Executor exec;
        synchronized (EventThread.class) {
            // Counted before submission so a task finishing meanwhile cannot drop the count to
            // zero and shut the executor down while this one is still coming.
            pendingCount++;

            if (executor == null) {
                executor = Executors.newSingleThreadExecutor(threadFactory);
            }
            exec = executor;
        }

        exec.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (Throwable t) {
                    logger.log(Level.SEVERE, "Task threw exception", t);
                    // Rethrown after logging; the finally still lowers the count.
                    throw t;
                } finally {
                    synchronized (EventThread.class) {
                        pendingCount--;
                        if (pendingCount == 0) {
                            executor.shutdown();
                            executor = null;
                            current = null;
                        }
                    }
                }
            }
        });
    }

    public static void post(Runnable r) {
        if (isEventThread()) {
            // Runs at once, ahead of any tasks already queued behind the current one.
            r.run();
        } else {
            enqueue(r);
        }
    }
}
