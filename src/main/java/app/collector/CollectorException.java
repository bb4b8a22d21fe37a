package app.collector;

/**
 * Thrown when a collector cannot produce the variables it was asked for.
 */
public class CollectorException extends Exception {
    public CollectorException(String message) {
        super(message);
    }
}
