/*
 * Provides variables about the schedule stored in AppPreferences under "ScheduleDisplayDataKey"
 * and about today's and tomorrow's events in the device calendar. Most keys read that stored
 * Reminder afresh through currentSchedule and write minutes, days, a title or flags derived from
 * its start and end times. They write null when there is no reminder or a needed time is missing.
 * ScheduleCount and TodayScheduleTitleJudge instead query CalendarInstances for a one-day window,
 * and only when both calendar permissions are granted. Titles containing an entry of holidayTitles
 * are left out of keyword matching.
 */
package app.collector;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.format.DateUtils;

import androidx.core.content.ContextCompat;

import app.reminder.Reminder;
import app.util.DebugLog;
import app.util.JapaneseText;
import jp.co.welrirel.android.emopar.planner.schedule.CalendarInstances;
import settings.AppPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * スケジュールに関するデータ収集クラスです。
 */
class ScheduleCollector extends AbstractDataCollector {

    /**
     * スケジュール件名
     */
    private static final String KEY_SCHEDULE_TITLE = "ScheduleTitle";

    /**
     * スケジュールの所要時間
     */
    private static final String KEY_SCHEDULE_TIME = "ScheduleTime";
    /**
     * スケジュールの残り時間
     */
    private static final String KEY_SCHEDULE_REMAIN_TIME = "ScheduleRemainTime";
    /**
     * スケジュールのタイトル名で判断
     */
    private static final String KEY_TODAY_SCHEDULE_TITLE_JUDGE = "TodayScheduleTitleJudge";
    /**
     * スケジュールの件数
     */
    private static final String KEY_SCHEDULE_COUNT = "ScheduleCount";
    /**
     * 終日のスケジュールかどうか
     */
    private static final String KEY_IS_ALL_DAY_SCHEDULE = "IsAlldaySchedule";

    /**
     * Title fragments that exclude an event or reminder from keyword matching; isExcludedTitle
     * checks them by substring.
     */
    private static final List holidayTitles = Collections.singletonList("天皇誕生日");

    /**
     * Needed for permission checks, calendar queries and JapaneseText formatting.
     */
    private final Context context;

    ScheduleCollector(Context context) {
        this.context = context;

        addVariable(ValueType.Number, KEY_SCHEDULE_COUNT);
        addVariable(ValueType.Boolean, "Schedule");
        addVariable(ValueType.String, KEY_SCHEDULE_TITLE);
        addVariable(ValueType.Number, KEY_SCHEDULE_REMAIN_TIME);
        addVariable(ValueType.Number, "ScheduleRemainDate");
        addVariable(ValueType.Number, KEY_SCHEDULE_TIME);
        addVariable(ValueType.Number, "ScheduleAfterTime");
        addVariable(ValueType.String, "ScheduleFormatTime");
        addVariable(ValueType.Boolean, KEY_IS_ALL_DAY_SCHEDULE);
        addVariable(ValueType.Boolean, KEY_TODAY_SCHEDULE_TITLE_JUDGE);
    }

    /**
     * スケジュールの残り時間を求めます。
     */
    private void updateScheduleRemainTime() {

        Reminder reminder = currentSchedule();
        if (reminder == null) {
            putNumber(KEY_SCHEDULE_REMAIN_TIME, null);
        } else {
            long now = System.currentTimeMillis();
            Date date = reminder.getStartTime();
            if (date == null) {
                putNumber(KEY_SCHEDULE_REMAIN_TIME, null);
                return;
            }

            long sTime = date.getTime();
            // Positive while the start is still ahead, negative once it has passed.
            long v = sTime - now; // (未来) - now(過去) で実際の経過時間がミリ秒で出る

            // 秒で丸めて差分を求める
            long s = v / DateUtils.SECOND_IN_MILLIS;

            // 分に換算する
            long diff = s / 60;

            // The two integer divisions truncate toward zero. For example, a start 90.5 minutes
            // away gives 5430000 ms, then 5430 s, then 90. Thirty seconds after the start gives
            // -30 s and then 0.
            float time = diff;

            putNumber(KEY_SCHEDULE_REMAIN_TIME, time);
        }
    }

    /**
     * スケジュールの時間を求めます。
     */
    private void updateScheduleTime() {
        Reminder reminder = currentSchedule();
        if (reminder == null) {
            putNumber(KEY_SCHEDULE_TIME, null);
        } else {
            Date date = reminder.getStartTime();
            if (date == null) {
                putNumber(KEY_SCHEDULE_TIME, null);
                return;
            }

            long start = date.getTime();
            date = reminder.getEndTime();
            if (date == null) {
                putNumber(KEY_SCHEDULE_TIME, null);
                return;
            }
            long end = date.getTime();

            // Duration from start to end in whole minutes, truncated. For example, 10:00 to 11:30
            // gives 5400000 ms, then 5400 s, then 90.
            long diff = end - start;
            diff /= 1000; // msec削除
            diff /= 60; // sec削除

            float time = diff;

            putNumber(KEY_SCHEDULE_TIME, time);
        }
    }

