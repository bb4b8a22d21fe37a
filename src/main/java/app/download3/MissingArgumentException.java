package app.download3;

/**
 * Thrown when a download job is run before the values its request needs are set. The job then
 * counts as failed.
 */
public class MissingArgumentException extends Exception {
    public MissingArgumentException(String message) {
        super(message);
    }
}
