package app.calendar;

/**
 * A day that comes back every year: the language of its name, the name, its month (1-based) and
 * its day of the month, which a subclass may work out for each year.
 */
public abstract class DateRule {
	private String language;
	private String name;
	private int month;
	private int day;

	protected void initialize(String language, String name, int month, int day) {
		this.language = language;
		this.name = name;
		this.month = month;
		this.day = day;
	}

	public String getLanguage() {
		return language;
	}

	public String getName() {
		return name;
	}

	public int getMonth() {
		return month;
	}

	/** The day of the month in the given year: the fixed day unless a subclass computes it. */
	public int dayOfMonth(int year) {
		return day;
	}
}
