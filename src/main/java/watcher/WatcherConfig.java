package watcher;

/**
 * Names of the robot watchers that the catchers switch on and off through RobotCatcher's
 * "watcher_control" command (the "watcher_name" extra).
 */
public class WatcherConfig {
    public static final String STOP_WATCHER_NAME = "StopWatcher";

    public static final String watcherName = "AperiodicWatcher";
}
