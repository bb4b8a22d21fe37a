/*
 * Enum with two constants, SPEAK and DISPLAY, in that declared order.
 */
package app.model;

public enum OutputType {
	SPEAK,
	DISPLAY
}
