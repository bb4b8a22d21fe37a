/*
 * Works out which Japanese seasonal term, if any, falls on a given day, or returns one that was
 * set explicitly. termForMillis first tests the day against the two solar terms of its month using
 * the coefficient table and termNames. It then lets a month-specific special day replace that
 * result, where the special day comes from those same terms or from a date shifted forward from
 * early February. getCurrent prefers the term stored by setCurrent in the shared static cachedTerm
 * and otherwise computes afresh, while clearCache empties that field.
 */
package app.seasons;

import android.util.SparseArray;

import java.util.Calendar;

public abstract class SeasonalCalendar {
	/**
	 * Keys 0 to 23 line up with the rows of coefficients: month m (Calendar.MONTH, where January
	 * is 0) owns keys 2m and 2m+1.
	 */
	private static final SparseArray termNames = new SparseArray() {
		{
			this.put(0, new SeasonalTerm("\u5c0f\u5bd2", "\u3057\u3087\u3046\u304b\u3093"));
			this.put(1, new SeasonalTerm("\u5927\u5bd2", "\u3060\u3044\u304b\u3093"));
			this.put(2, new SeasonalTerm("\u7acb\u6625", "\u308a\u3063\u3057\u3085\u3093"));
			this.put(3, new SeasonalTerm("\u96e8\u6c34", "\u3046\u3059\u3044"));
			this.put(4, new SeasonalTerm("\u5553\u87c4", "\u3051\u3044\u3061\u3064"));
			this.put(5, new SeasonalTerm("\u6625\u5206", "\u3057\u3085\u3093\u3076\u3093"));
			this.put(6, new SeasonalTerm("\u6e05\u660e", "\u305b\u3044\u3081\u3044"));
			this.put(7, new SeasonalTerm("\u7a40\u96e8", "\u3053\u304f\u3046"));
			this.put(8, new SeasonalTerm("\u7acb\u590f", "\u308a\u3063\u304b"));
			this.put(9, new SeasonalTerm("\u5c0f\u6e80", "\u3057\u3087\u3046\u307e\u3093"));
			this.put(10, new SeasonalTerm("\u8292\u7a2e", "\u307c\u3046\u3057\u3085"));
			this.put(11, new SeasonalTerm("\u590f\u81f3", "\u3052\u3057"));
			this.put(12, new SeasonalTerm("\u5c0f\u6691", "\u3057\u3087\u3046\u3057\u3087"));
			this.put(13, new SeasonalTerm("\u5927\u6691", "\u305f\u3044\u3057\u3087"));
			this.put(14, new SeasonalTerm("\u7acb\u79cb", "\u308a\u3063\u3057\u3085\u3046"));
			this.put(15, new SeasonalTerm("\u51e6\u6691", "\u3057\u3087\u3057\u3087"));
			this.put(16, new SeasonalTerm("\u767d\u9732", "\u306f\u304f\u308d"));
			this.put(17, new SeasonalTerm("\u79cb\u5206", "\u3057\u3085\u3046\u3076\u3093"));
			this.put(18, new SeasonalTerm("\u5bd2\u9732", "\u304b\u3093\u308d"));
			this.put(19, new SeasonalTerm("\u971c\u964d", "\u305d\u3046\u3053\u3046"));
			this.put(20, new SeasonalTerm("\u7acb\u51ac", "\u308a\u3063\u3068\u3046"));
			this.put(21, new SeasonalTerm("\u5c0f\u96ea", "\u3057\u3087\u3046\u305b\u3064"));
			this.put(22, new SeasonalTerm("\u5927\u96ea", "\u305f\u3044\u305b\u3064"));
			this.put(23, new SeasonalTerm("\u51ac\u81f3", "\u3068\u3046\u3058"));
		}
	};
	// Per term: base day and yearly drift; day = (int) (base + drift * (year - 1900)) - (year - 1900) / 4
	private static final float[][] coefficients = {
		{6.3811F, 0.242778F},
		{21.1046F, 0.242765F},
		{4.8693F, 0.242713F},
		{19.7062F, 0.242627F},
		{6.3968F, 0.242512F},
		{21.4471F, 0.242377F},
		{5.628F, 0.242231F},
		{20.9375F, 0.242083F},
		{6.3771F, 0.241945F},
		{21.93F, 0.241825F},
		{6.5733F, 0.241731F},
		{22.2747F, 0.241669F},
		{8.0091F, 0.241642F},
		{23.7317F, 0.241654F},
		{8.4102F, 0.241703F},
		{24.0125F, 0.241786F},
		{8.5186F, 0.241898F},
		{23.8896F, 0.242032F},
		{9.1414F, 0.242179F},
		{24.2487F, 0.242328F},
		{8.2396F, 0.242469F},
		{23.1189F, 0.242592F},
		{7.9152F, 0.242689F},
		{22.6587F, 0.242752F}};
	/**
	 * Written only by setCurrent and clearCache; getCurrent never stores what it computes, so
	 * computed terms are not remembered.
	 */
	private static SeasonalTerm cachedTerm = null;

