/*
 * Turns a fixed list of yearly special-day rules into all-day Schedule objects whose next
 * occurrence overlaps a given time window. The constructor fills the rules in calendar order.
 * findSpecialSchedules resolves each rule's day for the current or following year through
 * DateRule, then keeps only rules whose language matches the one picked from the edition and
 * default locale. Every rule is tagged Japanese, so any other chosen language yields an empty
 * list.
 */
package app.reminder;

import android.content.Context;

import app.calendar.DateRule;
import app.calendar.NthWeekdayDate;
import app.calendar.SimpleDateRule;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import jp.co.welrirel.android.systemwrapper.EditionUtility;

public class HolidayProvider {
    /**
     * Two-letter language codes from the Locale constants, compared with each rule's
     * getLanguage().
     */
    private static final String langJapanese = Locale.JAPANESE.getLanguage();

    private static final String langEnglish = Locale.ENGLISH.getLanguage();

    private static final String langChinese = Locale.CHINESE.getLanguage();

    /**
     * Raw list of DateRule; the index of a rule becomes part of its schedule key, so reordering
     * the rules changes the keys.
     */
    private final List holidays;

    private Context context;

    /**
     * Returns one schedule per rule whose next occurrence, counted from the day of baseTime,
     * overlaps startTime..endTime and whose language matches the edition.
     */
    public List findSpecialSchedules(long baseTime, long startTime, long endTime) {
        List<Schedule> result = new ArrayList<Schedule>();
        // Truncates baseTime to local midnight so a rule falling on the base day counts as this
        // year's occurrence, not a passed one.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(baseTime);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        int year = calendar.get(Calendar.YEAR);
        long baseDayStart = calendar.getTimeInMillis();

        // Japanese by default; the overseas edition picks English, or Chinese when the default
        // locale language is zh.
        String lang = langJapanese;
        if (EditionUtility.isOverseaEdition(context)) {
            lang = langEnglish;
            if (Locale.getDefault().getLanguage().equals("zh")) {
                lang = langChinese;
            }
        }

        for (int i = 0; i < holidays.size(); ++i) {

            DateRule dateRule = (DateRule) holidays.get(i);
            calendar.set(Calendar.YEAR, year);
            // Rule months are 1-based while Calendar months are 0-based.
            calendar.set(Calendar.MONTH, dateRule.getMonth() - 1);
            // The day is asked per year, since a rule's day can differ between years.
            calendar.set(Calendar.DATE, dateRule.dayOfMonth(year));
            long specialDayStart = calendar.getTimeInMillis();
            // already passed this year: use next year's date
            if (specialDayStart < baseDayStart) {
                // The month stays as set above and only year and day are redone. Example: base Dec
                // 30, rule Jan 1: this year's Jan 1 is earlier, so next year's Jan 1 is used.
                calendar.set(Calendar.YEAR, year + 1);
                calendar.set(Calendar.DATE, dateRule.dayOfMonth(year + 1));
                specialDayStart = calendar.getTimeInMillis();
            }
            long specialDayEnd = specialDayStart + 24 * 60 * 60 * 1000;
            // Overlap test: the day starts no later than endTime (inclusive) and ends after
            // startTime (exclusive).
            if (startTime < specialDayEnd && specialDayStart <= endTime) {
                if (lang.equals(((DateRule) holidays.get(i)).getLanguage())) {
                    // The key is special plus the rule index, the entry is all-day, has no extra
                    // info, and its provider is special.
                    result.add(new Schedule("special" + i, dateRule.getName(),
                            specialDayStart, specialDayEnd, true, null, "special"));
                }
            }
        }
        return result;
    }

    public HolidayProvider(Context context) {
        this.context = context;

        holidays = new ArrayList();
        holidays.add(new SimpleDateRule(langJapanese, "元日", 1, 1));
        holidays.add(new SimpleDateRule(langJapanese, "バレンタインデー", 2, 14));
        holidays.add(new SimpleDateRule(langJapanese, "ホワイトデー", 3, 14));
        holidays.add(new NthWeekdayDate(langJapanese, "母の日", 5, 1, 2));
        holidays.add(new NthWeekdayDate(langJapanese, "父の日", 6, 1, 3));
        holidays.add(new SimpleDateRule(langJapanese, "ハロウィン", 10, 31));
        holidays.add(new SimpleDateRule(langJapanese, "クリスマス", 12, 25));
    }
}
