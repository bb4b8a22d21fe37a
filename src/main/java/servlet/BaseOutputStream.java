/*
 * Abstract OutputStream base that only subclasses can instantiate; loading it loads the
 * javax.servlet.LocalStrings resource bundle.
 */
package servlet;

import java.io.OutputStream;
import java.util.ResourceBundle;

public abstract class BaseOutputStream extends OutputStream {
	private static ResourceBundle localStrings = ResourceBundle
			.getBundle("javax.servlet.LocalStrings");

	protected BaseOutputStream() {
	}

}
