/*
 * Turns a memo date string into a Japanese phrase for how long ago that date was, counting whole
 * calendar days between the two midnights.
 */
package jp.co.welrirel.android.emopar.brain.planner.emomemo;

import app.memo.MemoTextHelper;

import java.util.Calendar;

abstract class RelativeDateLabel {

    /**
     * date が now から見てどれくらい前かを表す言葉を返す。日付が解析できない場合は null
     */
    static String relativeDayLabel(Calendar now, String date) {
        Calendar calendar = MemoTextHelper.parseDate(date);
        if (calendar == null)
            return null;

        // Cloned so that truncating the time does not change the caller's Calendar.
        Calendar calNow = (Calendar) now.clone();
        clearTimeOfDay(calNow);

        clearTimeOfDay(calendar);
        long diffMillis = calNow.getTimeInMillis() - calendar.getTimeInMillis();
        // Whole days between the two midnights, rounded across a daylight-saving change.
        long days = Math.round(diffMillis / 86400000.0);

        // Today and any future date give an empty string, not null.
        if (days <= 0) {
            return "";
        }

        if (days == 1) {
            return "昨日";
        }

        if (days == 2) {
            return "一昨日";
        }

        // Tested before the week checks, so any date 30 or more days back gets this phrase.
        if (days >= 30) {
            return "だいぶ前に";
        }

        if (calendar.get(Calendar.WEEK_OF_YEAR) == calNow.get(Calendar.WEEK_OF_YEAR)) {
            String[] dayOfWeek = new String[]{"日曜日に", "月曜日に", "火曜日に", "水曜日に", "木曜日に", "金曜日に", "土曜日に"};
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, hence the minus one.
            return dayOfWeek[calendar.get(Calendar.DAY_OF_WEEK) - 1];
        }

        // Example: on a Wednesday (DAY_OF_WEEK 4), a date 3 to 10 days back that is outside this
        // week is last week, and 11 to 29 days gives the other phrase.
        boolean isLastWeek = days <= calNow.get(Calendar.DAY_OF_WEEK) + 6;
        if (isLastWeek) {
            return "先週";
        } else {
            return "この前";
        }
    }

    private static void clearTimeOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }
}
