/*
 * Kinds of dialogue event passed to agents through onEvent.
 */
package app.model;

public enum DialogueEvent {
    USER_SPEAK_RESPONSE,
    SPEECH_DONE,
    DIALOGUE_REQUEST,
    ACTIVE_TRIGGER_FAIL,
    USER_CLICK_RESPONSE
}
