package app.util;

/**
 * How long a timed wake lock may be held at most, in milliseconds, should its release never run.
 */
public abstract class TimeoutConfig {
    public static final long WAKE_LOCK_TIMEOUT = 60 * 1000L;

    public static final long timeout = WAKE_LOCK_TIMEOUT;

    public static final long wakeLockTimeout = WAKE_LOCK_TIMEOUT;
}