    /**
     * スケジュールのタイトルを取得します。
     */
    private void updateScheduleTitle() {
        Reminder reminder = currentSchedule();
        String title = null;

        if (reminder != null) {
            title = reminder.getTitle();

            // The raw title is replaced by whatever JapaneseText.matchKnownName returns for it.
            // With no current reminder the variable is null.
            title = JapaneseText.matchKnownName(context, title);
        }

        putString(KEY_SCHEDULE_TITLE, title);
    }

    /**
     * 現在のスケジュールを取得します。存在しない場合は null が返ります。
     */
    private Reminder currentSchedule() {
        // Nothing is cached, so each caller gets whatever object is stored at that moment. The
        // cast throws ClassCastException if a non-Reminder is stored.
        return (Reminder) AppPreferences.getInstance().get("ScheduleDisplayDataKey");
    }

    /**
     * 本日の予定にキーワードを含むものがあるかどうかを判断します。
     *
     * @param args 判定を行うキーワードの配列。
     * @return args のいずれかを含む予定が存在する場合、真。
     */
    private boolean hasScheduleMatching(String[] args) {
        // Both WRITE_CALENDAR and READ_CALENDAR must be granted. If either is missing, the method
        // returns false without querying.
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context,
                        Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            Calendar calendar = Calendar.getInstance();
            // The window runs from today's local 00:00:00.000 to one millisecond before the next
            // midnight, covering the whole day.
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            long start = calendar.getTimeInMillis();

            // Adding one day gives the next local midnight even on days that are not 24 hours
            // long.
            calendar.add(Calendar.DATE, 1);
            long end = calendar.getTimeInMillis() - 1;

            ArrayList<CalendarInstances.CalendarEvent> list = CalendarInstances.queryInstances(context, start, end);

            // A null list counts as no match.
            if (list == null) {
                return false;
            }

            for (CalendarInstances.CalendarEvent e : list) {
                String title = e.title;
                if (title == null) {
                    continue;
                }

                if (isExcludedTitle(title)) {
                    continue;
                }
                // The first event whose title contains any keyword as a substring returns true;
                // for example, keyword "会議" matches "定例会議". An empty args array never matches.
                for (String judge : args) {
                    if (title.contains(judge)) {

                        return true;

                    }
                }
            }
        }
        return false;
    }

    /**
     * Title が特定の値を含む場合は、判定に利用しない。
     */
    private boolean isExcludedTitle(String title) {
        // The list is declared raw and cast for iteration; it holds only strings.
        for (String judge : (List<String>) holidayTitles) {
            if (title.contains(judge)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 現在のスケジュールが終日のスケジュールかどうかを求めます。
     */
    private void updateIsAllDaySchedule() {
        Reminder reminder = currentSchedule();
        if (reminder == null) {
            putBoolean(KEY_IS_ALL_DAY_SCHEDULE, null);
        } else {
            // Writes isAllDay of the stored reminder, or null when there is none.
            putBoolean(KEY_IS_ALL_DAY_SCHEDULE, reminder.isAllDay());
        }
    }

    /**
     * 特定の文字以外のスケジュールがタイトルにあるかどうかを求める
     *
     * @param args 判定を行うキーワードの配列。
     */
    private void updateSchedule(String... args) {
        Reminder reminder = currentSchedule();
        if ((reminder == null) || (reminder.getTitle() == null)) {
            putBoolean("Schedule", null, args);
        } else {
            String title = reminder.getTitle();

            // Only the stored reminder's title is tested, not the calendar. The exclusion check
            // runs only after a keyword matches, and it depends on the title alone. So an excluded
            // title makes every matching keyword continue, and the result is false.
            for (String arg : args) {
                if (title.contains(arg)) {
                    if (isExcludedTitle(title)) {
                        continue;
                    }
                    putBoolean("Schedule", true, args);
                    return;
                }
            }
            putBoolean("Schedule", false, args);
        }
    }

    /**
     * スケジュール終了後の時間を求めます。
     */
    private void updateScheduleAfterTime() {
        Reminder reminder = currentSchedule();
        if (reminder == null) {
            putNumber("ScheduleAfterTime", null);
        } else {
            long now = System.currentTimeMillis();
            Date date = reminder.getEndTime();
            if (date == null) {
                putNumber("ScheduleAfterTime", null);
                return;
            }

            long eTime = date.getTime();
            // Minutes since the end, truncated like the remaining time. The value is negative
            // while the event has not ended; for example, 15 minutes before the end gives -15.
            long v = now - eTime; // now(未来) - (過去) で実際の経過時間がミリ秒で出る

            // 秒で丸めて差分を求める
            long s = v / DateUtils.SECOND_IN_MILLIS;

            // 分に換算する
            long diff = s / 60;

            float time = diff;

            putNumber("ScheduleAfterTime", time);
        }
    }

    private void updateScheduleCount(String option) {

        // A null option writes nothing.
        if (option == null) {
            return;
        }

        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context,
                        Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            Calendar calendar = Calendar.getInstance();
            long start;
            long end;

            // "0" counts today's events and "1" counts tomorrow's; any other option returns
            // without writing. Nothing is written either when a permission is missing or the query
            // returns null.
            switch (option) {
                case "0": // 0=今日
                    // 今日の0:00
                    calendar.set(calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DATE), 0, 0, 0);
                    start = calendar.getTimeInMillis();

                    // 今日の23:59
                    calendar.set(calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DATE), 23, 59, 59);
                    end = calendar.getTimeInMillis();
                    break;
                case "1": // 1=明日
                    // Adding to DAY_OF_MONTH rolls over month and year ends, so the last day of a
                    // month moves to the 1st of the next.
                    calendar.add(Calendar.DAY_OF_MONTH, 1);

                    // 明日の0:00
                    calendar.set(calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DATE), 0, 0, 0);
                    start = calendar.getTimeInMillis();

                    // 明日の23:59
                    calendar.set(calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DATE), 23, 59, 59);
                    end = calendar.getTimeInMillis();
                    break;
                default:
                    return;
            }

            ArrayList<CalendarInstances.CalendarEvent> list = CalendarInstances.queryInstances(context, start, end);

            if (list != null) {
                // The count includes every returned event instance, with no title filtering.
                putNumber(KEY_SCHEDULE_COUNT, (float) list.size(), option);
            }
        }
    }

    private void updateScheduleFormatTime() {
        Reminder reminder = currentSchedule();
        if (reminder == null || reminder.getStartTime() == null) {
            putString("ScheduleFormatTime", null);
        } else {
            Date date = reminder.getStartTime();
            // Formats the start time with JapaneseText.formatTimeWithPeriod, passing true as its
            // flag. A reminder without a start writes null.
            String s = JapaneseText.formatTimeWithPeriod(context, date.getTime(), true);
            putString("ScheduleFormatTime", s);
        }
    }

    private void updateScheduleRemainDate() {
        Reminder reminder = currentSchedule();
        if (reminder == null || reminder.getStartTime() == null) {
            putNumber("ScheduleRemainDate", null);
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            long now = calendar.getTimeInMillis();

            Date date = reminder.getStartTime();
            calendar.setTimeInMillis(date.getTime());
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            long start = calendar.getTimeInMillis();

            // Both times are truncated to local midnight, so the difference counts calendar days:
            // 0 for today and 1 for tomorrow. The division is rounded to the nearest whole day so
            // that a daylight-saving shift of an hour does not change the count.
            long v = start - now;

            // A start at any time the day after tomorrow gives 2, whatever the current time. A
            // start earlier today gives 0, and one yesterday gives -1.
            float time = Math.round((double) v / DateUtils.DAY_IN_MILLIS);

            // スケジュールまでの残り日数
            putNumber("ScheduleRemainDate", time);
        }
    }

    @Override
    void loadVariable(String key, String... options) {

        if (key == null) {
            return;
        }

        switch (key) {
            case KEY_SCHEDULE_COUNT: {
                // ScheduleCount takes the day selector as its first option; any further options
                // are ignored.
                if (options.length < 1) {
                    DebugLog.logError("ScheduleCollector", "Unexpected schedule option count:" + options.length);
                    return;
                }
                updateScheduleCount(options[0]);
                break;
            }

            case KEY_SCHEDULE_TITLE:
                updateScheduleTitle();
                break;

            case "ScheduleAfterTime":
                updateScheduleAfterTime();
                break;

            case "ScheduleFormatTime":
                updateScheduleFormatTime();
                break;

            case "Schedule":
                updateSchedule(options);
                break;

            case KEY_TODAY_SCHEDULE_TITLE_JUDGE:
                // All options are used as keywords, and the result is written together with them.
                boolean isExist = hasScheduleMatching(options);
                putBoolean(key, isExist, options);
                break;

            case "ScheduleRemainDate":
                updateScheduleRemainDate();
                break;

            case KEY_SCHEDULE_REMAIN_TIME:
                updateScheduleRemainTime();
                break;

            case KEY_SCHEDULE_TIME:
                updateScheduleTime();
                break;

            case KEY_IS_ALL_DAY_SCHEDULE:
                updateIsAllDaySchedule();
                break;

            // Keys not registered here write nothing.
            default:
                break;

        }
    }
}
