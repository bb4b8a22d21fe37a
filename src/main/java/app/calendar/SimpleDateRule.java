/*
 * A rule for a fixed date that hands its month and day straight to initialize.
 */
package app.calendar;

public class SimpleDateRule extends DateRule {

	public SimpleDateRule(String name, String title, int month, int day) {
		initialize(name, title, month, day);
	}

}
