/*
 * Decides which thread may produce output, using a single owner thread and a three-state level. A
 * speak request may preempt a display (dry-run) holder: it interrupts the live owner and waits,
 * through a helper thread that joins it for up to two seconds, before taking a full lock. Display
 * and backup requests succeed only when the level is free and no owner is still alive. Release
 * methods set the level back to free but keep the owner reference, so later acquires still check
 * whether that thread is alive. Every public method is synchronized on the manager, so these
 * decisions never interleave.
 */
package valvorio;

import app.util.DebugLog;

public class ThreadManager {
    /**
     * The last thread granted a lock; it is replaced by a new acquire but never cleared by a
     * release.
     */
    private Thread owner = null;
    private LockLevel level = LockLevel.LEVEL_FREE;

    /**
     * Guarded by joinLock; set by JoinMonitorThread to end the wait loop in waitForJoin.
     */
    private boolean joinDone;
    private final Object joinLock = new Object();

    private enum LockLevel {LEVEL_FREE, LEVEL_ALLOW_SPEAK_INTERRUPT, LEVEL_LOCKED}

    /**
     * Holds the main speak lock.
     * If another thread still holds a free or dry-run lock and is alive,
     * interrupts it and waits until it ends.
     *
     * @param target thread to lock
     * @return true when speak is allowed.
     */
    public synchronized boolean acquireSpeak(Thread target) {
        if (target == null) {
            return false;
        }

        // A re-entry by the current owner always ends at LEVEL_LOCKED, which upgrades a display
        // lock held by the same thread to a speak lock.
        if ((owner != null) && owner.equals(target)) {
            DebugLog.debugLog("ValvoRioThreadManager", "aquireSpeak() already locked " + target + ":" + target.getId());
            level = LockLevel.LEVEL_LOCKED;
            return true;
        }

        switch (level) {
            case LEVEL_FREE:
            case LEVEL_ALLOW_SPEAK_INTERRUPT:
                // only wait when the old thread is still alive.
                if ((owner != null) && owner.isAlive()) {
                    DebugLog.debugLog("ValvoRioThreadManager", "aquireSpeak() can speak but old thread exist. wait to finish. " + owner + ":" + owner.getId());
                    // joinLock is taken before the monitor thread starts, so the monitor cannot
                    // signal before wait() begins; wait() then releases joinLock so the monitor
                    // can enter. The manager's own monitor stays held throughout, so other calls
                    // on this manager block until the wait ends.
                    synchronized (joinLock) {
                        owner.interrupt();
                        try {
                            // The monitor joins for at most 2000 ms, so the old thread may still
                            // be alive when this returns; the lock is granted anyway.
                            waitForJoin(owner);
                        } catch (InterruptedException e) {
                            DebugLog.debugLog("ValvoRioThreadManager", "aquireSpeak() interrupted " + target + ":" + target.getId());
                            // If the waiting thread is interrupted, owner and level are left
                            // unchanged.
                            return false;
                        }
                    }
                    DebugLog.debugLog("ValvoRioThreadManager", "aquireSpeak() old thread finished.");
                }
                break;
            // A lock taken by speak or backup blocks every other thread until it is released, even
            // if the owner thread has already died.
            case LEVEL_LOCKED:
                DebugLog.debugLog("ValvoRioThreadManager", "aquireSpeak() cannot speak " + target + ":" + target.getId());
                return false;
        }

        DebugLog.debugLog("ValvoRioThreadManager", "aquireSpeak() get speak lock! " + target + ":" + target.getId());
        owner = target;
        level = LockLevel.LEVEL_LOCKED;
        return true;
    }

    /**
     * Holds dry-run lock.
     * A dry run may be interrupted by speech.
     * Fails if another thread holds a lock or is still running.
     *
     * @param target thread to lock
     * @return true if dry run is allowed.
     */
    public synchronized boolean acquireDisplay(Thread target) {
        if (target == null) {
            return false;
        }

        if ((owner != null) && owner.equals(target)) {
            DebugLog.debugLog("ValvoRioThreadManager", "aquireDisplay() already locked " + target + ":" + target.getId());
            return true;
        }

        // A display lock never preempts: it needs LEVEL_FREE and an owner that is null or dead.
        if ((level == LockLevel.LEVEL_FREE) && (owner == null ||!owner.isAlive()) ){
            DebugLog.debugLog("ValvoRioThreadManager", "aquireDisplay() get dry-run lock! " + target + ":" + target.getId());
            owner = target;
            // This level is what lets a later acquireSpeak from another thread interrupt the
            // holder.
            level = LockLevel.LEVEL_ALLOW_SPEAK_INTERRUPT;
            return true;
        } else {
            DebugLog.debugLog("ValvoRioThreadManager", "aquireDisplay() cannot dry-run " + target + ":" + target.getId());
            return false;
        }
    }

