/*
 * Abstract InputStream base that only subclasses can instantiate.
 */
package servlet;

import java.io.InputStream;

public abstract class BaseInputStream extends InputStream {

	protected BaseInputStream() {
	}

}
