package app.collector;

/**
 * Thrown when a variable name is not registered by any collector.
 */
public class UnknownVariableException extends DataProviderException {
    public UnknownVariableException(final String message) {
        super(message);
    }
}
