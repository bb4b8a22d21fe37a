package app.collector;

/**
 * Thrown when a registered variable has no value.
 */
public class NullDataException extends CollectorException {
    public NullDataException(String message) {
        super(message);
    }
}