	public static void clearCache() {
		cachedTerm = null;
	}

	/**
	 * A non-null cached term wins even after the date has moved on, so callers must clear it to
	 * get the computed value again.
	 */
	public static SeasonalTerm getCurrent() {
		final SeasonalTerm term = cachedTerm;
		return term != null ? term : termForMillis(System.currentTimeMillis());
	}

	public static SeasonalTerm termForMillis(final long millis) {
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);
		final int month = calendar.get(Calendar.MONTH);
		// January and February count against the previous year, so year2 below is one less for
		// those months than for the rest of the same calendar year.
		final int year = month < 2 ? calendar.get(Calendar.YEAR) - 1 : calendar.get(Calendar.YEAR);
		final int day = calendar.get(Calendar.DAY_OF_MONTH);
		final float[][] coefficients = SeasonalCalendar.coefficients;
		final float[] term = coefficients[month * 2];
		final float coefficient = term[0];
		final float multiplier = term[1];
		final int year2 = year - 1900;
		// Worked for March 2024: year2 is 124 and year2 / 4 is 31. Row 4 gives (int)(6.3968 +
		// 0.242512 * 124) = 36, and 36 - 31 = 5, so March 5 matches key 4.
		SeasonalTerm currentTerm = day == ((int) (coefficient + multiplier * year2) - (year2 / 4)) ? (SeasonalTerm) termNames.get(month * 2) : null;
		final float[] term2 = coefficients[month * 2 + 1];
		// In the same year row 5 gives 51 - 31 = 20, so March 20 matches key 5. If both checks
		// match, this second one overrides the first.
		if (day == ((int) (term2[0] + term2[1] * year2) - (year2 / 4))) {
			currentTerm = (SeasonalTerm) termNames.get(month * 2 + 1);
		}
		final float[] term3 = coefficients[2];
		final float coefficient2 = term3[0];
		final float multiplier2 = term3[1];
		final int year3 = calendar.get(Calendar.YEAR) - 1901;
		final int feb = (int) (coefficient2 + multiplier2 * year3) - (year3 / 4);
		final Calendar calendar2 = Calendar.getInstance();
		// calendar2 is the anchor that the May, August and September cases shift from. For a March
		// 2024 date, year3 is 123, so (int)(4.8693 + 0.242713 * 123) = 34 and 34 - 30 = 4, which
		// gives February 4. The year here is year, not the calendar year, so for January and
		// February dates the anchor falls in the previous year.
		calendar2.set(year, Calendar.FEBRUARY, feb);
		final float[] term4 = coefficients[20];
		final int decemberSolstice = (int) (term4[0] + term4[1] * year2) - (year2 / 4);
		final float[] term5 = coefficients[5];
		final int vernalEquinox = (int) (term5[0] + term5[1] * year2) - (year2 / 4);
		final float[] term6 = coefficients[17];
		final int autumnalEquinox = (int) (term6[0] + term6[1] * year2) - (year2 / 4);
		final float[] term7 = coefficients[10];
		final int julyNewzenithThreeDays = (int) (term7[0] + term7[1] * year2) - (year2 / 4);
		// Each branch can only replace currentTerm, so a special day takes precedence over a solar
		// term on the same date. When no case matches, the result stays either null or the term
		// found above.
		switch (month) {
			case Calendar.JANUARY:
				// In January 2024, year2 is 123: row 20 gives 38 - 30 = 8, and 8 plus 10 is
				// January 18.
				final int decemberSolsticeKanniManSaiCorrection = decemberSolstice + 10;
				if (day == decemberSolsticeKanniManSaiCorrection) {
					currentTerm = new SeasonalTerm("\u51ac\u571f\u7528", "\u3075\u3086\u3069\u3088\u3046");
				}
				break;
			case Calendar.FEBRUARY:
				if (day == feb - 1) {
					currentTerm = new SeasonalTerm("\u7bc0\u5206", "\u305b\u3064\u3076\u3093");
				}
				break;
			case Calendar.MARCH:
				final int vernalEquinoxKanhakegoroCorrection = vernalEquinox - 3;
				if (day == vernalEquinoxKanhakegoroCorrection) {
					currentTerm = new SeasonalTerm("\u6625\u306e\u5f7c\u5cb8", "\u306f\u308b\u306e\u3072\u304c\u3093");
				}
				break;
			case Calendar.APRIL:
				final int autumnalEquinoxKanDoyouCorrection = autumnalEquinox - 6;
				if (day == autumnalEquinoxKanDoyouCorrection) {
					currentTerm = new SeasonalTerm("\u6625\u571f\u7528", "\u306f\u308b\u3069\u3088\u3046");
				}
				break;
			case Calendar.MAY:
				// Only the day of month is compared, so a match does not depend on which month the
				// shifted date lands in. From February 4, 2024, adding 87 days reaches May 1.
				calendar2.add(Calendar.DAY_OF_YEAR, 87);
				if (day == calendar2.get(Calendar.DAY_OF_MONTH)) {
					currentTerm = new SeasonalTerm("\u516b\u5341\u516b\u591c", "\u306f\u3061\u3058\u3085\u3046\u306f\u3061\u3084");
				}
				break;
			case Calendar.JUNE:
				final int autumnalEquinoxKanBaikiCorrection = autumnalEquinox - 12;
				if (day == autumnalEquinoxKanBaikiCorrection) {
					currentTerm = new SeasonalTerm("\u5165\u6885", "\u306b\u3085\u3046\u3070\u3044");
				}
				break;
			case Calendar.JULY:
				final int autumnalEquinoxKantaimaCorrection = autumnalEquinox - 21;
				if (day == autumnalEquinoxKantaimaCorrection) {
					currentTerm = new SeasonalTerm("\u534a\u590f\u751f", "\u306f\u3093\u3052\u3057\u3087\u3046");
				}
				final int julyDoyouCorrection = julyNewzenithThreeDays + 14;
				if (day == julyDoyouCorrection) {
					currentTerm = new SeasonalTerm("\u590f\u571f\u7528", "\u306a\u3064\u3069\u3088\u3046");
				}
				break;
			case Calendar.AUGUST:
				calendar2.add(Calendar.DAY_OF_YEAR, 209);
				// From February 4, 2024, adding 209 days reaches August 31. The month check stops
				// this branch and the September one below from both firing on the same day number.
				if (month == calendar2.get(Calendar.MONTH) && day == calendar2.get(Calendar.DAY_OF_MONTH)) {
					currentTerm = new SeasonalTerm("\u4e8c\u767e\u5341\u65e5", "\u306b\u3072\u3083\u304f\u3068\u304a\u304b");
				}
				break;
			case Calendar.SEPTEMBER:
				calendar2.add(Calendar.DAY_OF_YEAR, 209);
				if (month == calendar2.get(Calendar.MONTH) && day == calendar2.get(Calendar.DAY_OF_MONTH)) {
					currentTerm = new SeasonalTerm("\u4e8c\u767e\u5341\u65e5", "\u306b\u3072\u3083\u304f\u3068\u304a\u304b");
				}
				final int autumnalEquinoxKanHigakoCorrection = autumnalEquinox - 3;
				if (day == autumnalEquinoxKanHigakoCorrection) {
					currentTerm = new SeasonalTerm("\u79cb\u306e\u5f7c\u5cb8", "\u3042\u304d\u306e\u3072\u304c\u3093");
				}
				break;
			case Calendar.OCTOBER:
				final int decemberSolsticeKanAkiDoyouCorrection = decemberSolstice + 13;
				if (day == decemberSolsticeKanAkiDoyouCorrection) {
					currentTerm = new SeasonalTerm("\u79cb\u571f\u7528", "\u3042\u304d\u3069\u3088\u3046");
				}
				break;
			default:
				break;
		}
		return currentTerm;
	}

	/**
	 * A null for either argument clears the cache instead of storing a term with only one field
	 * filled.
	 */
	public static void setCurrent(final String name, final String reading) {
		cachedTerm = name != null && reading != null ? new SeasonalTerm(name, reading) : null;
	}
}
