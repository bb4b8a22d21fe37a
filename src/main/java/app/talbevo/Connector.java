package app.talbevo;

/**
 * Callbacks of the voice PF's announcer connection.
 */
public interface Connector {

    /** The result of registering or removing an announcement file. */
    interface AnnouncementCallback {
        void onAnnounce(String file, RestResultCode result);
    }
}
