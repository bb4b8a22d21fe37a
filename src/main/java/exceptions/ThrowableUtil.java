package exceptions;

/**
 * Helpers for throwables.
 */
public abstract class ThrowableUtil {

    /**
     * Records suppressed on original, as a try-with-resources statement does.
     */
    public static void addSuppressed(Throwable original, Throwable suppressed) {
        original.addSuppressed(suppressed);
    }
}
