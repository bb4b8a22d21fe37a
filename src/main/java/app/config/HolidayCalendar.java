package app.config;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Japan's national holidays, from 2000 on. Holiday ids: 0 元日, 1 成人の日, 2 建国記念の日,
 * 3 春分の日, 4 昭和の日, 5 憲法記念日, 6 みどりの日, 7 こどもの日, 8 海の日, 9 山の日, 10 敬老の日,
 * 11 秋分の日, 12 体育の日 (スポーツの日), 13 文化の日, 14 勤労感謝の日, 15 天皇誕生日,
 * 16 国民の休日 (a day between two holidays, or a day off by special law). A holiday on a Sunday moves to the next day that is
 * no holiday (振替休日).
 */
public abstract class HolidayCalendar {
    private static final int CITIZENS_HOLIDAY = 16;

    /** The day of holiday id in the year, or null when the year has none. */
    public static Calendar getHoliday(int holidayId, int year) {
        for (Map.Entry<Integer, Integer> e : holidays(year).entrySet()) {
            if (e.getValue() == holidayId) {
                return toCalendar(year, e.getKey());
            }
        }
        return null;
    }

    /** The substitute holidays of the year, in date order. */
    public static List<Calendar> getSubstituteHolidays(int year) {
        Map<Integer, Integer> named = holidays(year);
        List<Calendar> result = new ArrayList<>();
        for (int key : named.keySet()) {
            Calendar cal = toCalendar(year, key);
            if (named.get(key) != CITIZENS_HOLIDAY && cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                do {
                    cal.add(Calendar.DATE, 1);
                } while (cal.get(Calendar.YEAR) == year && named.containsKey(keyOf(cal)));
                result.add(cal);
            }
        }
        return result;
    }

    /** month is 1 to 12. */
    public static boolean isHoliday(int year, int month, int day) {
        if (holidays(year).containsKey(month * 100 + day)) {
            return true;
        }
        for (Calendar cal : getSubstituteHolidays(year)) {
            if (cal.get(Calendar.MONTH) + 1 == month && cal.get(Calendar.DATE) == day) {
                return true;
            }
        }
        return false;
    }

    public static boolean isHoliday(Calendar cal) {
        return isHoliday(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE));
    }

    public static boolean isHoliday() {
        return isHoliday(Calendar.getInstance());
    }

    public static boolean isTodayHoliday() {
        return isHoliday();
    }

    /** month * 100 + day of each holiday of the year, with its id. */
    private static Map<Integer, Integer> holidays(int year) {
        Map<Integer, Integer> map = new TreeMap<>();
        map.put(101, 0);
        map.put(100 + nthMonday(year, 1, 2), 1);
        map.put(211, 2);
        map.put(300 + equinoxDay(year, 20.8431), 3);
        map.put(429, year >= 2007 ? 4 : 6);
        map.put(503, 5);
        if (year >= 2007) {
            map.put(504, 6);
        }
        map.put(505, 7);
        if (year == 2020) {
            map.put(723, 8);
            map.put(724, 12);
            map.put(810, 9);
        } else if (year == 2021) {
            map.put(722, 8);
            map.put(723, 12);
            map.put(808, 9);
        } else {
            map.put(year >= 2003 ? 700 + nthMonday(year, 7, 3) : 720, 8);
            if (year >= 2016) {
                map.put(811, 9);
            }
            map.put(1000 + nthMonday(year, 10, 2), 12);
        }
        map.put(year >= 2003 ? 900 + nthMonday(year, 9, 3) : 915, 10);
        map.put(900 + equinoxDay(year, 23.2488), 11);
        map.put(1103, 13);
        map.put(1123, 14);
        if (year >= 2020) {
            map.put(223, 15);
        } else if (year <= 2018) {
            map.put(1223, 15);
        }
        if (year == 2019) {
            map.put(501, CITIZENS_HOLIDAY);
            map.put(1022, CITIZENS_HOLIDAY);
        }
        // A weekday between two holidays is a holiday too.
        List<Integer> citizens = new ArrayList<>();
        for (int key : map.keySet()) {
            Calendar cal = toCalendar(year, key);
            cal.add(Calendar.DATE, 2);
            if (cal.get(Calendar.YEAR) == year && map.containsKey(keyOf(cal))) {
                cal.add(Calendar.DATE, -1);
                int between = keyOf(cal);
                if (!map.containsKey(between) && cal.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
                    citizens.add(between);
                }
            }
        }
        for (int key : citizens) {
            map.put(key, CITIZENS_HOLIDAY);
        }
        return map;
    }

    /** Day of March (base 20.8431) or September (base 23.2488) of the equinox, 1980 to 2099. */
    private static int equinoxDay(int year, double base) {
        int y = year - 1980;
        return (int) (base + 0.242194 * y) - y / 4;
    }

    private static int nthMonday(int year, int month, int n) {
        Calendar cal = toCalendar(year, month * 100 + 1);
        int offset = (Calendar.MONDAY - cal.get(Calendar.DAY_OF_WEEK) + 7) % 7;
        return 1 + offset + (n - 1) * 7;
    }

    private static int keyOf(Calendar cal) {
        return (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DATE);
    }

    private static Calendar toCalendar(int year, int key) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, key / 100 - 1, key % 100);
        return cal;
    }
}
