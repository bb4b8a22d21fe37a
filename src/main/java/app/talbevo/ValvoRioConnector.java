package app.talbevo;

import java.util.List;

/**
 * Callbacks of the voice PF's connections.
 */
public interface ValvoRioConnector {

    /** The speak-count records that the announcer exported. */
    interface ListCallback {
        void onList(List list);
    }
}
