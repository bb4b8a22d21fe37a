/*
 * HvmlAnnouncer maps a reply's result to a constant by ordinal, so reordering these changes the
 * meaning of every code.
 */
package app.talbevo;

public enum RestResultCode {
    SUCCESS,
    FAILURE_PRIORITY,
    FAILURE_SCENE,
    FAILURE_SAMESCENECOUNT,
    FAILURE_SCENESTARTWITH,
    FAILURE_SITUATIONCOUNT,
    FAILURE_PRODUCER,
    FAILURE_VERSION,
    FAILURE_SCENETAGNOT,
    FAILURE_DICTIONARY,
    FAILURE_OTHER
}
