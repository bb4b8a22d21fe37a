package app.callback;

/**
 * The type of a request's callback that a Session hands back; its implementations declare their
 * own methods.
 */
public interface Callback {
}
