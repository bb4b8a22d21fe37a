package app.speech2;

/**
 * Audio state of the speaking session, shared by the whole process: whether speech audio is
 * active, and whether a Planner speech was put on the receiver stream (stream 0) because no
 * earphone was connected. SpeakActionController sets and clears both.
 */
abstract class AudioState {
    private static boolean active = false;
    private static boolean silentPlanner = false;

    static synchronized boolean isActive() {
        return active;
    }

    static synchronized void setActive(boolean isActive) {
        active = isActive;
    }

    static synchronized void setSilentPlanner(boolean isSilent) {
        silentPlanner = isSilent;
    }
}