    /** Holds backup lock. */
    public synchronized boolean acquireBackup(Thread target) {
        if (target == null) {
            return false;
        }

        if ((owner != null) && owner.equals(target)) {
            DebugLog.debugLog("ValvoRioThreadManager", "aquireBackup() already locked " + target + ":" + target.getId());
            return true;
        }

        // The conditions match acquireDisplay, but the result is LEVEL_LOCKED, so speak cannot
        // preempt a backup.
        if ((level == LockLevel.LEVEL_FREE) && (owner == null ||!owner.isAlive()) ){
            DebugLog.debugLog("ValvoRioThreadManager", "aquireBackup() get backup lock! " + target + ":" + target.getId());
            owner = target;
            level = LockLevel.LEVEL_LOCKED;
            return true;
        } else {
            DebugLog.debugLog("ValvoRioThreadManager", "aquireBackup() cannot get backup lock " + target + ":" + target.getId());
            return false;
        }
    }

    /**
     * Returns whether speech is still being output.
     *
     * @return true when speech is being output.
     */
    public synchronized boolean isSpeaking() {
        // This reports only whether the last owner thread is alive, whatever the level or the kind
        // of lock it took.
        if (owner != null) {
            return owner.isAlive();
        }
        return false;
    }

    /** Releases the main speak lock. */
    public synchronized void releaseSpeak(Thread target) {
        if (target == null) {
            return;
        }

        if (owner == null) {
            DebugLog.debugLog("ValvoRioThreadManager", "releaseSpeak() already released");
            level = LockLevel.LEVEL_FREE;

        } else if (owner.equals(target)) {
            DebugLog.debugLog("ValvoRioThreadManager", "releaseSpeak() " + target + ":" + target.getId());
            level = LockLevel.LEVEL_FREE;

        } else if (!owner.isAlive()) {
            DebugLog.debugLog("ValvoRioThreadManager", "releaseSpeak() running thread was dead " + owner + ":" + owner.getId());
            level = LockLevel.LEVEL_FREE;

        } else {
            DebugLog.debugLog("ValvoRioThreadManager", "releaseSpeak() fail by other thread. " + target + ":" + target.getId() + ", now running " + owner + ":" + owner.getId());
        }
    }

    /** Releases the dry-run lock. */
    public synchronized void releaseDisplay(Thread target) {
        if (target == null) {
            return;
        }

        if (owner == null) {
            DebugLog.debugLog("ValvoRioThreadManager", "releaseDisplay() already released");
            level = LockLevel.LEVEL_FREE;

        } else if (owner.equals(target)) {
            DebugLog.debugLog("ValvoRioThreadManager", "releaseDisplay() " + target);
            level = LockLevel.LEVEL_FREE;

        } else {
            DebugLog.debugLog("ValvoRioThreadManager", "releaseDisplay() fail by other thread. " + target + ", now running " + owner + ":" + owner.getId());
        }
    }

    /** Releases the backup lock. */
    public synchronized void releaseBackup(Thread target) {
        if (target == null) {
            return;
        }

        if (owner == null) {
            DebugLog.debugLog("ValvoRioThreadManager", "releaseBackup() already released");
            level = LockLevel.LEVEL_FREE;

        } else if (owner.equals(target)) {
            DebugLog.debugLog("ValvoRioThreadManager", "releaseBackup() " + target);
            level = LockLevel.LEVEL_FREE;

        } else {
            DebugLog.debugLog("ValvoRioThreadManager", "releaseBackup() fail by other thread. " + target + ", now running " + owner + ":" + owner.getId());
        }
    }

    /**
     * Waits for the thread to stop.
     *
     * @throws InterruptedException thread was interrupted while waiting.
     */
    private void waitForJoin(Thread target) throws InterruptedException {
        // Must be called while holding joinLock, because wait() requires that monitor. The flag is
        // reset on each call so that an earlier signal does not end this wait.
        joinDone = false;
        JoinMonitorThread joinThread = new JoinMonitorThread(target);
        joinThread.start();

        while (!joinDone) {
            // Waits in 2000 ms steps and rechecks the flag, so a spurious wakeup or an early
            // timeout does not end the wait early.
            joinLock.wait(2000);
        }
    }

    /** Joins the target thread with a timeout, then signals the waiting thread. */
    private class JoinMonitorThread extends Thread {
        private Thread thread;

        public JoinMonitorThread(Thread target) {
            super("JoinMonitorThread");
            thread = target;
        }

        @Override
        public void run() {
            super.run();
            // Blocks until the waiter has entered wait() and released joinLock, which guarantees
            // that notifyAll comes after the wait has begun.
            synchronized (joinLock) {
                if (thread.isAlive()) {
                    try {
                        thread.join(2000);
                    } catch (InterruptedException e) {
                        DebugLog.debugLog("ValvoRioThreadManager", "join interrupted");
                    }
                }
                // Set whether or not the target actually finished, so the waiter never blocks
                // longer than the bounded join.
                joinDone = true;
                joinLock.notifyAll();
            }
        }
    }
}
