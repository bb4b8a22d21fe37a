package mapping;

/**
 * The `Check` interface defines a method to perform a check and return a boolean result.
 * It includes a nested final class `Never` that implements this interface and always returns false.
 */
public interface Check {
    boolean check();

    /**
     * The `Never` class is a final static class that implements the `Check` interface.
     * It always returns false when the `check()` method is called.
     */
    public final static class Never implements Check {
        /**
         * Shared instance; the private constructor keeps it the only Never.
         */
        public static final Check.Never INSTANCE = new Never();

        private Never() {
            super();
        }

        @Override
        public boolean check() {
            // Never passes, whatever the state.
            return false;
        }
    }
}
