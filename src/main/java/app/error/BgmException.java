/*
 * Checked exception for BGM errors, with a message and optional cause.
 */
package app.error;

public class BgmException extends Exception {
    public BgmException(String msg) {
        super(msg);
    }

    public BgmException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
