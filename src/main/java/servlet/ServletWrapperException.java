/*
 * Checked exception that wraps another throwable, passing it to Exception as the cause and also
 * holding it in a private field.
 */
package servlet;

public class ServletWrapperException extends Exception {
	private Throwable cause;

	public ServletWrapperException(Throwable cause) {
		super(cause);
		this.cause = cause;
	}

}
