/*
 * Declares one lookup that turns a message key into a localized string.
 */
package servlet;

public interface MessageLocalizer {

	public String localize(String key);

}
