/*
 * Resolves a yearly date given as the nth weekday of a month. The constructor passes day 0 to
 * initialize, and dayOfMonth works out the real day for each year with Calendar.
 */
package app.calendar;

import java.util.Calendar;

public class NthWeekdayDate extends DateRule {

	private int weekInMonth;
	private int dayOfWeek;

	public NthWeekdayDate(String name, String title, int month, int weekday, int nth) {
		dayOfWeek = weekday;
		weekInMonth = nth;
		initialize(name, title, month, 0);
	}

	@Override
	public int dayOfMonth(int year) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, year);
		// getMonth() is treated as 1-based because Calendar months start at 0. With
		// Calendar.MONDAY and nth 2, the result is the second Monday.
		calendar.set(Calendar.MONTH, getMonth()-1);
		calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek);
		calendar.set(Calendar.DAY_OF_WEEK_IN_MONTH, weekInMonth);
		return calendar.get(Calendar.DAY_OF_MONTH);
	}

}
