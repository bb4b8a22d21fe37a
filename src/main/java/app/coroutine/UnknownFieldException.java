package app.coroutine;

import kotlinx.serialization.SerializationException;

public final class UnknownFieldException extends SerializationException {
    /**
     * Creates a new instance of {@link UnknownFieldException}
     * with the specified <var>message</var>.
     *
     * @param message The error message.
     */
    public UnknownFieldException(String message) {
        super(message);
    }

    /**
     * Creates a new instance of {@link UnknownFieldException}
     * from the specified <var>fieldIndex</var>.
     *
     * @param fieldIndex The field index.
     */
    public UnknownFieldException(int fieldIndex) {
        // Builds the message from the index. For example, index 3 gives "An unknown field for
        // index 3".
        this("An unknown field for index " + fieldIndex);
    }
}
