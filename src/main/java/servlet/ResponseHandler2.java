/*
 * Declares the reset, content type and writer calls that a response handler offers.
 */
package servlet;

import java.io.PrintWriter;

public interface ResponseHandler2 {

	public void reset();

	public void setContentType(String cType);

	public PrintWriter getWriter();

}
